package ru.welrozo.rkmobwaiter4.interfaces;

/**
 * What the payment form reads and sets on a terminal's order; amounts are in hundredths.
 */
public interface IPaymentOrder {
    int getOrderSum();
    int getAmount();
    void setPayCashSum(int sum);
    void setPhoneEmail(String phoneemail);
    void setPayCash(boolean paycash);
}
