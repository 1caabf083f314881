/*
 * A data-class print model whose equality covers text and textSize but not the inherited
 * alignment.
 */
package ru.sollazo.commons.models.printingModels

data class StringPrintingModel(
    val text: String,
    val textSize: Int
) : BasePrintingModel()
