/*
 * Groups shift totals by payment kind, each split into SumsByMode.
 */
package ru.sollazo.commons.models.shifts

data class ShiftSums(
    var cash: SumsByMode,
    var card: SumsByMode,
    var advance: SumsByMode,
    var credit: SumsByMode,
    var consideration: SumsByMode
)
