/*
 * Reports the outcome of closing the fiscal storage. An error's message is logged and toasted. On
 * success the returned string is only logged, and the toast shows a fixed text.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import ru.sollazo.commons.receivers.AqsiResultReceiver

internal class CloseFnCallback(private val context: Context): AqsiResultReceiver.ResultReceiverCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context,
            "Ошибка закрытия ФН: ${exception?.message}",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples", "onSuccess: $data")
        Toast.makeText(context, "ФН успешно закрыт", Toast.LENGTH_LONG).show()
    }
}
