/*
 * Groups shift tax totals, holding one SumsByMode per VAT field.
 */
package ru.sollazo.commons.models.shifts

data class ShiftTaxes(
    var vat20: SumsByMode,
    var vat10: SumsByMode,
    var vat0: SumsByMode,
    var withoutVat: SumsByMode,
    var vat120: SumsByMode,
    var vat110: SumsByMode
)
