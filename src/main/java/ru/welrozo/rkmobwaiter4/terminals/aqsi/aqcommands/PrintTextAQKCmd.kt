/*
 * Prints a list of text lines as a non-fiscal document, one small-text StringPrintingModel per
 * line in the given order. The outcome is reported only through OK and Finished(true), with OK
 * false and _errMessage set on error.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context

import java.util.ArrayList

import ru.sollazo.commons.models.printingModels.BasePrintingModel
import ru.sollazo.commons.models.printingModels.StringPrintingModel
import ru.sollazo.commons.receivers.AqsiResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK

class PrintTextAQKCmd(ctx: Context): BaseAQCommand(ctx) {
    fun call(text: ArrayList<String>) {
        val printingList = ArrayList<BasePrintingModel>()
        // An empty list still produces a print request, just with no models in it.
        text.forEach {
            printingList.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
        }

        AqsiRMK.printNonFiscalData(_context, printingList, object : AqsiResultReceiver.ResultReceiverCallBack {
            override fun onSuccess(data: String?) {
                OK(true)
                Finished(true)
            }

            override fun onError(exception: Exception?) {
                _onError = true
                _errMessage = "Ошибка при печати текста: ${exception?.message}"
                OK(false)
                Finished(true)
            }
        })
    }
}
