/*
 * Reads the fiscal terminal's device data through AqsiRMK and copies its fields into the caller's
 * aQsiDevState. The state object is filled only inside the success callback, and both callback
 * paths end with OK and Finished(true). On failure, state keeps whatever values it held before.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context
import ru.sollazo.commons.models.DeviceData
import ru.sollazo.commons.receivers.DeviceDataResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiDevState

class DevStateAQKCmd(ctx: Context) : BaseAQCommand(ctx) {

    fun call(
        state: aQsiDevState
    ) {
        // The message is cleared first, so error text from an earlier run does not linger when
        // this run succeeds.
        _errMessage = ""
        AqsiRMK.getDeviceData(_context, object :
            DeviceDataResultReceiver.DeviceDataCallBack {
            override fun onSuccess(deviceData: DeviceData) {
                if (deviceData != null) {
                    // Fields are copied one to one without conversion; any aQsiDevState field not
                    // assigned below keeps its previous value.
                    state.addressKKT = deviceData.addressKKT
                    state.agentType = deviceData.agentType
                    state.cashierName = deviceData.cashierName
                    state.dateTime = deviceData.dateTime
                    state.dayStatus = deviceData.dayStatus
                    state.factoryNumber = deviceData.factoryNumber
                    state.fdDate = deviceData.fdDate
                    state.firstUnsentDocDate = deviceData.firstUnsentDocDate
                    state.fiscalDocNumber = deviceData.fiscalDocNumber
                    state.fnFirmwareNumber = deviceData.fnFirmwareNumber
                    state.fnNumber = deviceData.fnNumber
                    state.fp = deviceData.fp
                    state.kktMode = deviceData.kktMode
                    state.kktSubMode = deviceData.kktSubMode
                    state.lastClosedDayNumber = deviceData.lastClosedDayNumber
                    state.lastFsDocumentNumber = deviceData.lastFsDocumentNumber
                    state.millisToShiftExpiration = deviceData.millisToShiftExpiration
                    state.ofdAddress = deviceData.ofdAddress
                    state.ofdName = deviceData.ofdName
                    state.ofdVatin = deviceData.ofdVatin
                    state.organisationName = deviceData.organisationName
                    state.organisationVatin = deviceData.organisationVatin
                    state.placeKKT = deviceData.placeKKT
                    state.rnKKT = deviceData.rnKKT
                    state.statusKKT = deviceData.statusKKT
                    state.unsendDocsQuantity = deviceData.unsendDocsQuantity
                }
                OK(true)
                Finished(true)
            }

            override fun onError(exception: java.lang.Exception?) {
                // On failure the error flag and message are set and no state field is written.
                _onError = true
                _errMessage = "Ошибка при чтении состояния терминала: ${exception?.message}"
                OK(false)
                Finished(true)
            }
        })
    }
}
