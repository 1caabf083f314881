/*
 * Reports the result of a reconciliation request through the typed data callback: a failure prints
 * its stack trace, is logged and shown in a Toast, and a success shows the Reconciliation object.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.models.shifts.Reconciliation
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

class AqsiRMKSamplesStartReconciliationCallback(val context: Context): AqsiDataResultReceiver.AqsiCallback<Reconciliation>{
    override fun onError(e: Exception?) {
        // Prints the full stack trace before logging, so the cause chain is visible in addition to
        // the short localized message.
        e?.printStackTrace()
        Log.e("AqsiRMKSamples", "onError: " + e?.localizedMessage)
        Toast.makeText(context,"onError: " + e?.localizedMessage, Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(data: Reconciliation?, errors: ArrayList<Throwable>?) {
        Log.e("AqsiRMKSamples", "onSuccess: " + data)
        // The Reconciliation is rendered through its toString; the errors list passed alongside it
        // is not shown.
        Toast.makeText(context,"onSuccess: " + data, Toast.LENGTH_LONG).show()
    }
}
