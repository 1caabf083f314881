/*
 * Value classes FsTagValidator accepts; Iterable admits any collection, checked element by
 * element.
 */
package ru.sollazo.commons.reflect

val supportedTypes = listOf(
    String::class.java,
    ByteArray::class.java,
    Int::class.javaObjectType,
    Long::class.javaObjectType,
    Iterable::class.java,
    Float::class.javaObjectType,
    Double::class.javaObjectType,
    Byte::class.javaObjectType
)
