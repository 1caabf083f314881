/*
 * Exception for an unidentified printer fault that appends its numeric error code to the message.
 */
package ru.sollazo.commons.exception

class UnknownPrinterException(message: String = "Неизвестная ошибка принтера. Перезагрузите кассу", code: Int) : PrinterException("$message. Код ошибки: $code")
