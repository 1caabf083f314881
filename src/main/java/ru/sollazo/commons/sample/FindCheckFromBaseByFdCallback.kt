/*
 * Shows the cheque found by fiscal document number. The result is logged and toasted through its
 * string form, so a null result appears as "null", and errorList is ignored. Errors are logged and
 * toasted with their message.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

internal class FindCheckFromBaseByFdCallback(private val context: Context): AqsiDataResultReceiver.AqsiCallback<Cheque> {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context,
            "Ошибка поиска чека по номеру ФД: ${exception?.message}",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onSuccess(result: Cheque?, errorList: ArrayList<Throwable>?) {
        Log.e("AqsiRMKSamples", "onSuccess: $result")
        Toast.makeText(context, "Чек :$result", Toast.LENGTH_LONG).show()
    }
}
