/*
 * Implements the same ChequePrintCallBack as ProcessChequeJsonOldCallback, but also shows long
 * toasts through the context passed in.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.receivers.ChequePrintResultReceiver

class ProcessChequeOldCallback(private val context: Context) : ChequePrintResultReceiver.ChequePrintCallBack {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(context, "Ошибка при печати чека: ${exception?.message}", Toast.LENGTH_LONG).show();
    }

    /**
     * paramsChequePrint is nullable and only logged, appearing as "null" when absent; the toast
     * text is fixed.
     */
    override fun onSuccess(paramsChequePrint: ParamsChequePrint?) {
        Log.e("AqsiRMKSamples", "onSuccess: $paramsChequePrint")
        Toast.makeText(context, "Чек напечатан успешно", Toast.LENGTH_LONG).show();
    }
}
