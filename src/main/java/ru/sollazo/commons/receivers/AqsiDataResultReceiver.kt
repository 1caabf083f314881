/*
 * Maps a reply delivered through the given Handler to AqsiCallback: RESULT_CODE_OK sends the
 * PARAM_RESULT object and an optional ERRORS_LIST to onSuccess, and any other code sends the
 * stored PARAM_EXCEPTION to onError. With a null callback the reply is dropped.
 */
package ru.sollazo.commons.receivers

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import java.io.Serializable

class AqsiDataResultReceiver<T : Serializable?>(
    handler: Handler,
    val receiverCallBack: AqsiCallback<T>?
) : ResultReceiver(
    handler
) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        receiverCallBack?.also { receiverCall ->
            @Suppress("UNCHECKED_CAST")
            val shiftResult = resultData.getSerializable(RESULT_OBJECT.PARAM_RESULT) as? T
            if (resultCode == RESULT_OBJECT.RESULT_CODE_OK) {
                // Any failure reading the list leaves it null, and success is still reported.
                var errorsList: ArrayList<Throwable>? = null
                try {
                    @Suppress("UNCHECKED_CAST")
                    errorsList = resultData.getSerializable(RESULT_OBJECT.ERRORS_LIST) as ArrayList<Throwable>
                } catch (e: Throwable) {
                }
                receiverCall.onSuccess(shiftResult, errorsList)
            } else {
                try {
                    // A stored value that is not an Exception fails the cast, and that failure
                    // goes to onError instead.
                    receiverCall.onError(resultData.getSerializable(RESULT_OBJECT.PARAM_EXCEPTION) as Exception?)
                } catch (e: Exception) {
                    receiverCall.onError(e)
                }
            }
        }
    }

    interface AqsiCallback<T : Serializable?> {
        fun onError(exception: Exception?)
        fun onSuccess(result: T?, errorList: ArrayList<Throwable>? = null)
    }
}
