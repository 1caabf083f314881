/*
 * Delivers a string result to ResultReceiverCallBack: RESULT_CODE_OK passes the PARAM_RESULT
 * string to onSuccess, and other codes pass the PARAM_EXCEPTION value to onError. The Bundle may
 * be null here, in which case both values arrive as null.
 */
package ru.sollazo.commons.receivers

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class AqsiResultReceiver(handler: Handler, val receiverCallBack: ResultReceiverCallBack?) :
    ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        receiverCallBack?.also { receiverCall ->
            if (resultCode == RESULT_OBJECT.RESULT_CODE_OK) {
                receiverCall.onSuccess(resultData?.getString(RESULT_OBJECT.PARAM_RESULT))
            } else {
                try {
                    val exception = resultData?.getSerializable(RESULT_OBJECT.PARAM_EXCEPTION) as Exception?
                    when (receiverCall) {
                        is ResultReceiverDetailCallback -> {
                            // Detail callbacks also get any result string sent with an error; with
                            // no string they get the one-argument onError, as plain callbacks do.
                            val result = resultData?.getString(RESULT_OBJECT.PARAM_RESULT)
                            if (result == null) {
                                receiverCall.onError(exception)
                            } else {
                                receiverCall.onError(exception, result)
                            }
                        }
                        else -> receiverCall.onError(exception)
                    }
                } catch (e: Exception) {
                    // Catches a failed Exception cast, and also anything an onError call itself
                    // throws, and reports it through the one-argument onError.
                    receiverCall.onError(e)
                }
            }
        }
    }

    interface ResultReceiverCallBack {
        fun onSuccess(data: String?)
        fun onError(exception: Exception?)
    }

    interface ResultReceiverDetailCallback : ResultReceiverCallBack {
        fun onError(exception: Exception?, data: String?)
    }
}
