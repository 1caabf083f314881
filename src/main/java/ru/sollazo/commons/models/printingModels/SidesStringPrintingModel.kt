/*
 * A print model for two texts with a textSize Int that is not range-checked.
 */
package ru.sollazo.commons.models.printingModels

class SidesStringPrintingModel(
    val firstText: String,
    val secondText: String,
    val textSize: Int
) : BasePrintingModel()
