/*
 * Looks up a fiscal cheque by its fiscal document number through AqsiRMK and copies the found
 * cheque's fields into the caller's aQsiResultDoc. doc is filled in place rather than returned.
 * The lookup is asynchronous, so doc is only populated once onSuccess runs, and the caller must
 * wait for the command to finish before reading it. Both callbacks end with OK and then
 * Finished(true). OK receives true only on success, and the error path also sets _onError and
 * _errMessage.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands

import android.content.Context

import java.util.ArrayList

import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.rmk.AqsiRMK
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiResultDoc

class FindByIdAQKCmd(ctx: Context): BaseAQCommand(ctx) {
    fun call(fd: Long, doc: aQsiResultDoc) {
        AqsiRMK.findCheckFromBaseByFd(_context, fd, object : AqsiDataResultReceiver.AqsiCallback<Cheque>{
            override fun onSuccess(result: Cheque?, errorList: ArrayList<Throwable>?) {
                // A null result skips all copying but still reaches OK(true), leaving doc with
                // whatever values it held before.
                result?.let {
                    doc.amount = it.amount
                    doc.calculationAddress = it.calculationAddress
                    doc.calculationPlace = it.calculationPlace
                    doc.callbackUrl = it.callbackUrl
                    doc.cashierId = it.cashierId
                    doc.change = it.change
                    doc.companyINN = it.companyINN
                    doc.companyName = it.companyName
                    doc.deviceRN = it.deviceRN
                    doc.deviceSN = it.deviceSN
                    doc.documentIndex = it.documentIndex.toString()
                    doc.documentNumber = it.documentNumber
                    doc.fiscalizationError = it.fiscalizationError
                    doc.fiscalizationStatus = it.fiscalizationStatus
                    doc.fnsWebsite  = it.fnsWebsite
                    doc.fp = it.fp
                    doc.fsNumber = it.fsNumber
                    doc.id = it.id
                    doc.ofdInn = it.ofdInn
                    doc.ofdName = it.ofdName
                    doc.ofdWebsite = it.ofdWebsite
                    doc.operationMode = it.operationMode
                    doc.operationNumber = it.operationNumber
                    doc.orderId = it.orderId
                    doc.processedAt = it.processedAt
                    doc.returnCheckId = it.returnCheckId
                    doc.shiftId = it.shiftId
                    doc.shiftNumber = it.shiftNumber
                    // time receives the same processedAt value that was copied into processedAt
                    // above.
                    doc.time = it.processedAt
                    // doc.type becomes 0 both when content is null and when content.type is null;
                    // otherwise content.type is converted with toInt.
                    it.content?.let {it1 -> doc.type = it1.type?.toInt() ?: 0 } ?: run { doc.type = 0 }
                }
                OK(true)
                Finished(true)
            }

            override fun onError(exception: Exception?) {
                _onError = true
                _errMessage = "Ошибка поиска документа: ${exception?.message}"
                OK(false)
                Finished(true)
            }
        })
    }
}
