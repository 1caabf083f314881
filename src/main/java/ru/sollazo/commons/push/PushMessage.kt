/*
 * Mutable holder for a body and optional routing fields; AqsiPush.send copies them into intent
 * extras, leaving out null ones.
 */
package ru.sollazo.commons.push

import ru.sollazo.commons.models.Header

data class PushMessage(
        var body: String,
        var extraContent: String? = null,
        var queueName: String? = null,
        var correlationId: String? = null,
        var headers: List<Header>? = null,
        var replyTo: String? = null
)
