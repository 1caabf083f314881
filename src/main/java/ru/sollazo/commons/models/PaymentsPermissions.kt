/*
 * Holds one flag per payment option, telling which kinds of payment are allowed; none of the ten
 * has a default, so each must be given.
 */
package ru.sollazo.commons.models

data class PaymentsPermissions(
    val cashAvailable: Boolean,
    val cardAvailable: Boolean,
    val qrAvailable: Boolean,
    val divideAvailable:Boolean,
    val avansAvailable:Boolean,
    val creditAvailable:Boolean,
    val bsoAvailable: Boolean,
    val cashlessAvailable:Boolean,
    val payQRAvailable:Boolean,
    val sbpQrAvailable:Boolean
)
