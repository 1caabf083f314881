/*
 * Slip-count options; each entry's id equals its slip count.
 */
package ru.sollazo.commons.rmk.enums

enum class AcquiringSlipsCount(
    val id: Int,
    val count: Int,
) {
    ZERO(0, 0),
    ONE(1, 1),
    TWO(2, 2),
}
