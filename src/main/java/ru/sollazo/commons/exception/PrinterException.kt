package ru.sollazo.commons.exception

/**
 * Open AqsiException that is the parent of the overheating, low-voltage, no-paper and data
 * transfer exceptions.
 */
open class PrinterException(msg: String): AqsiException(msg)
