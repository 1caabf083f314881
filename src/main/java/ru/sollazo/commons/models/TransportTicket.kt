/*
 * Mutable, serializable ticket record whose fields all default to null, so it can be created empty
 * and filled later; price is held as text.
 */
package ru.sollazo.commons.models

import java.io.Serializable

data class TransportTicket(
        var ticketNumber: Long? = null,
        var seriesNumber: String? = null,
        var price: String? = null,
        var routeName: String? = null,
        var transportNumber: String? =null,
        var transportType: String? = null,
        var ticketId: String? = null
) : Serializable
