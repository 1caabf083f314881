/*
 * Logs and toasts the outcome of printing a refund cheque; the failure toast carries
 * exception?.message, or "null" when it is absent.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiResultReceiver

class ProcessChequeRefundBasedCallback(private val context: Context) : AqsiResultReceiver.ResultReceiverCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка при печати чека возврата: ${exception?.message}", Toast.LENGTH_LONG).show();

    }

    /**
     * data goes only to the log; the success toast has a fixed text.
     */
    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples", "onSuccess: $data")
        Toast.makeText(context, "Чек возврата напечатан успешно", Toast.LENGTH_LONG).show();
    }
}
