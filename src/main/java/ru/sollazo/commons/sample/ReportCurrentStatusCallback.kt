/*
 * Logs and toasts the outcome of building a current-status report; the report data goes only to
 * the log.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiResultReceiver

class ReportCurrentStatusCallback(private val context: Context) : AqsiResultReceiver.ResultReceiverCallBack {
    /**
     * The failure toast includes exception?.message, shown as "null" when absent.
     */
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка формирования отчета: ${exception?.message}", Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples", "onSuccess: $data")
        Toast.makeText(context, "Отчет успешно сформирован", Toast.LENGTH_LONG).show()
    }
}
