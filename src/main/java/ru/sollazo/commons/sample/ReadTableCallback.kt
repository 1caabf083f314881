/*
 * Shows a value read from a table: the success result, a String, goes straight into a long toast.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiDataResultReceiver

class ReadTableCallback (private val context: Context) : AqsiDataResultReceiver.AqsiCallback<String> {

    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка при чтении из таблицы  ${exception?.message}", Toast.LENGTH_LONG).show()
    }

    /**
     * Unlike onError, success writes nothing to the log; a null result shows as "null" in the
     * toast.
     */
    override fun onSuccess(result: String?, errorList: ArrayList<Throwable>?) {
        Toast.makeText(context, "Значение \u0443c\u043f\u0435\u0448\u043d\u043e считано из таблицы: $result", Toast.LENGTH_LONG).show()
    }
}
