package ru.sollazo.commons.exception

/**
 * Open AqsiException whose message defaults to saying that cash register operations are not
 * supported. Subclasses can supply their own text.
 */
open class CashboxOperationsNotSupportedException(msg: String = "Кассовые операции не поддерживаются"): AqsiException(msg)
