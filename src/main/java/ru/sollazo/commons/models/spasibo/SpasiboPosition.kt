/*
 * One serializable line item: product name, fractional quantity and Long amount.
 */
package ru.sollazo.commons.models.spasibo

import java.io.Serializable

data class SpasiboPosition(
    val product: String,
    val quantity: Double,
    val amount: Long
) : Serializable
