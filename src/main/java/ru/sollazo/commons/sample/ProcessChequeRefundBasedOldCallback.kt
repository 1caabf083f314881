/*
 * Handles the refund-cheque outcome with the same messages as ProcessChequeRefundBasedCallback, so
 * neither the toast nor the log tells which of the two requests finished.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiResultReceiver

class ProcessChequeRefundBasedOldCallback(private val context: Context) : AqsiResultReceiver.ResultReceiverCallBack {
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
