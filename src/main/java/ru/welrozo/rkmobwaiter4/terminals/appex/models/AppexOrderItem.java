/*
 * Serializable line of an AppexOrder holding tax rate text, name, unit price, code, decimal digit
 * count, quantity, comment, amount and a dish flag.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

import java.io.Serializable;

public class AppexOrderItem implements Serializable
{
    public String taxRate = "";

    public String name = "";			// Полное наименование позиции

    /**
     * A double here, though AppexOrder.addItem passes a long.
     */
    public double price = 0;		// Цена позиции

    public String code = "";

    public int exponent = 2;

    public double quantity = 0;	    // Количество позиций

    public String comment = "";

    public long amount = 0;

    /**
     * Lines with false are left out of AppexOrder.getAmount.
     */
    public boolean dish = true;

    public AppexOrderItem(String taxRate, String aName, double aPrice, String aCode, int aExponent, double aQuantity, String aComment, long aAmount, boolean aDish)
    {
        this.taxRate = taxRate;
        this.name = aName;
        this.price = aPrice;
        this.code = aCode;
        this.exponent = aExponent;
        this.quantity = aQuantity;
        this.comment = aComment;
        this.amount = aAmount;
        this.dish = aDish;
    }
}
