/*
 * Mutable, serializable set of optional receipt attributes. Getters carry FsTag or FsObject
 * annotations, and FsTag gives each value a numeric tag id plus an optional length, label and
 * validator. supplierINN and manufacturerCountryCode have no annotation of their own. They are
 * exposed instead through the two annotated transform methods, which reshape the raw values first.
 */
package ru.sollazo.commons.models

import java.io.Serializable

import ru.sollazo.commons.InnTransformer
import ru.sollazo.commons.reflect.FsObject
import ru.sollazo.commons.reflect.FsTag
import ru.sollazo.commons.reflect.InnValidator

class ReceiptProperties(
        @get:FsObject var supplierInfo: SupplierInfo? = null,
        @get:FsTag(id = 1222) var agentType: Byte? = null,
        var supplierINN: String? = null,
        @get:FsObject var agentInfo: AgentInfo? = null,
        @get:FsTag(id = 1191) var additionalAttribute: String? = null,
        var manufacturerCountryCode: String? = null,
        @get:FsTag(id = 1231, length = 32, name = "Номер таможенной декларации") var customsDeclarationNumber: String? = null,
        @get:FsTag(id = 1229) var excise: Double? = null
) : Serializable {

    // Pads the country code with spaces up to three characters
    @FsTag(fixedSize = true, id = 1230, length = 3, name = "Код страны происхождения товара")
    fun transformManufacturerCountryCode() = if (manufacturerCountryCode != null) {
        // Pads to three characters, so "RU" becomes "RU " (with a trailing space). A code longer
        // than three makes the repeat count negative, and repeat then throws
        // IllegalArgumentException.
        manufacturerCountryCode!! + " ".repeat(3 - manufacturerCountryCode!!.length)
    } else {
        null
    }

    /**
     * The InnTransformer result is what is published under tag 1226, as a fixed 12-character field
     * checked by InnValidator.
     */
    @FsTag(fixedSize = true, id = 1226, name = "ИНН поставщика", length = 12, validator = InnValidator::class)
    fun transformSupplierInn() = InnTransformer(this.supplierINN).get()

}
