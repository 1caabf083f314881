package ru.sollazo.commons.exception

/**
 * Исключение: ошибка передачи данных на Android
 */
@Deprecated(message = "Опечатка в названии", replaceWith = ReplaceWith("DataSendingException(message, code)"))
class DataSendingExceprtion(message: String = "Ошибка передачи данных. Перезагрузите кассу", code: Int): PrinterException(message + ". Код ошибки: $code")
