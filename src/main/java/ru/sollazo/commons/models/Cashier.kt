/*
 * Describes a cashier as serializable data whose role and timestamps are stored as strings, with
 * derived getters on top. The date getters parse the stored text again on every access, each with
 * a new formatter. The role flags compare the position with the companion constants, and the
 * password getter joins a two-digit ordinal with the PIN.
 */
package ru.sollazo.commons.models

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Информация о кассире
 */
data class Cashier @JvmOverloads constructor(
    val cashierName: String,
    val cashierPosition: String? = null, // Например "Младший кассир"
    val pin: String? = null,
    val id: String? = null,
    val ordinalId: Int?= null,
    val lastLoginTime: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val inn: String? = null
) : Serializable {

    /**
     * For example, ordinalId 7 and pin 1234 give 071234. A null ordinal or a null pin adds
     * nothing, and an ordinal of 100 or more adds three digits.
     */
    val cashcorePassword : String
        get() = (ordinalId?.let { "%02d".format(it) } ?: "") + (pin ?: "")

    val createdAtDate : Date?
        get()  {
            if (createdAt!=null)
                // parse throws ParseException when the text does not fit the pattern, for example
                // when the milliseconds part is missing; the other date getters below behave the
                // same.
                return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(createdAt!!)
            else
                return null
        }
    val deleteddAtDate : Date?
        get() {
            if (deletedAt!=null)
                return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(deletedAt!!)
            else
                return null
        }
    val lastLoginDate : Date?
        get() {
            if (lastLoginTime!=null)
                return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(lastLoginTime!!)
            else
                return null
        }
    val updatedAtDate : Date?
        get() {
            if (updatedAt!=null)
                return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(updatedAt!!)
            else
                return null
        }

    val isAdmin : Boolean
        get() {
            // This is an exact, case-sensitive match, so a null or differently spelled position
            // gives false.
            return (cashierPosition == ADMIN)
        }
    val isCourier : Boolean
        get() {
            return (cashierPosition == COURIER)
        }
    companion object {
        const val ADMIN = "Администратор"
        const val JUNIOR = "Младший кассир"
        const val ORDINARY = "Кассир"
        const val COURIER = "Курьер"
    }
}
