/*
 * Turns annotated objects into tags through reflection: declared zero-argument methods marked
 * FsTag supply tag values, and those marked FsObject supply nested objects. writeTagValue picks
 * the TagWriter overload by runtime type and expands an Iterable into repeated tags. writeMembers
 * validates and writes an object's own tags, then hands each FsObject child to writeObjectTree,
 * which packs a table's tags through FsTableWriter into one byte-array tag and descends further.
 * Tag order follows getDeclaredMethods, which promises no particular order.
 */
package ru.sollazo.commons.reflect

import android.util.Log
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class FsManager(
    private val logger: Logger = AndroidLogger
) {
    private val validator: AnnotationValidator<FsTag> = FsTagValidator()

    private fun writeTagValue(
        tagWriter: TagWriter,
        tag: Int,
        data: Any
    ) {
        // Fixed US symbols with '.' as the decimal separator keep Double output independent of the
        // device locale before the digits are extracted.
        val dfs = DecimalFormatSymbols(Locale.US).apply {
            decimalSeparator = '.'
            groupingSeparator = ' '
        }

        // Floats keep every digit of toString, so 12.5f becomes 125, while Doubles are first
        // rounded to two decimals, so 12.5 becomes "12.50" and then 1250, the value in hundredths.
        when (data) {
            is Byte -> tagWriter.writeTag(tag, data)
            is String -> tagWriter.writeTag(tag, data)
            is ByteArray -> tagWriter.writeTag(tag, data)
            is Long -> tagWriter.writeTag(tag, data)
            is Int -> tagWriter.writeTag(tag, data)
            is Float -> tagWriter.writeTag(
                tag,
                data.toString().filter { it.isDigit() }.toLong()
            )
            is Double -> tagWriter.writeTag(
                tag,
                DecimalFormat("0.00", dfs).format(data).filter { it.isDigit() }.toLong()
            )
            is Iterable<*> -> data.forEach {
                // Each non-null element is written under the same tag id, nested Iterables
                // recurse, and null elements are dropped.
                if (it != null) {
                    writeTagValue(tagWriter, tag, it)
                }
            }
            else -> throw IllegalArgumentException("Invalid data type for tag: $tag, ${data.javaClass.simpleName}")
        }
    }

    /**
     * Writes the object's own FsTag values without validation and ignores FsObject children; a
     * null return leaves the tag out.
     */
    fun writeFsTags(
        obj: Any,
        tagWriter: TagWriter
    ) {
        // Получаем объявленные методы с правильной signature
        obj.javaClass.declaredMethods
            .forEach { method ->
                val fsTag = method.getAnnotation(FsTag::class.java)
                if (fsTag != null && method.parameterTypes.isEmpty()) {
                    val value = method.invoke(obj)
                    if (value != null) {
                        writeTagValue(tagWriter, fsTag.id, value)
                    }
                }
            }
    }

    /**
     * All own tags are written before any FsObject child, because children are handled in a second
     * pass over the declared methods.
     */
    fun writeMembers(
        obj: Any,
        writer: Writer,
        tagWriter: TagWriter
    ) {
        // Получаем объявленные методы с правильной signature
        obj.javaClass.declaredMethods
            .forEach { method ->
                val fsTag = method.getAnnotation(FsTag::class.java)
                if (fsTag != null && method.parameterTypes.isEmpty()) {
                    val value = method.invoke(obj)
                    if (value != null) {
                        val annotation = fsTag
                        // Each value is validated just before it is written, so a
                        // ValidationException stops the loop with the earlier tags already in
                        // tagWriter.
                        validator.validate(annotation, value)

                        Log.e("!__write__!", "========================")
                        Log.e("!__write__!", "tag(${annotation.id}) ($value) (${value.javaClass.simpleName})")
                        writeTagValue(tagWriter, annotation.id, value)
                        Log.e("!__write__!", "========================")
                    }
                }
            }

        // Получаем объявленные методы с правильной signature
        obj.javaClass.declaredMethods
            .forEach { method ->
                val fsObject = method.getAnnotation(FsObject::class.java)
                if (fsObject != null && method.parameterTypes.isEmpty()) {
                    val value = method.invoke(obj)
                    if (value != null) {
                        writeObjectTree(
                            value,
                            writer,
                            tagWriter
                        )
                    }
                }
            }
    }

    fun writeObjectTree(
        table: Any,
        writer: Writer,
        tagWriter: TagWriter
    ) {
        // The same writer instance is shared by every table in the tree, and write throws
        // IllegalStateException if the object lacks FsTable.
        val tableWriter = FsTableWriter(writer, table, logger)
        val content = tableWriter.write()
        // A table with no collected bytes emits no tag, yet its FsObject children are still
        // visited.
        if (content.data.isNotEmpty()) {
            writeTagValue(
                tagWriter,
                content.id,
                content.data
            )
        }

        table.javaClass.declaredMethods
            .forEach { method ->
                val fsObject = method.getAnnotation(FsObject::class.java)
                if (fsObject != null && method.parameterTypes.isEmpty()) {
                    val value = method.invoke(table)
                    if (value != null) {
                        writeObjectTree(
                            value,
                            writer,
                            tagWriter
                        )
                    }
                }
            }
    }
}
