/*
 * Serializable record of one transaction whose fields all default to null, so any subset can be
 * supplied.
 */
package ru.sollazo.commons.models.spasibo

import java.io.Serializable

/**
 * Monetary fields are Long, and cheque and discount reuse the position type for their item lists.
 */
data class SpasiboTransaction(
    val idTransaction: String? = null,
    val dateAndTime: String? = null,
    val bonuses: Long? = null,
    val amountToPay: Long? = null,
    val totalAmount: Long? = null,
    val cheque: List<SpasiboPosition>? = null,
    val discount: List<SpasiboPosition>? = null,
    val hash: String? = null,
    val pan4: String? = null,
    val slip: String? = null,
    val currency: String? = null,
    val terminalId: String? = null,
    val terminalLocation: String? = null,
    val partnerId: String? = null
) : Serializable
