/*
 * Refunds a card payment on the acquiring terminal and then prints a refund cheque without any UI.
 * When called with an id, the cheque is looked up with findCheque and passed to
 * acquiringRefundWithoutUI, which uses the amount and RRN of the cheque's first payment to start
 * the REFUND transaction. When the terminal succeeds, operationWithoutUI prints a REFUND cheque
 * with the original positions and a card payment built from the terminal's result. Every
 * asynchronous error reaches the caller's failure callback, and a null exception is replaced by a
 * NullPointerException.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context
import java.math.BigDecimal
import ru.sollazo.commons.models.AcquiringData
import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.models.ChequePosition
import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.models.Payment
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.rmk.AqsiAcquiring
import ru.sollazo.commons.rmk.AqsiRMK
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.PaymentMethod
import ru.sollazo.commons.rmk.enums.Transaction

internal class RefundAQHelper {
    fun acquiringRefundWithoutUI(context: Context, cheque: Cheque, success: (cheque: ParamsChequePrint?) -> Unit, failure: (error: Throwable) -> Unit) {
        // Only the first payment is refunded. A missing checkClose or an empty payment list throws
        // here, at call time, instead of going to failure.
        val payment: Payment = cheque.content.checkClose?.payments!![0]
        // The amount goes in kopecks and the RRN is parsed to Long. A missing or non-numeric RRN
        // throws before the terminal is contacted.
        AqsiAcquiring.startAcquiringOperation(context, payment.amount.toLongPrice(), Transaction.REFUND.value, payment.acquiringData!!.RRN!!.toLong(), resultReceiverCallback = object : AqsiDataResultReceiver.AqsiCallback<AcquiringData> {
            override fun onSuccess(result: AcquiringData?, errorList: ArrayList<Throwable>?) {
                // The refund cheque uses the amount reported by the terminal, not the original
                // amount. It also carries the terminal's AcquiringData.
                val payment = Payment(PaymentMethod.CARD.id, result!!.amount!!, acquiringData = result)
                operationWithoutUI(context, ChequeType.REFUND, payment, cheque.content.positions!!, success, failure)
            }

            override fun onError(exception: java.lang.Exception?) {
                // failure always receives a non-null Throwable, even when the receiver reports a
                // null exception.
                failure(exception ?: NullPointerException())
            }
        })
    }

    /**
     * Runs the same refund starting from a stored cheque id. A lookup error, or a null cheque,
     * goes to failure.
     */
    fun acquiringRefundWithoutUI(context: Context, id: String, success: (cheque: ParamsChequePrint?) -> Unit, failure: (error: Throwable) -> Unit) {
        findCheque(context, id, { cheque ->
            acquiringRefundWithoutUI(context, cheque!!, success, failure)
        }, failure)
    }

    /**
     * Searches the local cheque base by id and reports the result through the two callbacks.
     */
    fun findCheque(context: Context, id: String, success: (cheque: Cheque?) -> Unit, failure: (error: Throwable) -> Unit) {
        AqsiRMK.findCheckFromBaseById(context, id, object : AqsiDataResultReceiver.AqsiCallback<Cheque> {
            override fun onSuccess(result: Cheque?, errorList: ArrayList<Throwable>?) {
                // A null cheque is passed to failure rather than to success.
                if (result == null) failure(NullPointerException()) else success(result)
            }

            override fun onError(exception: java.lang.Exception?) {
                failure(exception ?: NullPointerException())
            }
        })
    }

    /**
     * Prints a cheque of the given type for the positions, with the single payment wrapped in a
     * list. success may receive null if the receiver returns no result.
     */
    fun operationWithoutUI(context: Context, type: ChequeType, payment: Payment, positions: ArrayList<ChequePosition>, success: (cheque: ParamsChequePrint?) -> Unit, failure: (error: Throwable) -> Unit) {
        AqsiRMK.processChequeNoUi(context, positions, object : AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint> {
            override fun onSuccess(result: ParamsChequePrint?, errorList: ArrayList<Throwable>?) {
               success(result)
            }

            override fun onError(exception: java.lang.Exception?) {
                failure(exception ?: NullPointerException())
            }
        }, chequeType = type.id, payments = arrayListOf(payment))
    }

}

// Converts an amount in roubles to kopecks
internal fun Double.toLongPrice(): Long {
    // BigDecimal.valueOf goes through the Double's decimal string, so 12.34 gives exactly 1234
    // rather than a binary rounding error. toLong drops any fraction, so 12.345 gives 1234.
    return BigDecimal.valueOf(this).multiply(BigDecimal(100)).toLong()
}
