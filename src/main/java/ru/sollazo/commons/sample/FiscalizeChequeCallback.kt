/*
 * Reports a fiscalized cheque with short toasts. It uses localizedMessage on error and wraps the
 * result text in onError(...) or onSuccess(...) for both the log and the toast; errorList is
 * ignored.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

internal class FiscalizeChequeCallback(private val context: Context) : AqsiDataResultReceiver.AqsiCallback<Cheque> {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError(${exception?.localizedMessage})")
        Toast.makeText(context, "onError(${exception?.localizedMessage})", Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(result: Cheque?, errorList: ArrayList<Throwable>?) {
        Log.e("AqsiRMKSamples", "onSuccess($result)")
        Toast.makeText(context, "onSuccess($result)", Toast.LENGTH_SHORT).show()
    }
}
