/*
 * Starts an acquiring reconciliation through AqsiAcquiring and reports only whether it succeeded;
 * the returned Reconciliation and the error list are ignored.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context

import ru.sollazo.commons.models.shifts.Reconciliation
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.rmk.AqsiAcquiring

class ReconciliationAQKCmd(ctx: Context): BaseAQCommand(ctx) {
    fun call() {
        AqsiAcquiring.reconciliation(_context, object : AqsiDataResultReceiver.AqsiCallback<Reconciliation>{
            override fun onSuccess(result: Reconciliation?, errorList: java.util.ArrayList<Throwable>?) {
                OK(true)
                Finished(true)
            }

            override fun onError(exception: Exception?) {
                // The stack trace is printed before the failure is recorded in _onError and
                // _errMessage.
                exception?.printStackTrace()
                _onError = true
                _errMessage = "Ошибка при вызове сверки: ${exception?.message}"
                OK(false)
                Finished(true)
            }
        })
    }
}
