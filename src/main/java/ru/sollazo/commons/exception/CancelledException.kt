package ru.sollazo.commons.exception

/**
 * Исключение отмены операции пользователем.
 * @param message по умолчанию "Операция отменена"
 */
class CancelledException(message: String? = "Операция отменена") : AqsiException(message)
