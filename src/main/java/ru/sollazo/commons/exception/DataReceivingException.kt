package ru.sollazo.commons.exception

/**
 * Исключение: ошибка приема данных с Android
 */
class DataReceivingException(message: String = "Ошибка приема данных android. Перезагрузите кассу", code: Int): PrinterException(message + ". Код ошибки: $code")
