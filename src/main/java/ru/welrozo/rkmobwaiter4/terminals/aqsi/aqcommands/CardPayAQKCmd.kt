/*
 * Turns an order's dish items into fiscal cheque positions, builds header and footer printing
 * lists, and asks AqsiRMK to process a card-paid cheque with them. The outcome arrives through an
 * AqsiCallback. On success, the cheque's identifiers, totals and card acquiring data are copied
 * into both the aQsiOrder and the aQsiOrderInProcess, and print errors are gathered into
 * papercopyError. Every callback path sets OK and then calls Finished(true), and the order fields
 * are written only inside the callback.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context
import ru.sollazo.commons.models.CashlessType
import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.models.ChequePosition
import ru.sollazo.commons.models.ChequeProcessingParams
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
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderItem

class CardPayAQKCmd(ctx: Context) : BaseAQCommand(ctx) {

    /**
     * Positions built by call from the order items and handed to processCheque.
     */
    private val products = ArrayList<ChequePosition>()

    fun call(order: aQsiOrder, porder: aQsiOrderInProcess, textSN: ArrayList<String>?, header: ArrayList<String>?, footer: ArrayList<String>?) {
        for (item: aQsiOrderItem in order.Items) {
            // Items whose dish flag is false are left off the cheque entirely.
            if (!item.dish) continue
            // A non-empty comment is appended in brackets; for example, name Soup with comment no
            // salt prints as "Soup (no salt)".
            val name = if (item.comment.isNotEmpty())
                "${item.name} (${item.comment})"
            else
                item.name
            // Quantity is held in thousandths and price in hundredths, so quantity 1500 and price
            // 12550 become 1.5 and 125.5. Both price and priceBrutto get the same value.
            val position = ChequePosition(
                quantity = item.quantity / 1000.0,
                price = item.price / 100.0,
                priceBrutto = item.price / 100.0,
                text = name,
                tax = item.taxRate.id,
                paymentMethodType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
            products.add(position)
        }
        val headerPrintingModelsList: ArrayList<BasePrintingModel> = ArrayList<BasePrintingModel>()
        // With a null header the before-list stays empty; otherwise the header lines are followed
        // by a blank-line spacer.
        if (header != null) {
            for (ln in header) {
                headerPrintingModelsList.add(StringPrintingModel(ln, BasePrintingModel.SMALL_TEXT_SIZE))
            }
            headerPrintingModelsList.add(StringPrintingModel("\n\n", BasePrintingModel.SMALL_TEXT_SIZE))
        }
        val footerPrintingModelsList: ArrayList<BasePrintingModel> = ArrayList<BasePrintingModel>()
        // When textSN is non-null, its lines come before the footer lines. Both branches end with
        // the same five-newline spacer, so textSN null and footer [a] gives a, the spacer, then
        // FeedPaper(3).
        if (textSN != null) {
            for (ln in textSN) {
                footerPrintingModelsList.add(StringPrintingModel(ln, BasePrintingModel.SMALL_TEXT_SIZE))
            }
            if (footer != null) for (ln in footer) {
                footerPrintingModelsList.add(StringPrintingModel(ln, BasePrintingModel.SMALL_TEXT_SIZE))
            }
            footerPrintingModelsList.add(StringPrintingModel("\n\n\n\n\n", BasePrintingModel.SMALL_TEXT_SIZE))
        } else {
            if (footer != null) for (ln in footer) {
                footerPrintingModelsList.add(StringPrintingModel(ln, BasePrintingModel.SMALL_TEXT_SIZE))
            }
            footerPrintingModelsList.add(StringPrintingModel("\n\n\n\n\n", BasePrintingModel.SMALL_TEXT_SIZE))
        }
        // The paper feed is added after all footer text, whichever lists were supplied.
        footerPrintingModelsList.add(FeedPaper(3))

        val params = ChequeProcessingParams().apply {
            chequeType = ChequeType.INPUT.id
            paymentMethod = PaymentMethod.CARD.id
            clientContactForElectroReceipt = order.phoneEmail
            printingListBefore = headerPrintingModelsList
            printingListAfter = footerPrintingModelsList
        }

        AqsiRMK.processCheque(_context, products, object :
            AqsiDataResultReceiver.AqsiCallback<Cheque> {
            override fun onSuccess(result: Cheque?, errorList: java.util.ArrayList<Throwable>?) {
                // A null cheque counts as a refusal: neither order is changed and OK(false) is
                // reported.
                if (result != null) {
                    porder.checkId = result.id
                    // porder keeps the amount truncated to Int, while order.amount receives the
                    // cheque amount unconverted.
                    porder.amount = result.amount.toInt()
                    porder.A_fd = result.documentNumber.toString()
                    porder.A_fp = result.fp
                    order.checkId = result.id
                    order.fd = result.documentNumber.toString()
                    order.fp = result.fp
                    order.shift = result.shiftNumber
                    order.amount = result.amount
                    order.companyName = result.companyName
                    order.cashlessType = CashlessType.CARD
                    order.customerContact = result.content.customerContact
                    order.id = result.id
                    order.currency = 643
                    order.calculationAddress = result.content.paymentOperatorAddress
                    order.transactionID = result.content.paymentAgentOperation
                    order.cardholder = result.content.customer
                    order.terminalId = result.deviceRN
                    order.cashierId = result.cashierId
                    // The acquiring data of the receipt's card payment: the slip number, RRN etc.
                    result.content.checkClose?.payments?.firstOrNull { it.acquiringData != null }?.acquiringData?.let {
                        order.slipNumber = it.slipNumber
                        order.RRN = it.RRN
                        order.approvalCode = it.approvalCode
                        order.AID = it.AID
                        order.APN = it.APN
                        order.IIN = it.IIN
                        order.TSI = it.TSI
                        order.TVR = it.TVR
                        order.maskPan = it.maskPan
                        order.date = it.date
                        order.acquirerBankName = it.acquirerBankName
                        order.acquirerAgentName = it.acquirerAgentName
                    }

                    // Print errors do not fail the payment. Messages are joined with newlines into
                    // papercopyError, so errors A and B on an empty field give A\nB, and OK(true)
                    // is still reported. papercopyOK is set only when the error list is null or
                    // empty.
                    if (errorList != null && errorList.size > 0) {
                        for (error in errorList) {
                            if (porder.papercopyError != "") porder.papercopyError += "\n"
                            if (error.message != null) porder.papercopyError += error.message
                        }
                        _errMessage = "Ошибка при печати чека: ${porder.papercopyError}"
                    } else {
                        porder.papercopyOK = true
                    }
                    OK(true)
                    Finished(true)
                } else {
                    _errMessage = "Отказ от печати чека"
                    OK(false)
                    Finished(true)
                }
            }

            override fun onError(exception: java.lang.Exception?) {
                // A processing failure sets the error flag and message and leaves order and porder
                // untouched.
                _onError = true
                _errMessage = "Ошибка при печати чека: ${exception?.message}"
                OK(false)
                Finished(true)
            }
        }, params)
    }
}
