/*
 * Defines VAT rates, each able to compute the tax already contained in a gross amount.
 */
package ru.sollazo.commons.rmk.enums

/** Налоговая ставка */
enum class TaxType(val id: Int, val description: String) {
    TAX_18(1, "20%"),

    TAX_10(2, "10%"),

    TAX_18_118(3, "Ставка расч. 20/120"),
    TAX_10_110(4, "Ставка расч 10/110"),
    TAX_0(5, "0%"),
    TAX_NO_NDS(6, "Без НДС"),

    TAX_20(1, "20%"),
    TAX_20_120(3, "Ставка расч. 20/120");

    /** Расчёт налога по цене и количеству */
    fun calculateTax(price: Double, quantity: Double) = quantity * price * when (this) {
        // For example, price 120 and quantity 1 at 20% give 120 * 0.20 / 1.20 = 20.
        TAX_18, TAX_18_118, TAX_20, TAX_20_120 -> 0.20 / 1.20;
        TAX_10, TAX_10_110 -> 0.10 / 1.10;
        TAX_0, TAX_NO_NDS -> 0.0;
    }

    companion object {
        /**
         * find returns the first declared match, so ids 1 and 3 yield TAX_18 and TAX_18_118.
         */
        infix fun enumValueOfOrNull(id: Int): TaxType? =
            TaxType.values().find { value -> value.id == id };
    }
}
