/*
 * Mutable, serializable cheque line item holding quantity, prices, tax, discounts, identifiers and
 * agent, supplier and customs data. Annotated getters and the two transform methods tie values to
 * fiscal tag ids such as 1222, 1230 and 1226, some with fixed lengths. addedAt starts as the
 * ISO-formatted creation time and updateAddedAtTime can refresh it. maxPercentDiscountApplied is
 * marked @Transient, so Java serialization skips it.
 */
package ru.sollazo.commons.models

import java.io.Serializable
import java.util.Date

import ru.sollazo.commons.InnTransformer
import ru.sollazo.commons.formatTimeToIso
import ru.sollazo.commons.reflect.FsObject
import ru.sollazo.commons.reflect.FsTag
import ru.sollazo.commons.reflect.InnValidator
import ru.sollazo.commons.rmk.enums.AddingTypes

data class ChequePosition @JvmOverloads constructor(
    var quantity: Double = 1.0,

    var priceBrutto: Double?,

    var price: Double?,

    var text: String,

    var tax: Int,

    var paymentMethodType: Int? = null,

    var paymentSubjectType: Int? = null,

    var id: String = "",

    var SKU: String? = null,

    var discountMoney: Double = 0.0,

    var discountPercent: Double = 0.0,

    var externalId: String = "",

    var nomenclatureCode: String? = null,

    var modifyOptions: List<ModifierId>? = arrayListOf(),

    var loyalties: ArrayList<Loyalty>? = arrayListOf(),

    var minPrice: Double? = null,

    var nomenclatureString: String? = null,

    @get:FsObject
    var supplierInfo: SupplierInfo? = null,

    @get:FsTag(
        id = 1222
    )
    var agentType: Byte? = null,

    var supplierINN: String? = null,

    @get:FsObject
    var agentInfo: AgentInfo? = null,

    @get:FsTag(
        id = 1191
    )
    var additionalAttribute: String? = null,

    var manufacturerCountryCode: String? = null,

    @get:FsTag(id = 1231, length = 32, name = "Номер таможенной декларации")
    var customsDeclarationNumber: String? = null,

    @get:FsTag(id = 1229, name = "акциз")
    var excise: Double? = null,

    var addedAt: String? = formatTimeToIso(Date()),

    var barcodes: Array<String>? = null,

    var addingType: Int? = AddingTypes.MANUAL.id,

    var taxAmount: Double? = null,

    var ticket: TransportTicket? = null,

    var index: Int? = null,

    var parentIndex: Int? = null,
    var maxDiscountPercent: Double? = null,
    @Transient
    var maxPercentDiscountApplied: Boolean = false
) : Serializable {

    // Assigns references, so both positions then share the same SupplierInfo and AgentInfo
    // objects; prices, quantity and discounts are left as they are.
    fun copyAgentFieldsTo(other: ChequePosition) {
        other.supplierInfo = supplierInfo
        other.agentType = agentType
        other.supplierINN = supplierINN
        other.agentInfo = agentInfo
        other.additionalAttribute = additionalAttribute
        other.manufacturerCountryCode = manufacturerCountryCode
        other.customsDeclarationNumber = customsDeclarationNumber
        other.excise = excise
    }

    fun updateAddedAtTime() {
        addedAt = formatTimeToIso(Date())
    }

    // Country code right-padded with spaces to a fixed width of three characters
    @FsTag(id = 1230, fixedSize = true, name = "Код страны происхождения товара", length = 3)
    fun transformManufacturerCountryCode(): String? {
        // Null stays null; "RU" becomes "RU " with one added space; a code longer than three
        // characters makes the repeat count negative and throws IllegalArgumentException.
        return manufacturerCountryCode?.let {
            it + " ".repeat(3 - it.length)
        }
    }

    // The output value is whatever InnTransformer returns for supplierINN; the tag declares a
    // fixed length of 12 and InnValidator as its validator.
    @FsTag(id = 1226, fixedSize = true, name = "ИНН поставщика", length = 12, validator = InnValidator::class)
    fun transformSupplierInn(): String? {
        return InnTransformer(supplierINN).get()
    }
}
