/*
 * A print model for a bitmap path; data-class equality and copy cover only bitmapPath, not the
 * inherited alignment.
 */
package ru.sollazo.commons.models.printingModels

data class BitmapPrintingModel(
    val bitmapPath: String
) : BasePrintingModel()
