package ru.sollazo.commons.exception

/**
 * Exception for not fiscalised cheques.
 */
class PrintNonFiscalReceiptException(override val message: String) : FnWriteException() {
}
