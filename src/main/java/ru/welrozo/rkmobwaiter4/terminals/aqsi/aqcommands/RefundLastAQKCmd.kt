/*
 * Issues a refund cheque through AqsiRMK.processChequeNoUi for an aQsiOrder. Its dish items become
 * cheque positions, and a single cash payment carries the order amount. The callback reports the
 * result through OK and Finished from BaseAQCommand, and on failure the error text is left in
 * _errMessage.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context

import ru.sollazo.commons.models.ChequePosition
import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.models.Payment
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK
import ru.sollazo.commons.rmk.enums.BargainSubject
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.PaymentMethod
import ru.sollazo.commons.rmk.enums.PaymentType
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrder

class RefundLastAQKCmd(ctx: Context) : BaseAQCommand(ctx) {
    /**
     * Both lists are instance fields that call appends to and never clears, so a second call on
     * the same instance also sends the entries from the first.
     */
    private val products = arrayListOf<ChequePosition>()
    private val payments = arrayListOf<Payment>()

    fun call(order: aQsiOrder) {
        payments.add(
            Payment(
                PaymentMethod.CASH.id,
                order.amount.toDouble()
            )
        )

        // Only items with dish set are added. Quantity is divided by 1000 and price by 100, so a
        // quantity of 1500 and a price of 25000 give 1.5 and 250.0, and price and priceBrutto get
        // the same value.
        order.Items.forEach { item ->
            if (item.dish){
                products.add(ChequePosition(
                    quantity = (item.quantity.toDouble() / 1000),
                    price = (item.price.toDouble() / 100),
                    priceBrutto = (item.price.toDouble() / 100),
                    text = item.name,
                    tax = item.taxRate.id,
                    paymentMethodType = PaymentType.FULL_PAYMENT.id,
                    paymentSubjectType = BargainSubject.GOODS.id
                ))
            }
        }

        // The cheque type is REFUND, and Finished(true) follows both outcomes, so only OK tells
        // success from failure.
        AqsiRMK.processChequeNoUi(_context, products,
            aqsiDataResultReceiverCallback = object : AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint> {
                override fun onSuccess(result: ParamsChequePrint?, errorList: ArrayList<Throwable>?) {
                    OK(true)
                    Finished(true)
                }

                override fun onError(exception: Exception?) {
                    _errMessage = "Ошибка при печати чека: ${exception?.message}"
                    OK(false)
                    Finished(true)
                }

            }, ChequeType.REFUND.id, payments)

    }
}
