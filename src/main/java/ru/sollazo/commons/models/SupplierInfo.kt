/*
 * Supplier details marked as table 1224; the name and phone-list getters carry tags 1225 and 1171,
 * with lengths 256 and 19.
 */
package ru.sollazo.commons.models

import java.io.Serializable

import ru.sollazo.commons.reflect.FsTable
import ru.sollazo.commons.reflect.FsTag

@FsTable(id = 1224)
data class SupplierInfo(
        @get:FsTag(id = 1225, name = "Наименование поставщика", length = 256) var name: String?,
        @get:FsTag(id = 1171, name = "Телефон поставщика", length = 19) var phoneNumbers: List<String>?
) : Serializable
