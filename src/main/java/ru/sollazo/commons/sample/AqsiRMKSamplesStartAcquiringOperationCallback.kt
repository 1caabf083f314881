/*
 * Reports the result of an acquiring operation by implementing the result receiver callback: both
 * outcomes are logged under the tag AqsiRMKSamples and shown as a long Toast, with the returned
 * string included on success.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiResultReceiver

class AqsiRMKSamplesStartAcquiringOperationCallback(val context: Context): AqsiResultReceiver.ResultReceiverCallBack{

    override fun onError(e: java.lang.Exception?) {
        Log.e("AqsiRMKSamples",  "startAcquiringOperation onError: " + e?.message)
        Toast.makeText(context,"Ошибка при проведении эквайринговой операции: " + e?.message, Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples",  "startAcquiringOperation onSuccess: " + data)
        // The $data template renders a null result as "null", so the Toast is still shown when the
        // service returns no data.
        Toast.makeText(context,"Эквайринговая операция проведена успешно: $data", Toast.LENGTH_LONG).show()
    }
}
