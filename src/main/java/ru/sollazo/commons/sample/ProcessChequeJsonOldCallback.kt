/*
 * Receives the cheque print outcome through ChequePrintResultReceiver and only writes it to the
 * log; it takes no Context, so it shows no toast.
 */
package ru.sollazo.commons.sample

import android.util.Log

import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.receivers.ChequePrintResultReceiver

class ProcessChequeJsonOldCallback: ChequePrintResultReceiver.ChequePrintCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
    }

    override fun onSuccess(paramsChequePrint: ParamsChequePrint?) {
        Log.e("AqsiRMKSamples", "onSuccess: $paramsChequePrint")
    }
}
