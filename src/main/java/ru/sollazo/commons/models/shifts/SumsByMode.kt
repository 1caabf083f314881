/*
 * Mutable Double totals for sell, sell return, buy and buy return.
 */
package ru.sollazo.commons.models.shifts

data class SumsByMode(
    var sell: Double,
    var sellReturn: Double,
    var buy: Double,
    var buyReturn: Double
)
