/*
 * Shows the values returned for a register request. On success, each string is logged and toasted
 * beside the register id at the same index of the list the caller requested. On error, the
 * exception message is logged and toasted.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import ru.sollazo.commons.receivers.RegistersResultReceiver

internal class CashRegistersDataTestCallback(
    private val context: Context,
    private val list: ArrayList<Int>
) :
    RegistersResultReceiver.RegistersResultReceiverCallBack {

    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context,
            "Ошибка чтения регистров: ${exception?.message}",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onSuccess(data: ArrayList<String>?) {
        data?.forEachIndexed { index, string ->
            Log.e(
                "AqsiRMKSamples",
                "onSuccess: $string"
            )
            // list[index] assumes data holds at most one value per requested id, in the requested
            // order; null data shows nothing.
            Toast.makeText(
                context,
                "Значение регистра ${list[index]} = $string",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
