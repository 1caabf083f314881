/*
 * Base class for the serializable print models, holding a shared nullable alignment code.
 */
package ru.sollazo.commons.models.printingModels

import java.io.Serializable

open class BasePrintingModel : Serializable {

    /**
     * Starts as ALIGNMENT_LEFT (0) and may be set to null or any Int, since no range check is
     * applied.
     */
    var alignment: Int? = ALIGNMENT_LEFT

    companion object {
        val ALIGNMENT_LEFT = 0
        val ALIGNMENT_RIGHT = 1
        val ALIGNMENT_CENTER = 2

        val SMALL_TEXT_SIZE = 0
        val MEDIUM_TEXT_SIZE = 1
        val LARGE_TEXT_SIZE = 2
    }
}
