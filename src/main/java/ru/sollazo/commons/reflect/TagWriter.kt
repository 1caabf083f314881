/*
 * This is the contract for writing a tagged value, with one overload for each value type.
 */
package ru.sollazo.commons.reflect

interface TagWriter {

    fun writeTag(tag: Int, value: Byte)
    fun writeTag(tag: Int, value: Int)
    fun writeTag(tag: Int, value: Long)
    fun writeTag(tag: Int, value: String)
    fun writeTag(tag: Int, value: ByteArray)

    companion object {
        const val VLN_SIZE = 6
    }
}
