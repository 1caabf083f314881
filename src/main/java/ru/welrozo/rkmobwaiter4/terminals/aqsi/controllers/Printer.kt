/*
 * Prints an acquiring card slip on an Aqsi terminal as non-fiscal data. The short entry point
 * takes the cheque parameters, uses the first payment's acquiring data and reports the outcome
 * with toasts. The full entry point lays out the slip with the PrintCompose builder and passes it
 * to a Printer instance. That instance's print sends the content to AqsiRMK and routes the result
 * callback to its stored success or failure lambda.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers

import android.content.Context
import android.widget.Toast
import com.google.gson.internal.bind.util.ISO8601Utils
import java.text.ParsePosition
import ru.sollazo.commons.models.AcquiringData
import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.models.printingModels.FeedPaper
import ru.sollazo.commons.receivers.AqsiResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK
import ru.sollazo.commons.rmk.PrintCompose

class Printer
    /**
     * Only the companion creates instances, and each one holds the callbacks for a single print
     * job.
     */
    private constructor(
        private val context: Context,
        private val onComplete: (() -> Unit),
        private val onFailure: ((Throwable) -> Unit)
    ) {
    companion object {
        @JvmStatic
        fun printSlip(context: Context, chequeParams: ParamsChequePrint?) {
            // A null params object, an empty payment list or a first payment without acquiring
            // data each show the warning toast, and nothing is printed.
            val acquiringData = chequeParams?.payments?.firstOrNull()?.acquiringData
            if (acquiringData == null) {
                Toast.makeText(context, "В начале необходимо совершить эквайринговую операцию", Toast.LENGTH_SHORT).show()
            } else {
                printSlip(context, acquiringData, {
                    Toast.makeText(context, "Слип успешно напечатан", Toast.LENGTH_SHORT).show()
                }, {
                    Toast.makeText(context, "Ошибка при печати слипа: ${it.localizedMessage ?: it.toString()}", Toast.LENGTH_SHORT).show()
                })
            }
        }

        @JvmStatic
        fun printSlip(context: Context, slip: AcquiringData, onComplete: (() -> Unit), onFailure: ((Throwable) -> Unit)) {
            // Lines print in the order they are added. An expiry date such as "1225" prints as
            // "12/25", while an empty or null date is passed through unchanged.
            Printer(context, onComplete, onFailure).print {
                center {
                    +slip.acquirerBankName
                }
                +FeedPaper(1)
                +("Терминал" to slip.transactionID)
                +slip.IIN
                +slip.maskPan
                +"Имя держателя карты:"
                +slip.cardholder
                +("Срок действия:\u00A0" to when (slip.expirationDate) {
                    "", null -> slip.expirationDate
                    else -> slip.expirationDate?.take(2) + '/' + slip.expirationDate?.substring(2)
                })
                +FeedPaper(1)

                center {
                    +slip.type
                }
                +("Номер слипа" to slip.slipNumber)

                // An unparsable or missing date is printed as null
                val formattedTime = runCatching {
                    // A null date makes the !! throw inside runCatching, so it ends up as null. A
                    // parsed date is printed in java.util.Date's default toString form.
                    ISO8601Utils.parse(slip.date!!, ParsePosition(0)).toString()
                }.getOrNull()

                +("Время транзакции" to formattedTime)

                +("RRN:" to slip.RRN)

                // Approval code and AID are skipped when blank, but TVR and TSI are skipped only
                // when null, so an empty value still prints its label.
                if (!slip.approvalCode.isNullOrBlank()) {
                    +("Код авторизации:\u00A0" to slip.approvalCode)
                }
                slip.TVR?.let {
                    +("TVR:\u00A0" to it)
                }
                slip.TSI?.let {
                    +("TSI:\u00A0" to it)
                }
                if (!slip.AID.isNullOrBlank()) {
                    +("AID:\u00A0" to slip.AID)
                }
                center {
                    +"\nОДОБРЕНО\n"
                }
                +("Сумма:" to "${slip.amount} руб.")
                // A null ignNeeded counts as false.
                if (slip.ignNeeded == true) {
                    +FeedPaper(1)
                    +"    Требуется подпись клиента !"
                    +"Подпись:"
                    +FeedPaper(2)
                } else {
                    center {
                        +"Подпись клиента не требуется"
                    }
                }
                +FeedPaper(4)
            }
        }
    }

    fun print(block: PrintCompose.() -> Unit) {
        AqsiRMK.printNonFiscalData(context, PrintCompose().apply { block(this) }.build(), object : AqsiResultReceiver.ResultReceiverCallBack {
            override fun onError(exception: Exception?) {
                // A null exception is replaced, so onFailure always receives a non-null Throwable.
                onFailure(exception ?: NullPointerException())
            }

            override fun onSuccess(data: String?) {
                onComplete()
            }
        })
    }
}
