/*
 * Pairs a table id with the bytes collected for that table.
 */
package ru.sollazo.commons.reflect

class FsContent(
    val id: Int,
    val data: ByteArray
)
