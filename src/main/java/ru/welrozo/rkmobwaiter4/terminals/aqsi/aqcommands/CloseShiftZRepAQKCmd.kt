/*
 * Asks AqsiRMK to close the current shift and reports the outcome through OK and Finished(true).
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context
import ru.sollazo.commons.models.ParamsShiftClose
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK

class CloseShiftZRepAQKCmd(ctx: Context) : BaseAQCommand(ctx) {

    fun call() {
        try {
            AqsiRMK.shiftClose(_context, object :
                AqsiDataResultReceiver.AqsiCallback<ParamsShiftClose> {
                override fun onSuccess(result: ParamsShiftClose?, errorList: java.util.ArrayList<Throwable>?) {
                    // The returned ParamsShiftClose is not read; any success callback counts as
                    // OK.
                    OK(true)
                    Finished(true)
                }

                override fun onError(exception: java.lang.Exception?) {
                    _onError = true
                    _errMessage = "Ошибка при закрытии смены: ${exception?.message}"
                    OK(false)
                    Finished(true)
                }
            }, true)

        } catch (ex: java.lang.Exception) {
            // Exceptions thrown by the shiftClose call itself get the same handling as the onError
            // callback.
            _onError = true
            _errMessage = "Ошибка при закрытии смены: ${ex.message}"
            OK(false)
            Finished(true)
        }
    }
}
