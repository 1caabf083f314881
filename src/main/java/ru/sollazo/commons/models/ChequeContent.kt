/*
 * Holds the content of a cheque as a serializable data class with nullable, mutable properties for
 * positions, closing data, discounts, customer and agent details. A derived flag is recomputed
 * from the current field values on each read.
 */
package ru.sollazo.commons.models

import java.io.Serializable

data class ChequeContent(
        var type: Int? = null,
        var discountMoney: Double? = null,
        var discountPercent: Double? = null,
        var customerContact: String? = null,
        var positions: ArrayList<ChequePosition>? = null,
        var checkClose: ChequeClose? = null,
        //agent determiantion flds
        var agentType: Byte? = null,
        var paymentAgentOperation: String? = null,
        var paymentTransferOperatorPhoneNumbers: List<String>? = null,
        var paymentAgentPhoneNumbers: List<String>? = null,
        var paymentOperatorPhoneNumbers: List<String>? = null,
        var paymentOperatorName: String? = null,
        var paymentOperatorAddress: String? = null,
        var paymentOperatorINN: String? = null,
        var supplierPhoneNumbers: List<String>? = null,
        var additionalUserAttribute: AdditionalUserAttribute? = null,
        var automatNumber: String? = null,
        var settlementAddress: String? = null,
        var settlementPlace: String? = null,
        var additionalAttribute: String? = null,
        var customerINN: String? = null,
        var customer: String? = null
) : Serializable {

    /**
     * Declared in the body, so this property and the next are left out of the data-class equals,
     * hashCode, copy and toString.
     */
    var divideCheckType: Int? = null
    var returnIdForDivideRefund: String? = null

    val hasEmptyAgentFields: Boolean
        get() {
            // True only when agentType is null or zero and every listed agent field is null, empty
            // or blank. For example, agentType 0 with paymentOperatorName " " gives true, while
            // agentType 1 gives false. automatNumber, the settlement fields and the customer
            // fields are not read.
            return (agentType == null || agentType == 0.toByte()) &&
                    (paymentAgentOperation.isNullOrBlank()
                    && paymentTransferOperatorPhoneNumbers.isNullOrEmpty()
                    && paymentAgentPhoneNumbers.isNullOrEmpty()
                    && paymentOperatorPhoneNumbers.isNullOrEmpty()
                    && paymentOperatorName.isNullOrBlank()
                    && paymentOperatorAddress.isNullOrBlank()
                    && paymentOperatorINN.isNullOrBlank()
                    && supplierPhoneNumbers.isNullOrEmpty()
                    && additionalUserAttribute == null
                    && additionalAttribute.isNullOrBlank())
        }

}
