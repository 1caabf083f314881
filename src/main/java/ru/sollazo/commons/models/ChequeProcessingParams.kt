package ru.sollazo.commons.models

import java.util.ArrayList

import ru.sollazo.commons.models.printingModels.BasePrintingModel
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.TaxSystem

/**
 * Mutable holder of cheque options. Every field except chequeType starts as null, meaning "not
 * set". chequeType defaults to the id of ChequeType.INPUT, so an untouched instance describes that
 * cheque type. Unlike the two models below, it does not implement Serializable.
 */
class ChequeProcessingParams {
    /**
     * Необходимость пробить чек без сдачи (при оплате наличными)
     */
    var withoutChange: Boolean? = null

    /**
     * Тип чека
     *
     * @see [ChequeType]
     */
    var chequeType = ChequeType.INPUT.id

    /**
     * Список платежей по чеку
     *
     * @see [Payment]
     */
    var payments: ArrayList<Payment>? = null

    /**
     * Номер системы налогооблажения для проверки чека.
     *
     * @see [TaxSystem]
     */
    var taxSystem: TaxSystem? = null

    /**
     * Печатные модели, которые необходимо напечатать ДО чека.
     *
     * @see [BasePrintingModel]
     */
    var printingListBefore: ArrayList<BasePrintingModel>? = null

    /**
     * Печатные модели, которые необходимо напечатать ПОСЛЕ чека.
     *
     * @see [BasePrintingModel]
     */
    var printingListAfter: ArrayList<BasePrintingModel>? = null

    /**
     * ИНН клиента для проверки чека.
     */
    var clientInn: String? = null

    /**
     * Имя клиента для проверки чека.
     */
    var clientName: String? = null

    /**
     * Адрес места расчтов
     */
    var settlementAddress: String? = null

    /**
     * Место расчтов
     */
    var settlementPlace: String? = null

    /**
     * Способ рсчета.
     */
    var paymentMethod: Int? = null

    /**
     * Дополнительный контакт электронного чека.
     */
    var clientContactForElectroReceipt: String? = null

    /**
     * Дополнительный реквизит клиента для проверки чека.
     */
    var additionalUserAttribute: AdditionalUserAttribute? = null
    /**
     * Plain string kept separate from the typed additionalUserAttribute above. It is null until
     * assigned.
     */
    var additionalAttribute: String? = null
}
