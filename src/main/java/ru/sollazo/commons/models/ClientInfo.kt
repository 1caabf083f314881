/*
 * Holds a client id and discount card string as a fixed, Java-serializable pair.
 */
package ru.sollazo.commons.models

import java.io.Serializable

class ClientInfo(
    val id: String,
    val discountCard: String
) : Serializable
