/*
 * Deprecated receiver for cheque printing replies: RESULT_CODE_OK yields the PARAM_RESULT value as
 * ParamsChequePrint to onSuccess, other codes yield the PARAM_EXCEPTION value to onError, and a
 * null callback ignores the reply.
 */
package ru.sollazo.commons.receivers

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import java.io.Serializable
import ru.sollazo.commons.models.ParamsChequePrint

@Deprecated(message = "Заменен AqsiDataResultReceiver. Нельзя удалять для поддержки старых версий библиотеки", replaceWith = ReplaceWith("AqsiDataResultReceiver"))
class ChequePrintResultReceiver(
    handler: Handler,
    val receiverCallBack: ChequePrintCallBack?) :
    ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        receiverCallBack?.also { receiverCall ->
            if (resultCode == RESULT_OBJECT.RESULT_CODE_OK) {
                val result: Serializable? = resultData.getSerializable(RESULT_OBJECT.PARAM_RESULT)
                // A missing result is reported as onSuccess(null) without a cast, while a present
                // one must be a ParamsChequePrint.
                if (result != null) {
                    receiverCall.onSuccess(result as ParamsChequePrint)
                } else {
                    receiverCall.onSuccess(null)
                }
            } else {
                try {
                    // A value that is not an Exception fails the cast, and that ClassCastException
                    // is reported instead.
                    receiverCall.onError(resultData.getSerializable(RESULT_OBJECT.PARAM_EXCEPTION) as Exception?)
                } catch (e: Exception) {
                    receiverCall.onError(e)
                }
            }
        }
    }

    interface ChequePrintCallBack {
        fun onSuccess(paramsChequePrint: ParamsChequePrint?)
        fun onError(exception: Exception?)
    }
}
