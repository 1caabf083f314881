/*
 * Serializable description of one order for the terminal: BigDecimal total with currency, order
 * and partner codes, cashier, lines, customer contacts, tax and payment types, and comment, header
 * and footer text. All fields are public and there is no logic.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

import java.io.Serializable;
import java.math.BigDecimal;

public class CallAppexOrder implements Serializable {

    public BigDecimal amount;
    public String currencyCode;
    public String orderCode;
    public String SubPartnerCode;
    public String FiscalRecorderCode;
    public Integer CashierNo;
    public String operationType;
    public CallAppexPosition[] positions;
    public String customerEmail;
    public String customerPhone;
    public CallAppexNdsType NdsType;
    public CallAppexPaymentType PaymentType;
    public String Comment;
    public String Header;
    public String Footer;
    public String VendorDescription;
}
