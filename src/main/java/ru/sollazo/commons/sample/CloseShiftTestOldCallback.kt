/*
 * Shift-close callback for closeShiftTestOld. On error it logs and toasts the exception message.
 * On success it logs the ParamsShiftClose, which this interface delivers non-null, and toasts a
 * fixed text without showing its fields.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import ru.sollazo.commons.models.ParamsShiftClose
import ru.sollazo.commons.receivers.ShiftCloseResultReceiver

internal class CloseShiftTestOldCallback(private val context: Context):
    ShiftCloseResultReceiver.ShiftCloseCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context,
            "Ошибка при закрытии смены: ${exception?.message}",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onSuccess(paramsShiftClose: ParamsShiftClose) {
        Log.e("AqsiRMKSamples", "onSuccess: $paramsShiftClose")
        Toast.makeText(context, "Смена закрыта успешно", Toast.LENGTH_LONG).show()
    }
}
