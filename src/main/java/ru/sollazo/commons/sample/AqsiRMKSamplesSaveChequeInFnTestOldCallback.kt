/*
 * Reports the outcome of saving a cheque to the fiscal storage by implementing the cheque print
 * callback: each result is logged under the tag AqsiRMKSamples and shown as a long Toast on the
 * given context.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.receivers.ChequePrintResultReceiver

class AqsiRMKSamplesSaveChequeInFnTestOldCallback(val context: Context): ChequePrintResultReceiver.ChequePrintCallBack{

    override fun onError(e: java.lang.Exception?) {
        Log.e("AqsiRMKSamples",  "onError: " + e?.message)
        // If e or its message is null, the string concatenation inserts the text "null" rather
        // than throwing.
        Toast.makeText(context,"Ошибка при сохранении чека в ФН: " + e?.message, Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(data: ParamsChequePrint?) {
        // Success is logged at error level too, so it appears next to failures when filtering by
        // the tag.
        Log.e("AqsiRMKSamples",  "onSuccess: " + data)
        Toast.makeText(context,"Чек успешно сохранён в ФН", Toast.LENGTH_LONG).show()
    }
}
