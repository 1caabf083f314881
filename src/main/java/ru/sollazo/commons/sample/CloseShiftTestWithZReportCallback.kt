/*
 * Shift-close callback for the Z-report variant. Errors are logged and toasted with their message.
 * On success the nullable ParamsShiftClose is only logged and errorList is ignored, so the toast
 * is the same fixed text whether or not warnings came back.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import ru.sollazo.commons.models.ParamsShiftClose
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

internal class CloseShiftTestWithZReportCallback(private val context: Context): AqsiDataResultReceiver.AqsiCallback<ParamsShiftClose> {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context,
            "Ошибка при закрытии смены: ${exception?.message}",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onSuccess(paramsShiftClose: ParamsShiftClose?, errorList: ArrayList<Throwable>?) {
        Log.e("AqsiRMKSamples", "onSuccess: $paramsShiftClose")
        Toast.makeText(context, "Смена закрыта успешно", Toast.LENGTH_LONG).show()
    }
}
