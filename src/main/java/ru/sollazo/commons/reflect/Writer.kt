/*
 * This is the contract for adding tagged data of any type and reading the result back as bytes.
 */
package ru.sollazo.commons.reflect

interface Writer {
    fun add(tag: Int, data: Any)
    val bytes: ByteArray
}
