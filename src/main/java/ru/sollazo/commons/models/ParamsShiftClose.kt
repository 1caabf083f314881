/*
 * Holds serializable shift-close values: counters and the first unsent document date are kept as
 * strings, and four fn status flags as booleans.
 */
package ru.sollazo.commons.models

import java.io.Serializable

data class ParamsShiftClose(
    val dayNumber: String,
    val lastFsDocumentNumber: String,
    val checksPerDay: String,
    val fdsInDay: String,
    val unsentDocsQuantity: String,
    val firstUnsentDocDate: String,
    val fnUrgentReplacement: Boolean,
    val fnMemoryOverflow: Boolean,
    val fnResourceExpired: Boolean,
    val fnOfdTimeoutExceeded: Boolean
) : Serializable
