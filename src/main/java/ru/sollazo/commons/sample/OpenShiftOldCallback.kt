/*
 * Reports the shift-open outcome through the ShiftOpenResultReceiver callback, whose success takes
 * a non-null ParamsShiftOpen, unlike the nullable result in OpenShiftCallback.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.models.ParamsShiftOpen
import ru.sollazo.commons.receivers.ShiftOpenResultReceiver

class OpenShiftOldCallback(private val context: Context) : ShiftOpenResultReceiver.ShiftOpenCallBack {
    /**
     * The failure toast includes exception?.message, shown as "null" when absent.
     */
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка при открытии смены: ${exception?.message}", Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(paramsShiftOpen: ParamsShiftOpen) {
        Log.e("AqsiRMKSamples", "onSuccess: $paramsShiftOpen")
        Toast.makeText(context, "Смена открыта успешно", Toast.LENGTH_LONG).show()
    }
}
