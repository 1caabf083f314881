/*
 * Logs and toasts the outcome of a non-fiscal print request, using the context passed in for the
 * toast.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiResultReceiver

class NonFiscalPrintingCallback(private val context: Context) : AqsiResultReceiver.ResultReceiverCallBack {
    /**
     * A null exception or null message appears as the text "null" in both the log and the toast.
     */
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка нефискальной печати: ${exception?.message}", Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples", "onSuccess: $data")
        Toast.makeText(context, "Печать завершена успешно", Toast.LENGTH_LONG).show()
    }
}
