/*
 * Reports a cash deposit. Errors are logged and toasted with their message. On success the
 * returned string is only logged, and the toast shows a fixed success text.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import ru.sollazo.commons.receivers.AqsiResultReceiver

internal class InjectMoneyTestCallback(private val context: Context): AqsiResultReceiver.ResultReceiverCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context, "Ошибка при внесении: ${exception?.message}", Toast.LENGTH_LONG
        ).show()
    }

    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples", "onSuccess: $data")
        Toast.makeText(context, "Внесение денег прошло успешно", Toast.LENGTH_LONG).show()
    }

}
