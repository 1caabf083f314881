/*
 * Reports the outcome of saving a cheque, receiving a typed Cheque result and showing it in a
 * short toast rather than the long toasts used by the other callbacks.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

class SaveChequeInFnCallback (private val context: Context) : AqsiDataResultReceiver.AqsiCallback<Cheque> {
    /**
     * Uses localizedMessage rather than message, and both the log and the toast wrap it as
     * onError(...), giving onError(null) when no message exists.
     */
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError(${exception?.localizedMessage})")
        Toast.makeText(context, "onError(${exception?.localizedMessage})", Toast.LENGTH_SHORT).show()
    }

    /**
     * The whole Cheque is rendered by its toString in both the log and the toast.
     */
    override fun onSuccess(result: Cheque?, errorList: ArrayList<Throwable>?) {
        Log.e("AqsiRMKSamples", "onSuccess($result)")
        Toast.makeText(context, "onSuccess($result)", Toast.LENGTH_SHORT).show()
    }
}
