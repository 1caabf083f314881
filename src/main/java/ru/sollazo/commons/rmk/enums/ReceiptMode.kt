package ru.sollazo.commons.rmk.enums

/** Тип чека */
enum class ReceiptMode(val id: Int, val value: String) {
    /** Продажа */
    SALE(0, "sale"),
    /** Расход */
    EXPENSE(1, "buy"),
}
