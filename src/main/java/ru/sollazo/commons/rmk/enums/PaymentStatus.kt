/*
 * Payment statuses, each pairing a numeric id with a Russian description.
 */
package ru.sollazo.commons.rmk.enums

enum class PaymentStatus(val id: Int, val description: String) {
    NOT_PAID(0, "Оплата не произведена"),
    PAID(1, "Платеж произведен"),
    RETURNED(2, "Платеж возвращен/платеж возврата");
}
