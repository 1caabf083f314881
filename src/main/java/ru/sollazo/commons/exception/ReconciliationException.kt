package ru.sollazo.commons.exception

/**
 * Исключение, когда сумарные данные, текущего чека не сошлись.
 */
class ReconciliationException(message: String) : AqsiException(message)
