/*
 * Logs and toasts register values, pairing each returned string with the register number at the
 * same index in list.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.RegistersResultReceiver

class OperationsRegistersDataCallback(
        private val context: Context,
        private val list: ArrayList<Int>) : RegistersResultReceiver.RegistersResultReceiverCallBack {

    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка чтения регистров: ${exception?.message}", Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(data: ArrayList<String>?) {
        // Null or empty data shows nothing. list [10, 20] with data ["5", "7"] toasts "10 = 5" and
        // then "20 = 7", so list needs at least as many entries as data.
        data?.withIndex()?.forEach {
            Log.e("AqsiRMKSamples", "onSuccess: ${it.value}")
            Toast.makeText(context, "Значение регистра ${list[it.index]} = ${it.value}", Toast.LENGTH_LONG).show()
        }
    }
}
