/*
 * Logs and toasts the outcome of printing an X-report, with a long toast built from the context
 * passed in.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiResultReceiver

class PrintXReportCallback(private val context: Context) : AqsiResultReceiver.ResultReceiverCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка при печати X-отчёта: ${exception?.message}", Toast.LENGTH_LONG).show()
    }

    /**
     * data is only logged; the toast text is fixed, so no report content reaches the user.
     */
    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples", "onSuccess: $data")
        Toast.makeText(context, "X-отчёт напечатан успешно", Toast.LENGTH_LONG).show()
    }
}
