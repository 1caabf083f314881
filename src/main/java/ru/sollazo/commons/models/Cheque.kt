package ru.sollazo.commons.models

import java.io.Serializable
import java.util.Date

/**
 * Java serialization requires the nested ChequeContent, ClientInfo and LoyaltyContent to be
 * Serializable when set. All fields are mutable and feed equals/hashCode, so changing one moves
 * the cheque's hash.
 */
data class Cheque(
    var content: ChequeContent,
    var amount: Double,
    // Фискальный признак (ФП)
    var fp: String,
    // Номер фискального документа в фиксальном накопителе
    var documentNumber: Int,
    // Номер Фискального накопителя
    var fsNumber: String,
    // Фискальный номер смены
    var shiftNumber: String?,
    // Номер фискального документа в смене
    var documentIndex: Int,
    // Номер операции
    var operationNumber: Int,
    // Время обработки операции (DateTime)
    var processedAt: Date,
    // Время записи в ФН (DateTime)
    var fiscalizedAt: Date,
    // Идентификатор кассира
    var cashierId: String,
    var id: String = "",
    // Место расчёта - Адрес, по которому находится точка продаж
    var calculationAddress: String? = null,
    // Место расчёта - Место осуществления создания чека
    var calculationPlace: String? = null,
    // Наименование продавца
    var companyName: String? = null,
    // Серийный номер кассового аппарата. Пример данных: 1234567890.
    var deviceSN: String? = null,
    // Регистрационный номер ККТ в ФНС
    var deviceRN: String? = null,
    // Наименование ОФД. Пример данных: АО «ПФ «СКБ Контур».
    var ofdName: String? = null,
    // WEB-адрес ОФД. Пример данных: www.kontur-ofd.ru.
    var ofdWebsite: String? = null,
    // Код ИНН выбранного оператора фискальных данных. Пример данных: 7714211201
    var ofdInn: String? = null,
    // WEB-адрес ФНС. Пример данных: www.nalog.ru
    var fnsWebsite: String? = null,
    // Сдача
    var change: Double? = 0.0,
    // Идентификатор компании, к которой применяется операция.
    var companyINN: String? = null,
    // URL обратного вызова
    var callbackUrl: String? = null,
    // Заказ
    var orderId: String? = null,
    var clientInfo: ClientInfo? = null,
    var loyaltyContent: LoyaltyContent?= null,
    // Для операции "Возврат" ссылается на id чека прихода
    var returnCheckId: String? = null,
    // Id смены
    var shiftId: String? = null,
    // Режим работы кассы
    var operationMode: Int? = null,
    var fiscalizationStatus: Int? = null,
    var fiscalizationError: String? = null,
    var isNonFiscal: Boolean? = null
): Serializable {
    /**
     * A cheque counts as fiscalized when it has a non-blank fiscal sign and a non-zero document
     * number, or when it is flagged non-fiscal. A null isNonFiscal counts as false, so fp "" with
     * documentNumber 5 gives false.
     */
    fun isFiscalized() = (fp.isNotBlank() && documentNumber != 0) || (isNonFiscal == true)

    companion object {
        // As a const, this value is inlined into callers at compile time.
        const val SCHEMA_VERSION = "3.4"
    }
}
