/*
 * Serializable line of an aQsiOrder, holding tax rate, name, price, code, exponent, quantity,
 * comment, amount and a dish flag. The constructor sets every field, and the defaults here apply
 * only to fields a subclass or deserialisation leaves untouched.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

import java.io.Serializable;

public class aQsiOrderItem implements Serializable
{
    public ru.sollazo.commons.rmk.enums.TaxType taxRate = ru.sollazo.commons.rmk.enums.TaxType.TAX_NO_NDS;
    public String name = "";
    public double price = 0;
    public String code = "";
    public int exponent = 2;
    public double quantity = 0;
    public String comment = "";
    public long amount = 0;
    public boolean dish = true;

    public aQsiOrderItem(ru.sollazo.commons.rmk.enums.TaxType _taxRate, String _name, double _price, String _code, int _exponent, double _quantity, String _comment, long _amount, boolean _dish)
    {
        taxRate = _taxRate;
        name = _name;
        price = _price;
        code = _code;
        exponent = _exponent;
        quantity = _quantity;
        comment = _comment;
        amount = _amount;
        dish = _dish;
    }
}
