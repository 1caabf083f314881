/*
 * Models one shift's open and close data plus optional counters and reconciliations, which two
 * helpers serialize to JSON with Gson.
 */
package ru.sollazo.commons.models.shifts

import com.google.gson.Gson

data class Shift(
    val id: String,
    val number: Int,
    var startDate: String?,
    var cashAtStart: String?,
    var dateClose: String?,
    var cashAtEnd: String?,
    var updatedAt: String? = null,
    val deviceSN: String,
    val fsNumber: String,
    var cashierOpen: String?,
    var cashierClose: String? = null,
    var deviceRN: String,
    var counters: Counters? = null,
    var reconciliations: List<Reconciliation>? = null
) {
    companion object {
        const val SCHEMA_VERSION = "2.3"
    }

    /**
     * Each call builds a new Gson; null counters yield the text null.
     */
    fun getCountersAsJson(): String = Gson().toJson(counters)

    fun getReconciliationsAsJson(): String = Gson().toJson(reconciliations)
}
