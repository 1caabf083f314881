package ru.sollazo.commons.exception

/**
 * Ошибка если чек невозможно записать в ФН из-за некорректных данных
 * @property message сообщение пользователю
 * @property cause причина некорректности данных
 */
class InvalidChequeFieldException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
