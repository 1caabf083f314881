/*
 * Immutable serializable record of operation and order ids, with an optional service id.
 */
package ru.sollazo.commons.models

import java.io.Serializable

data class QrPayTransaction(
        val operationId: String,
        val orderId: String,
        val serviceId: Int?
) : Serializable
