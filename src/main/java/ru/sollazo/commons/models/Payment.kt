/*
 * Holds one serializable payment, defaulting its status to the not-paid id and keeping any
 * acquiring details' amount equal to the payment amount.
 */
package ru.sollazo.commons.models

import com.google.gson.Gson
import java.io.Serializable
import ru.sollazo.commons.rmk.enums.PaymentStatus

data class Payment (
    var type: Int,
    var amount: Double,
    var change: Double? = null,
    var slipId: String? = null,
    var acquiringData: AcquiringData? = null,
    var processedAt: String? = null,
    var status: Int = PaymentStatus.NOT_PAID.id,
    var index: Int? = null,
    var parentIndex: Int? = null
) : Serializable {
    fun copyPayment(): Payment {
        val type = type
        val amount = amount
        val change = change
        val slipId = slipId
        val acquiringData = acquiringData
        // The copy shares this AcquiringData object, so this also sets the original's acquiring
        // amount.
        acquiringData?.amount = amount
        val processedAt = processedAt
        val status = status
        val index = index
        return Payment(type, amount, change, slipId, acquiringData, processedAt, status, index, parentIndex)
    }

    fun setAcquiringData(acquiringData: String) {
        val data = Gson().fromJson(acquiringData, AcquiringData::class.java)
        // Any amount parsed from the JSON is replaced by this payment's amount.
        data.amount = this.amount
        this.acquiringData = data
    }

}
