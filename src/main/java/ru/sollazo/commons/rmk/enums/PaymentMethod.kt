/*
 * Lists payment methods, each with a numeric id and a Russian label. enumValueOfOrNull scans the
 * constants in declaration order and returns the one whose id matches, or null.
 */
package ru.sollazo.commons.rmk.enums

/** Способ оплаты */
enum class PaymentMethod(val id: Int, val description: String) {
    /** Наличными */
    CASH(0, "Наличными"),
    /** Картой */
    CARD(1, "Картой"),
    /** Предоплата */
    AVANS(13, "Предоплата"),
    /** Постоплата */
    CREDIT(14, "Постоплата"),
    /** Оплата встречным предоставлением */
    BSO(15, "Оплата встречным предоставлением");

    companion object {
        infix fun enumValueOfOrNull(id: Int): PaymentMethod? =
            values().find { value -> value.id == id };
    }
}
