package ru.sollazo.commons.exception

/**
 * Исключение: ошибка передачи данных на Android
 */
class DataSendingException(message: String = "Ошибка передачи данных. Перезагрузите кассу", code: Int): PrinterException(message + ". Код ошибки: $code")
