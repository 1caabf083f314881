package ru.sollazo.commons.rmk.enums

/** Признак расчета */
enum class PaymentType(val id: Int, val description: String) {
    /** Предоплата 100% */
    PREPAYMENT(1, "Предоплата 100%"),
    /** Частичная предоплата */
    PARTIAL_PREPAYMENT(2, "Частичная предоплата"),
    /** Аванс */
    ADVANCE(3, "Аванс"),
    /** Полный расчет */
    FULL_PAYMENT(4, "Полный расчет"),
    /** Частичный расчет и кредит */
    PARTIAL_PAYMENT_AND_CREDIT(5, "Частичный расчет и кредит"),
    /** Передача в кредит */
    CREDIT(6, "Передача в кредит"),
    /** Оплата кредита */
    CREDIT_PAYMENT(7, "Оплата кредита");

    companion object {
        /**
         * Returns null for 0 or any id above 7. Ids 1 to 7 equal ordinal plus one, but matching
         * uses the id field.
         */
        infix fun enumValueOfOrNull(id: Int): PaymentType? =
            PaymentType.values().find { value -> value.id == id };
    }
}
