/*
 * Pairs mutable ShiftTaxes and ShiftSums values; unlike the print models it does not implement
 * Serializable.
 */
package ru.sollazo.commons.models.shifts

data class Counters(
    var taxes: ShiftTaxes,
    var money: ShiftSums
)
