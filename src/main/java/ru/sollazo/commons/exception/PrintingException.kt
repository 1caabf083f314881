package ru.sollazo.commons.exception

/**
 * Open AqsiException for printing errors that sits outside the PrinterException hierarchy.
 */
open class PrintingException(msg: String): AqsiException(msg)
