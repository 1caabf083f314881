/*
 * Reports the result of a cash withdrawal by implementing the result receiver callback: both
 * outcomes are logged under the tag AqsiRMKSamples and shown as a long Toast.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiResultReceiver

class AqsiRMKSamplesWithdrawMoneyCallback(val context: Context): AqsiResultReceiver.ResultReceiverCallBack{

    override fun onError(e: java.lang.Exception?) {
        Log.e("AqsiRMKSamples",  "onError: " + e?.message)
        Toast.makeText(context,"Ошибка при изъятии: " + e?.message, Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(data: String?) {
        Log.e("AqsiRMKSamples",  "onSuccess: " + data)
        // The returned data goes only to the log; the Toast shows a fixed success message.
        Toast.makeText(context,"Изъятие денег прошло успешно", Toast.LENGTH_LONG).show()
    }
}
