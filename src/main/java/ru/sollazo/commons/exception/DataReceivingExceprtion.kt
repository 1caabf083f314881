package ru.sollazo.commons.exception

/**
 * Исключение: ошибка приема данных с Android
 */
@Deprecated(message = "Опечатка в названии", replaceWith = ReplaceWith("DataReceivingException(message, code)"))
class DataReceivingExceprtion(message: String = "Ошибка приема данных android. Перезагрузите кассу", code: Int): PrinterException(message + ". Код ошибки: $code")
