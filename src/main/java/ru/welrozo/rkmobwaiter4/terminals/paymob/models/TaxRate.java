package ru.welrozo.rkmobwaiter4.terminals.paymob.models;

import java.io.Serializable;

/**
 * The numeric code, not the name, identifies the rate.
 */
public enum TaxRate implements Serializable {
    WithoutTax(0),  // --Без НДС
    Tax_0(1), 	// --НДС по ставке 0%
    Tax_10(2), 	// --НДС по ставке 10%
    Tax_18(3), 	// --НДС по ставке 18%
    Tax_10_110(4), 	// --НДС чека по расч. ставке 10/110
    Tax_18_118(5), 	// --НДС чека по расч. ставке 18/118
    Tax_20(6); 	//--Налоговая ставка 20%

    private int code;

    TaxRate(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A null or unknown code falls back to WithoutTax instead of failing, so getByCode(9) returns
     * WithoutTax.
     */
    public static TaxRate getByCode(Integer code) {
        if (code == null) {
            return WithoutTax;
        }
        for (TaxRate taxVariant : TaxRate.values()) {
            if (code == taxVariant.getCode()) {
                return taxVariant;
            }
        }
        return WithoutTax;
    }
}
