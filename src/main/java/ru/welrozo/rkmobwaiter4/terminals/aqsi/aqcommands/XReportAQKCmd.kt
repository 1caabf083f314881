package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context
import android.util.Log

import ru.sollazo.commons.receivers.AqsiResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK

class XReportAQKCmd(ctx: Context) : BaseAQCommand(ctx) {
    fun call() {
        // Success is ignored, and only an error is kept, in _errMessage. OK and Finished are never
        // called.
        AqsiRMK.printXReport(_context, object : AqsiResultReceiver.ResultReceiverCallBack {
            override fun onSuccess(data: String?) {

            }

            override fun onError(exception: Exception?) {
                Log.d("RkMobWaiter", "onError: ${exception?.message}")
                _errMessage = exception?.message
            }
        })
    }
}
