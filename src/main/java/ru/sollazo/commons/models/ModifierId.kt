package ru.sollazo.commons.models

import java.io.Serializable

/**
 * A modifier of a receipt position, given by its id, type, name and gross price.
 */
data class ModifierId(
    var id: String,
    var type: Int,
    var name: String,
    var priceBrutto: Double
) : Serializable
