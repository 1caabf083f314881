/*
 * Holds the details of one cashless card or QR payment operation as a single record that Gson can
 * read and write and that Java serialization can store. Gson annotations let the JSON keys
 * "signNeeded", "rrn" and "price" fill ignNeeded, RRN and amount.
 */
package ru.sollazo.commons.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import ru.sollazo.commons.models.spasibo.SpasiboData

/**
 * Most card-slip string fields default to an empty string rather than null, while the bank, agent,
 * cashless type, text, QR, merchant, currency and spasibo fields start as null; the var fields can
 * be filled in after construction.
 */
data class AcquiringData(
    var acquirerBankName: String? = null,
    var acquirerAgentName: String? = null,
    /**
     * Тип безналичной операции
     * */
    var cashlessType: Int? = null,
    val transactionID: String? = "",
    val slipNumber: String? = "",
    val approvalCode: String? = "",
    val terminalId: String? = "",
    val maskPan: String? = "",
    //идентификатор приложения (application identifier)
    val AID: String? = "",
    //результаты проверки терминалом (terminal verification results)
    val TVR: String? = "",
    //название приложения
    val APN: String? = "",
    //идентификационный номер эмитента (issuer identification number)
    val IIN: String? = "",
    //криптограмма EMV транзакции (application cryptogram)
    val ARQC: String? = "",
    //Требуется подпись пользователя

    @SerializedName("signNeeded") val ignNeeded: Boolean? = false,
    val expirationDate: String? = "",
    val date: String? = "",
    @SerializedName(value = "RRN", alternate = ["rrn"])
    val RRN: String? = "",
    var text: String? = null,
    val cardholder: String? = "",
    val TSI: String? = "",

    var id: String? = "",

    var type: String? = "",

    var cashierId: String? = "",

    /**
     * Наименование организации
     */
    var companyName: String? = "",

    /**
     * e-mail или телефон покупателя
     */
    var customerContact: String? = "",

    /**
     * Адрес места расчета
     */
    var calculationAddress: String? = "",

    val respCode: String? = "",
    val errorCode: String? = "",
    val errorMessage: String? = "",
    @SerializedName(value = "amount", alternate = ["price"])
    var amount: Double? = 0.0,
    var qrPayTransaction: QrPayTransaction? = null,
    var merchantId: String? = null,
    var currency: Int? = null,

    var spasibo: SpasiboData? = null,
) : Serializable {


    companion object {

        const val SCHEMA_VERSION = "1.6"

        /**
         * A fixed serialVersionUID keeps instances serialized earlier readable after compatible
         * class changes; changing this value makes Java deserialization of older streams fail with
         * InvalidClassException.
         */
        private const val serialVersionUID = 9169981809183535425L
    }
}
