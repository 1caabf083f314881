/*
 * Reports a device data request. On success the DeviceData is serialized to JSON with Gson, once
 * for the log and again for the toast, so both show the same text. On error the exception message
 * is logged and toasted.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import ru.sollazo.commons.models.DeviceData
import ru.sollazo.commons.receivers.DeviceDataResultReceiver

internal class DevDataTestCallback(private val context: Context)
    : DeviceDataResultReceiver.DeviceDataCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context, "Ошибка при печати чека: ${exception?.message}", Toast.LENGTH_LONG
        ).show()
    }

    override fun onSuccess(deviceData: DeviceData) {
        Log.e("AqsiRMKSamples", "onSuccess: ${Gson().toJson(deviceData)}")
        Toast.makeText(context, Gson().toJson(deviceData), Toast.LENGTH_LONG).show()
    }

}
