/*
 * Asks AqsiRMK to reprint the cheque stored under porder.checkId, passing true as the extra flag.
 * Success marks porder's paper copy as printed and clears any earlier paper-copy error. Failure
 * sets _onError and _errMessage, and both paths end with OK and Finished(true).
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context

import ru.sollazo.commons.receivers.AqsiResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcess

class PrintCheckByIdCmd(ctx: Context): BaseAQCommand(ctx) {
    fun call(porder: aQsiOrderInProcess) {
        AqsiRMK.printCheckFromDatabaseById(_context, porder.checkId, object : AqsiResultReceiver.ResultReceiverCallBack{
            override fun onSuccess(data: String?) {
                porder.papercopyOK = true
                porder.papercopyError = ""
                OK(true)
                Finished(true)
            }

            override fun onError(exception: Exception?) {
                _onError = true
                _errMessage = "Ошибка при печати чека: ${exception?.message}"
                OK(false)
                Finished(true)
            }
        }, true)
    }
}
