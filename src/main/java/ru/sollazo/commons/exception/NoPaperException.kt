package ru.sollazo.commons.exception

/**
 * PrinterException whose default message says there is no paper and printing is impossible.
 */
class NoPaperException(message: String = "Нет бумаги. Печать невозможна"): PrinterException(message)
