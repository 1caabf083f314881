/*
 * A single order line: a serializable holder whose one constructor sets all nine public fields
 * from its arguments.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.models;

import java.io.Serializable;

public class PMOrderItem implements Serializable {
    public TaxRate taxRate = TaxRate.WithoutTax;
    public String name = "";
    public long price = 0;
    public String code = "";
    public AccountingSubject subject = AccountingSubject.PRODUCT;
    /**
     * PMOrder passes the calculated line's dignum here for what-1 lines and a fixed 2 for what-3
     * lines.
     */
    public int exponent = 2;
    public int quantity = 0;
    public String comment = "";
    /**
     * PMOrder.getAmount sums this value, cast to int, for PRODUCT lines.
     */
    public long amount = 0;
    public PMOrderItem(TaxRate taxRate,
                       String name,
                       long price,
                       String code,
                       AccountingSubject subject,
                       int exponent,
                       int quantity,
                       String comment,
                       long amount){
        this.taxRate = taxRate;
        this.name = name;
        this.price = price;
        this.code = code;
        this.subject = subject;
        this.exponent = exponent;
        this.quantity = quantity;
        this.comment = comment;
        this.amount = amount;
    }
}
