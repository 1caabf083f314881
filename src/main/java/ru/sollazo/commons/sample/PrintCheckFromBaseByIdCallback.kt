/*
 * Handles a stored cheque chosen by Id the same way as PrintCheckFromBaseByFdCallback: errors and
 * the returned data are logged and shown in long toasts.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiResultReceiver

class PrintCheckFromBaseByIdCallback(private val context: Context) : AqsiResultReceiver.ResultReceiverCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка печати чека: ${exception?.message}", Toast.LENGTH_LONG).show()
    }

    /**
     * The toast puts a fixed label before data; a null data shows as "null".
     */
    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples", "onSuccess: $data")
        Toast.makeText(context, "Чек :$data", Toast.LENGTH_LONG).show()
    }
}
