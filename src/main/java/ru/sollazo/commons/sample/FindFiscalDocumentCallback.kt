/*
 * Shows the fiscal document returned by a lookup. The FiscalDocumentTransportModel is logged and
 * toasted through its string form, a null one as "null", and errorList is not read. On error the
 * exception message is logged and toasted.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast
import ru.sollazo.commons.models.FiscalDocumentTransportModel
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

internal class FindFiscalDocumentCallback(private val context: Context):
    AqsiDataResultReceiver.AqsiCallback<FiscalDocumentTransportModel> {
    override fun onError(exception: Exception?) {
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context,
            "Ошибка чтения фискального документам: ${exception?.message}",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onSuccess(
        result: FiscalDocumentTransportModel?,
        errorList: ArrayList<Throwable>?
    ) {
        Log.e("AqsiRMKSamples", "onSuccess: $result")
        Toast.makeText(context, "Фискальный документ :$result", Toast.LENGTH_LONG).show()
    }
}
