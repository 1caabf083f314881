package ru.sollazo.commons.exception

/**
 * Смена уже закрыта.
 */
class ShiftAlreadyClosedException(message: String) : AqsiException(message)
