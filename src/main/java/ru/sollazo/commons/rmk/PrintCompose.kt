/*
 * Collects receipt lines as printing models through a small Kotlin DSL. Scoped blocks set the text
 * size or alignment, and the unary plus operators turn values added inside a block into models
 * that use the current settings. build returns the collected items and empties the list, so one
 * instance can compose several documents in turn.
 */
package ru.sollazo.commons.rmk

import ru.sollazo.commons.models.printingModels.BasePrintingModel
import ru.sollazo.commons.models.printingModels.SidesStringPrintingModel
import ru.sollazo.commons.models.printingModels.StringPrintingModel

class PrintCompose() {
    private val items: MutableList<BasePrintingModel> = mutableListOf()
    private var textSize = BasePrintingModel.SMALL_TEXT_SIZE
    private var alignment = BasePrintingModel.ALIGNMENT_LEFT

    /**
     * Copies the items into a new list before clearing, so the returned list is not affected by
     * later additions.
     */
    fun build(): ArrayList<BasePrintingModel> {
        val result = ArrayList(items)
        items.clear()
        return result
    }

    /**
     * After the block the previous size is restored. Nesting it inside
     * mediumSize therefore leaves the rest of the outer block medium.
     */
    fun largeSize(block: PrintCompose.() -> Unit) {
        val previous = textSize
        textSize = BasePrintingModel.LARGE_TEXT_SIZE
        apply(block)
        textSize = previous
    }

    fun mediumSize(block: PrintCompose.() -> Unit) {
        val previous = textSize
        textSize = BasePrintingModel.MEDIUM_TEXT_SIZE
        apply(block)
        textSize = previous
    }

    /**
     * Alignment and size are separate state: center { largeSize { +"Total" } } prints Total large
     * and centered.
     */
    fun center(block: PrintCompose.() -> Unit) {
        val previous = alignment
        alignment = BasePrintingModel.ALIGNMENT_CENTER
        apply(block)
        alignment = previous
    }

    fun right(block: PrintCompose.() -> Unit) {
        val previous = alignment
        alignment = BasePrintingModel.ALIGNMENT_RIGHT
        apply(block)
        alignment = previous
    }

    /**
     * A null value adds nothing; any other value prints its toString. An operand whose static type
     * is Pair or BasePrintingModel uses the more specific operators below.
     */
    operator fun Any?.unaryPlus() {
        this?.let {
            items.add(StringPrintingModel(this.toString(), textSize).apply { alignment = this@PrintCompose.alignment })
        }
    }

    operator fun Pair<Any?, Any?>.unaryPlus() {
        items.add(
            SidesStringPrintingModel(
                this.first?.toString() ?: "",
                this.second?.toString() ?: "",
                textSize
            ).apply { alignment = this@PrintCompose.alignment }
        )
    }

    /**
     * Added as-is; the current size and alignment are not applied.
     */
    operator fun BasePrintingModel.unaryPlus() {
        items.add(this)
    }
}
