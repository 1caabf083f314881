/*
 * Holds a serializable day number and last FS document number, both as strings.
 */
package ru.sollazo.commons.models

import java.io.Serializable

data class ParamsShiftOpen(
    val dayNumber: String,
    val lastFsDocumentNumber: String
) : Serializable
