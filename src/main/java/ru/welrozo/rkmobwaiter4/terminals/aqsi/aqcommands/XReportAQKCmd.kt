/*
 * Prints an X report through AqsiRMK.printXReport and maps its callback onto OK, Finished and
 * _errMessage from BaseAQCommand.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context
import android.util.Log

import ru.sollazo.commons.receivers.AqsiResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK

class XReportAQKCmd(ctx: Context) : BaseAQCommand(ctx) {
    fun call() {
        // An error is kept in _errMessage; both outcomes end with OK and Finished.
        AqsiRMK.printXReport(_context, object : AqsiResultReceiver.ResultReceiverCallBack {
            override fun onSuccess(data: String?) {
                OK(true)
                Finished(true)
            }

            override fun onError(exception: Exception?) {
                Log.d("RkMobWaiter", "onError: ${exception?.message}")
                // The stored message is null when the exception or its message is null.
                _errMessage = exception?.message
                OK(false)
                Finished(true)
            }
        })
    }
}
