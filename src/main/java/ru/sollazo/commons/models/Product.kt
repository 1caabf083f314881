/*
 * Holds a serializable product where only name, sku, price and tax are required; @JvmOverloads
 * lets Java callers leave out trailing defaults, and subject defaults to Int.MIN_VALUE.
 */
package ru.sollazo.commons.models

import java.io.Serializable

data class Product @JvmOverloads constructor(
    val name: String,
    val sku: String,
    val price: String,
    val tax: String,
    val barCodes: Array<String> = arrayOf(),
    val group_id: String = "",
    val brand: String = "",
    val id: String = "",
    val unit: Int = 0,
    val img: String = "",
    val subject: Int = Int.MIN_VALUE,
    val amountInCheck: String = "",
    val discount:Int=0
) : Serializable
