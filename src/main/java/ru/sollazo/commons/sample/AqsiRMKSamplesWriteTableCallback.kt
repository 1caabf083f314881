/*
 * Reports the result of writing a value to a table through the result receiver callback, showing a
 * long Toast for each outcome.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.receivers.AqsiResultReceiver

class AqsiRMKSamplesWriteTableCallback(val context: Context): AqsiResultReceiver.ResultReceiverCallBack{

    override fun onError(e: java.lang.Exception?) {
        Log.e("AqsiRMKSamples",  "onError: " + e?.message)
        Toast.makeText(context,"Ошибка при записи в таблицу " + e?.message, Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(data: String?) {
        // Unlike the other sample callbacks, success is not logged and the returned data is not
        // used.
        Toast.makeText(context,"Значение успешно записано в таблицу", Toast.LENGTH_LONG).show()
    }
}
