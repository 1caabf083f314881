/*
 * Runs a refund as a terminal command: it finds a stored cheque by a fiscal number and prints a
 * REFUND cheque for its positions. If the cheque's first payment has acquiring data, the terminal
 * refund by RRN runs first, and the cheque is printed only after it succeeds. Without acquiring
 * data, the cheque is printed directly. Results are reported through the base command's state:
 * _errMessage holds the text, OK tells whether the refund counts as done, and every path ends with
 * Finished(true). Print errors listed by the receiver still give OK(true), with their messages
 * collected into _errMessage.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context
import ru.sollazo.commons.models.AcquiringData
import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.models.Payment
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.rmk.AqsiAcquiring
import ru.sollazo.commons.rmk.AqsiRMK
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.Transaction

class RefundAQKCmd(ctx: Context) : BaseAQCommand(ctx) {

    /**
     * nFiscalID is the number passed to findCheckFromBaseByFd to locate the original cheque.
     */
    fun call(nFiscalID: Long) {
        // Any exception that reaches this block ends the command as failed, using the message set
        // in the catch.
        try {
            AqsiRMK.findCheckFromBaseByFd(_context, nFiscalID, object : AqsiDataResultReceiver.AqsiCallback<Cheque> {
                override fun onSuccess(result: Cheque?, errorList: ArrayList<Throwable>?) {
                    // A lookup that succeeds but returns no cheque fails the command with a
                    // not-found message.
                    if (result == null) {
                        _errMessage = "Чек не найден"
                        OK(false)
                        Finished(true)
                        return
                    }

                    // Only the first payment is refunded and reused as the refund cheque's
                    // payment.
                    val payment: Payment = result.content.checkClose?.payments!![0]
                    // The nested callbacks each declare their own result parameter, which shadows
                    // this one. This alias keeps the found cheque reachable inside them.
                    val cheque = result
                    var rrn: Long? = null
                    // A null rrn chooses the print-only branch. Acquiring data without an RRN
                    // throws here instead.
                    if (payment.acquiringData != null) {
                        rrn = payment.acquiringData!!.RRN!!.toLong()
                    }
                    if (rrn != null) {
                        // The amount is sent in kopecks, so 150.5 becomes 15050.
                        AqsiAcquiring.startAcquiringOperation(_context, payment.amount.toLongPrice(), Transaction.REFUND.value, rrn, resultReceiverCallback = object : AqsiDataResultReceiver.AqsiCallback<AcquiringData> {
                            override fun onSuccess(result: AcquiringData?, errorList: java.util.ArrayList<Throwable>?) {
                                // The printed cheque uses the original payment, not the
                                // AcquiringData returned by the terminal.
                                AqsiRMK.processChequeInBackground(_context,
                                        cheque.content.positions!!,
                                        object : AqsiDataResultReceiver.AqsiCallback<Cheque> {
                                            override fun onSuccess(result: Cheque?, errorList: java.util.ArrayList<Throwable>?) {
                                                // The messages are joined with newlines, and errors
                                                // without a message add nothing. For example, errors
                                                // "A" and "B" give "A\nB". The refund still ends
                                                // with OK(true).
                                                if (errorList != null && errorList.size > 0) {
                                                    var errText = ""
                                                    for (e in errorList) {
                                                        if (errText != "") errText += "\n"
                                                        if (e.message != null) errText += e.message
                                                    }
                                                    _errMessage = "Ошибка при печати чека: $errText"
                                                }
                                                OK(true)
                                                Finished(true)
                                            }

                                            override fun onError(exception: java.lang.Exception?) {
                                                // _onError is set only when printing fails. Lookup
                                                // and terminal failures leave it untouched.
                                                _onError = true
                                                _errMessage = "Ошибка поиска документа: ${exception?.message}"
                                                OK(false)
                                                Finished(true)
                                            }
                                        },
                                        chequeType = ChequeType.REFUND.id,
                                        payments = arrayListOf(payment))
                            }

                            override fun onError(exception: java.lang.Exception?) {
                                // A failed terminal refund stops the command before anything is
                                // printed.
                                _errMessage = "Ошибка поиска документа: ${exception?.message}"
                                OK(false)
                                Finished(true)
                            }
                        })
                    } else {
                        // With no RRN, no terminal operation runs, and the refund cheque is
                        // printed straight from the stored positions and payment.
                        AqsiRMK.processChequeInBackground(_context,
                                result.content.positions!!,
                                object : AqsiDataResultReceiver.AqsiCallback<Cheque> {
                                    override fun onSuccess(result: Cheque?, errorList: java.util.ArrayList<Throwable>?) {
                                        // Same handling as the terminal branch: print errors are
                                        // reported in _errMessage but do not fail the command.
                                        if (errorList != null && errorList.size > 0) {
                                            var errText = ""
                                            for (e in errorList) {
                                                if (errText != "") errText += "\n"
                                                if (e.message != null) errText += e.message
                                            }
                                            _errMessage = "Ошибка при печати чека: $errText"
                                        }
                                        OK(true)
                                        Finished(true)
                                    }

                                    override fun onError(exception: java.lang.Exception?) {
                                        _onError = true
                                        _errMessage = "Ошибка поиска документа: ${exception?.message}"
                                        OK(false)
                                        Finished(true)
                                    }
                                },
                                chequeType = ChequeType.REFUND.id,
                                payments = arrayListOf(payment))
                    }
                }

                // A failed lookup ends the command without printing.
                override fun onError(exception: java.lang.Exception?) {
                    _errMessage = "Ошибка поиска документа: ${exception?.message}"
                    OK(false)
                    Finished(true)
                }
            })
        } catch (e: Exception) {
            // The exception message is appended to the text that reports a failed refund command.
            _errMessage = "Ошибка команды возврата: ${e.message}"
            OK(false)
            Finished(true)
        }
    }
}
