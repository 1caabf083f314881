/*
 * Pairs a user attribute name with its value as a serializable record, mapped to FsTable 1084
 * through getter tags 1085 and 1086.
 */
package ru.sollazo.commons.models

import java.io.Serializable

import ru.sollazo.commons.reflect.FsTable
import ru.sollazo.commons.reflect.FsTag

/**
 * The 64 and 256 length limits exist only as annotation data; the constructor accepts strings of
 * any length.
 */
@FsTable(id = 1084)
data class AdditionalUserAttribute(
    @get:FsTag(id = 1085, length = 64, name = "Наименование доп. реквизита пользователя")
    val name: String,
    @get:FsTag(id = 1086, length = 256, name = "Значение доп. реквизита пользователя")
    val value: String
) : Serializable
