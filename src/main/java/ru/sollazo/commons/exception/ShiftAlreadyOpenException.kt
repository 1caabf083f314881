package ru.sollazo.commons.exception

/**
 * Смена уже открыта
 */
class ShiftAlreadyOpenException(message: String) : AqsiException(message)
