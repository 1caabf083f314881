/*
 * Reports the outcome of opening a shift through a generic typed callback whose success result is
 * a ParamsShiftOpen, logging it and showing a long toast.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.models.ParamsShiftOpen
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

class OpenShiftCallback(private val context: Context) : AqsiDataResultReceiver.AqsiCallback<ParamsShiftOpen> {

    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка при открытии смены: ${exception?.message}", Toast.LENGTH_LONG).show();
    }

    /**
     * result goes only to the log, as its toString or as "null" when absent; the toast text is
     * fixed.
     */
    override fun onSuccess(result: ParamsShiftOpen?, errorList: ArrayList<Throwable>?) {
        Log.e("AqsiRMKSamples", "onSuccess: $result")
        Toast.makeText(context, "Смена открыта успешно", Toast.LENGTH_LONG).show();
    }
}
