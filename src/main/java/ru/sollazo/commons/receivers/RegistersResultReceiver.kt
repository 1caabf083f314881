/*
 * Receives register values: on RESULT_CODE_OK it picks a string list from the Bundle by
 * registersType and passes it to onSuccess, otherwise it passes the PARAM_EXCEPTION value to
 * onError.
 */
package ru.sollazo.commons.receivers

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class RegistersResultReceiver(
    handler: Handler,
    val registersType: Int,
    val receiverCallBackRegisters: RegistersResultReceiverCallBack?
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        receiverCallBackRegisters?.also { receiverCall ->
            if (resultCode == RESULT_OBJECT.RESULT_CODE_OK) {
                // 1 = cash registers, 0 = operation registers
                when (registersType) {
                    // Any registersType other than 1 or 0 matches no branch, so a successful reply
                    // calls no callback method.
                    1 -> {
                        // Either list is null when the Bundle has no entry under its key.
                        receiverCall.onSuccess(
                            resultData.getStringArrayList("ru.sollazo.cashierworkplace.extra.CASH_REGISTERS_VALUES")
                        )
                    }
                    0 -> {
                        receiverCall.onSuccess(
                            resultData.getStringArrayList("ru.sollazo.cashierworkplace.extra.OPERATION_REGISTERS_VALUES")
                        )
                    }
                }
            } else {
                try {
                    // A non-Exception error value fails the cast, and the resulting exception is
                    // reported.
                    receiverCall.onError(resultData.getSerializable(RESULT_OBJECT.PARAM_EXCEPTION) as Exception?)
                } catch (e: Exception) {
                    receiverCall.onError(e)
                }
            }
        }
    }

    interface RegistersResultReceiverCallBack {
        fun onSuccess(data: ArrayList<String>?)
        fun onError(exception: Exception?)
    }
}
