/*
 * Transaction kinds, each with a lowercase string value. enumValueOfOrNull matches that string
 * exactly and case-sensitively, returning null otherwise.
 */
package ru.sollazo.commons.rmk.enums

enum class Transaction(val value: String, val description: String) {
    PURCHASE("purchase", "Продажа"),
    VOID("void", "Отмена"),
    REFUND("refund", "Возврат"),
    PURCHASEWITHCASHBACK("purchasewithcashback", "Оплата с кэшбэком");

    companion object {
        infix fun enumValueOfOrNull(value: String): Transaction? =
            Transaction.values().find { it -> it.value == value };
    }

}
