/*
 * Holds a terminal transaction's amount, currency code, transaction type and paper state as plain
 * strings set once in the constructor, with read-only getters and a validity check over the first
 * three.
 */
package ru.welrozo.rkmobwaiter4.terminals.sber;

public class BaseDto {

    /**
     * No format is enforced on these values; any string, including null, is stored as given.
     */
    protected String amount;
    protected String currencyCode;
    protected String transactionType;
    protected String paperState;

    public BaseDto(String amount, String currencyCode, String transactionType, String paperState) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.transactionType = transactionType;
        this.paperState = paperState;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getPaperState() {
        return paperState;
    }

    /**
     * paperState plays no part: for example amount "100" with null currency and type is still
     * valid, since one non-empty field is enough.
     */
    public boolean isValid() {
        // invalid only when amount, currency code and transaction type are all empty
        return !((this.amount == null || "".equals(this.amount))
                && (this.currencyCode == null || "".equals(this.currencyCode))
                && (this.transactionType == null || "".equals(this.transactionType)));
    }
}
