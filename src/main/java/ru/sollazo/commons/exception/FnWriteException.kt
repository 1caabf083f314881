package ru.sollazo.commons.exception

/**
 * Исключение связаное с записью в ФН
 * @param message это опциональная разьяснительная записка,
 * поэтому можно создавать так:
 *     throw FnWriteException("Какое-то разьясняющее сообщение")
 * или так:
 *     throw FnWriteException()
 */
open class FnWriteException(message: String? = null)
    : AqsiException(message?.let { "Ошибка записи в ФН: $it" } ?: "Ошибка записи в ФН")
