/*
 * Deprecated receiver for shift opening replies: RESULT_CODE_OK sends the PARAM_RESULT value as
 * ParamsShiftOpen to onSuccess, and other codes send the PARAM_EXCEPTION value to onError.
 */
package ru.sollazo.commons.receivers

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import ru.sollazo.commons.models.ParamsShiftOpen

@Deprecated(message = "Заменен AqsiDataResultReceiver. Нельзя удалять для поддержки старых версий библиотеки", replaceWith = ReplaceWith("AqsiDataResultReceiver"))
class ShiftOpenResultReceiver(
    handler: Handler,
    val receiverCallBack: ShiftOpenCallBack?
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        receiverCallBack?.also { receiverCall ->
            if (resultCode == RESULT_OBJECT.RESULT_CODE_OK) {
                // onSuccess takes a non-null ParamsShiftOpen, so the Bundle must hold one under
                // PARAM_RESULT; otherwise the cast throws outside the try.
                val paramsShiftOpen = resultData.getSerializable(RESULT_OBJECT.PARAM_RESULT) as ParamsShiftOpen
                receiverCall.onSuccess(paramsShiftOpen)
            } else {
                try {
                    // If the stored value is not an Exception, the cast failure itself is passed
                    // to onError.
                    receiverCall.onError(resultData.getSerializable(RESULT_OBJECT.PARAM_EXCEPTION) as Exception?)
                } catch (e: Exception) {
                    receiverCall.onError(e)
                }
            }
        }
    }

    interface ShiftOpenCallBack {
        fun onSuccess(paramsShiftOpen: ParamsShiftOpen)
        fun onError(exception: Exception?)
    }
}
