/*
 * Holds one snapshot of a fiscal register's identity, shift and document state, almost all as
 * strings, in a serializable data class; only millisToShiftExpiration can be reassigned after
 * construction.
 */
package ru.sollazo.commons.models

import java.io.Serializable

data class DeviceData @JvmOverloads constructor(
        val organisationVatin: String,
        val ofdVatin: String,
        val placeKKT: String,
        val addressKKT: String,
        val rnKKT: String,
        val organisationName: String,
        val cashierName: String,
        val factoryNumber: String,
        val statusKKT: String,
        val dateTime: String,
        val dayStatus: String,
        val fnNumber: String,
        val fnFirmwareNumber: String,
        val lastClosedDayNumber: String,
        val lastFsDocumentNumber: String,
        val unsendDocsQuantity: String,
        val firstUnsentDocDate: String,
        val ofdAddress: String,
        val kktMode: String,
        val kktSubMode: String,
        val fp: String,
        val fdDate: String,
        var millisToShiftExpiration: Long? = null,
        val fiscalDocNumber: Long,
        val ofdName: String,
        val agentType: Int,
        val errors: ArrayList<String>? = null
): Serializable
