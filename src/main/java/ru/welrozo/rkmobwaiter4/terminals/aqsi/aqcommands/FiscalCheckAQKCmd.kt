/*
 * Builds a fiscal sale cheque from an order's dish items, adds optional header, serial-number and
 * footer text, and submits it to AqsiRMK.processCheque as a cash payment. Which of two submissions
 * is used depends on whether the cash received exceeds the order sum. Both share the same callback
 * logic, which writes the cheque identifiers back into the aQsiOrder and the aQsiOrderInProcess
 * and collects printing errors on the latter. Completion is signalled asynchronously through OK
 * and Finished(true).
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context

import java.util.ArrayList

import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.models.ChequePosition
import ru.sollazo.commons.models.ChequeProcessingParams
import ru.sollazo.commons.models.Payment
import ru.sollazo.commons.models.printingModels.BasePrintingModel
import ru.sollazo.commons.models.printingModels.FeedPaper
import ru.sollazo.commons.models.printingModels.StringPrintingModel
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK
import ru.sollazo.commons.rmk.enums.BargainSubject
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.PaymentMethod
import ru.sollazo.commons.rmk.enums.PaymentType
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrder
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcess

class FiscalCheckAQKCmd(ctx: Context): BaseAQCommand(ctx) {
    /**
     * Filled by call with one ChequePosition per dish item and passed to whichever processCheque
     * call is made.
     */
    private val products = arrayListOf<ChequePosition>()
    private val payments: ArrayList<Payment> = arrayListOf(Payment(PaymentMethod.CASH.id, 8.24))

    fun call(order: aQsiOrder, porder: aQsiOrderInProcess, textSN: ArrayList<String>?, header: ArrayList<String>?, footer: ArrayList<String>?) {

        order.Items.forEach {

            // Only items flagged as dish become cheque positions; every other item is skipped.
            if (it.dish) {
                // Build product with name + comment (if comment not empty).
                val name = (if (it.comment.isNotEmpty()) it.name + " (" + it.comment + ")" else it.name)

                // Quantity is held in thousandths and price in hundredths, so quantity 1500 and
                // price 12550 give 1.5 units at 125.5. The same price value fills two price
                // arguments, and each position is a full payment for goods at the item's own tax
                // rate.
                products.add(ChequePosition(it.quantity / 1000.0,
                        it.price / 100.0,
                        it.price / 100.0,
                        name,
                        it.taxRate.id,
                    PaymentType.FULL_PAYMENT.id, BargainSubject.GOODS.id))
            }
        }

        // Text printed before the cheque is each header line in small text followed by a blank
        // spacer. It is empty when header is null.
        val printingList = ArrayList<BasePrintingModel>()
        if (header != null) {
            header.forEach {
                printingList.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
            }
            printingList.add(StringPrintingModel("\n\n", BasePrintingModel.SMALL_TEXT_SIZE))
        }

        val printingListAfter = ArrayList<BasePrintingModel>()
        // Text printed after the cheque lists the serial-number lines first (when present), then
        // the footer lines, then a five-newline spacer. Apart from the textSN lines, both branches
        // build the same list.
        if (textSN != null) {
            textSN.forEach {
                printingListAfter.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
            }
            footer?.forEach {
                printingListAfter.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
            }
            printingListAfter.add(StringPrintingModel("\n\n\n\n\n", BasePrintingModel.SMALL_TEXT_SIZE))
        } else {
            footer?.forEach {
                printingListAfter.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
            }
            printingListAfter.add(StringPrintingModel("\n\n\n\n\n", BasePrintingModel.SMALL_TEXT_SIZE))
        }

        // FeedPaper(3) is appended last, after all text, in every case.
        printingListAfter.add(FeedPaper(3))
        val pcs = order.getPayCashSum()
        val os = order.getOrderSum()
        // Amounts are in hundredths. When the cash received does not exceed the order sum, the
        // cheque goes out with withoutChange set and no explicit payments list; otherwise the else
        // branch passes the surplus in an explicit payment.
        if (pcs <= os) {
            val params = ChequeProcessingParams().apply {
                chequeType = ChequeType.INPUT.id
                paymentMethod = PaymentMethod.CASH.id
                clientContactForElectroReceipt = order.getPhoneEmail()
                printingListBefore = printingList
                this.printingListAfter = printingListAfter
                withoutChange = true
            }
            AqsiRMK.processCheque(
                _context, products,
                object : AqsiDataResultReceiver.AqsiCallback<Cheque> {
                    override fun onSuccess(
                        result: Cheque?,
                        errorList: ArrayList<Throwable>?
                    ) {
                        // For a non-null result, the id, amount, document number (as text) and fp
                        // go into both order objects. porder.amount is truncated to Int, while
                        // order.amount keeps the cheque's value, and only order receives the shift
                        // number.
                        result?.let {
                            porder.checkId = it.id
                            porder.amount = it.amount.toInt()
                            porder.A_fd = it.documentNumber.toString(); porder.A_fp =
                            it.fp;
                            order.checkId = it.id
                            order.fd = it.documentNumber.toString()
                            order.fp = it.fp
                            order.shift = it.shiftNumber
                            order.amount = it.amount
                        }
                        // These errors arrive alongside a produced cheque. Each message is
                        // appended to porder.papercopyError on its own line, with a newline added
                        // first whenever the field is already non-empty. papercopyOK stays
                        // unchanged, and OK still receives true.
                        if (errorList != null && errorList.isNotEmpty()) {
                            errorList.forEach {
                                if (porder.papercopyError != "") porder.papercopyError += "\n"
                                it.message?.let { porder.papercopyError += it }
                            }
                            _errMessage =
                                "Ошибка при печати чека: ${porder.papercopyError}"
                        } else {
                            porder.papercopyOK = true
                        }
                        OK(true)
                        Finished(true)
                    }

                    // onError means no cheque result arrived, so neither order object is updated
                    // and OK receives false.
                    override fun onError(exception: Exception?) {
                        _onError = true
                        _errMessage = "Ошибка при печати чека: ${exception?.message}"
                        OK(false)
                        Finished(true)
                    }
                }, params
            )
        } else {
            val pays: ArrayList<Payment> = arrayListOf()
            // For example, os 15000 and pcs 20000 give a cash payment of 150.0 with 50.0, the
            // surplus, as the third argument.
            pays.add(Payment(PaymentMethod.CASH.id, os/100.0, (pcs-os)/100.0))

            val params = ChequeProcessingParams().apply {
                chequeType = ChequeType.INPUT.id
                paymentMethod = PaymentMethod.CASH.id
                clientContactForElectroReceipt = order.getPhoneEmail()
                printingListBefore = printingList
                this.printingListAfter = printingListAfter
                payments = pays
            }
            // Calls function to process cheque.
            AqsiRMK.processCheque(
                _context, products,
                object : AqsiDataResultReceiver.AqsiCallback<Cheque> {
                    override fun onSuccess(
                        result: Cheque?,
                        errorList: ArrayList<Throwable>?
                    ) {
                        // This callback is identical to the first branch's, so a change to one
                        // normally needs the same change in the other.
                        result?.let {
                            porder.checkId = it.id
                            porder.amount = it.amount.toInt()
                            porder.A_fd = it.documentNumber.toString(); porder.A_fp =
                            it.fp;
                            order.checkId = it.id
                            order.fd = it.documentNumber.toString()
                            order.fp = it.fp
                            order.shift = it.shiftNumber
                            order.amount = it.amount
                        }
                        if (errorList != null && errorList.isNotEmpty()) {
                            errorList.forEach {
                                if (porder.papercopyError != "") porder.papercopyError += "\n"
                                it.message?.let { porder.papercopyError += it }
                            }
                            _errMessage =
                                "Ошибка при печати чека: ${porder.papercopyError}"
                        } else {
                            porder.papercopyOK = true
                        }
                        OK(true)
                        Finished(true)
                    }

                    override fun onError(exception: Exception?) {
                        _onError = true
                        _errMessage = "Ошибка при печати чека: ${exception?.message}"
                        OK(false)
                        Finished(true)
                    }
                }, params
            )
        }
    }
}
