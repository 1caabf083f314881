/*
 * Sends a fixed one-position test cheque of type INPUT, paid by card, through
 * AqsiRMK.processCheque. The outcome is reported only by a log line and a long Toast, and unlike
 * the other commands it never calls OK or Finished or sets _errMessage.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context
import android.util.Log
import android.widget.Toast

import ru.sollazo.commons.models.ChequePosition
import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK
import ru.sollazo.commons.rmk.enums.BargainSubject
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.PaymentMethod
import ru.sollazo.commons.rmk.enums.PaymentType
import ru.sollazo.commons.rmk.enums.TaxType

class TestCommand(ctx: Context) : BaseAQCommand(ctx){
    /**
     * This template's quantity and prices are never printed as written, because call replaces each
     * of them with 1.0.
     */
    private val products = arrayListOf<ChequePosition>(ChequePosition(
        quantity = 1.237,
        price = 6.66,
        priceBrutto = 6.66,
        text = "Тестовый т",
        tax = TaxType.TAX_20.id,
        paymentMethodType = PaymentType.FULL_PAYMENT.id,
        paymentSubjectType = BargainSubject.GOODS.id
    ))

    fun call(){
        // The local products shadows the field, and copy leaves the field's position unchanged.
        // ArrayList(products) turns the read-only list from map into the ArrayList that is passed
        // on.
        val products = products.map { it.copy(quantity = 1.0, price = 1.0, priceBrutto = 1.0) }


        AqsiRMK.processCheque(_context,
            chequePositions = ArrayList(products),
            chequePrintCallBack = object : AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint> {
                // Both callbacks log under the tag AqsiRMKSamples and show a Toast on _context, so
                // callers have no state to wait on.
                override fun onSuccess(
                    result: ParamsChequePrint?,
                    errorList: java.util.ArrayList<Throwable>?
                ) {
                    Log.d("AqsiRMKSamples", "onSuccess: $result")
                    Toast.makeText(_context, "Чек напечатан успешно", Toast.LENGTH_LONG).show()
                }

                override fun onError(exception: java.lang.Exception?) {
                    Log.d("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(
                        _context,
                        "Ошибка при печати чека: ${exception?.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }

            },
            chequeType = ChequeType.INPUT.id,
            paymentMethod = PaymentMethod.CARD.id
        )
    }

}
