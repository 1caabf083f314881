package ru.sollazo.commons.models

// Тип безналичной оплаты и его числовой id
enum class CashlessType(val id: Int) {
    /**
     * The ids start at 1, so they differ from ordinal().
     */
    CASHLESS(1),
    CARD(2),
    QR(3)
}
