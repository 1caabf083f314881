/*
 * Receives device info as JSON text: on RESULT_CODE_OK the PARAM_RESULT string is parsed into
 * DeviceData with Gson and passed to onSuccess, otherwise the PARAM_EXCEPTION value goes to
 * onError.
 */
package ru.sollazo.commons.receivers

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.google.gson.Gson
import ru.sollazo.commons.models.DeviceData

class DeviceDataResultReceiver(
    handler: Handler,
    val receiverCallBack: DeviceDataCallBack?) :
    ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        receiverCallBack?.also { receiverCall ->
            if (resultCode == RESULT_OBJECT.RESULT_CODE_OK) {
                // A fresh Gson instance is created for each reply; a missing string gives Gson a
                // null input, for which fromJson returns null.
                receiverCall.onSuccess(
                    Gson().fromJson(
                        resultData.getString(RESULT_OBJECT.PARAM_RESULT),
                        DeviceData::class.java
                    )
                )
            } else {
                try {
                    receiverCall.onError(resultData.getSerializable(RESULT_OBJECT.PARAM_EXCEPTION) as Exception?)
                } catch (e: Exception) {
                    receiverCall.onError(e)
                }
            }
        }
    }

    interface DeviceDataCallBack {
        fun onSuccess(deviceData: DeviceData)
        fun onError(exception: Exception?)
    }
}
