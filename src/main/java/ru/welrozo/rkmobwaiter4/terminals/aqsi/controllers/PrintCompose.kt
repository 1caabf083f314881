/*
 * Builds a list of printing models with a small DSL. The right, center, mediumSize and largeSize
 * functions set the alignment or size for the block they run, and the unary plus operators add
 * strings, side pairs or ready models in the current style. build returns a copy of the list and
 * clears it, so one instance can compose several documents in turn.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers

import ru.sollazo.commons.models.printingModels.BasePrintingModel
import ru.sollazo.commons.models.printingModels.SidesStringPrintingModel
import ru.sollazo.commons.models.printingModels.StringPrintingModel

class PrintCompose {
    private val content = mutableListOf<BasePrintingModel>()
    private var size: Int = BasePrintingModel.SMALL_TEXT_SIZE
    private var alignment: Int = BasePrintingModel.ALIGNMENT_LEFT

    /**
     * After the block, alignment returns to left, not to its previous value, so center nested
     * inside right leaves the rest of the right block left-aligned.
     */
    fun right(block: PrintCompose.() -> Unit){
        alignment = BasePrintingModel.ALIGNMENT_RIGHT
        block()
        alignment = BasePrintingModel.ALIGNMENT_LEFT
    }

    fun center(block: PrintCompose.() -> Unit){
        alignment = BasePrintingModel.ALIGNMENT_CENTER
        block()
        alignment = BasePrintingModel.ALIGNMENT_LEFT
    }

    /**
     * Size likewise returns to small, not to any outer size.
     */
    fun mediumSize(block: PrintCompose.() -> Unit){
        size = BasePrintingModel.MEDIUM_TEXT_SIZE
        block()
        size = BasePrintingModel.SMALL_TEXT_SIZE
    }

    fun largeSize(block: PrintCompose.() -> Unit){
        size = BasePrintingModel.LARGE_TEXT_SIZE
        block()
        size = BasePrintingModel.SMALL_TEXT_SIZE
    }


    operator fun Pair<String, String>.unaryPlus(){
        content.add(SidesStringPrintingModel(this.first ?: "", this.second ?: "", size).apply { alignment = this@PrintCompose.alignment })
    }

    operator fun String?.unaryPlus(){
        // A null string adds nothing.
        if (this != null) content.add(StringPrintingModel(this, size).apply { alignment = this@PrintCompose.alignment })
    }

    /**
     * A ready model is added as it is, without the current size or alignment.
     */
    operator fun BasePrintingModel.unaryPlus(){
        content.add(this)
    }

    fun build(): ArrayList<BasePrintingModel>{
        return ArrayList(content).also {
            content.clear()
        }
    }
}
