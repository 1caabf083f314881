package ru.sollazo.commons.models

import java.io.Serializable
import java.util.ArrayList

/**
 * Параметры документа закрытия чека
 *
 * @param taxationSystem СНО квитанции
 *
 * @param payments Массив параметров оплаты
 */
data class ChequeClose (
    var taxationSystem: Int?,
    var payments        : ArrayList<Payment>?
): Serializable {
}
