package ru.sollazo.commons.exception

/**
 * Unchecked exception outside the AqsiException tree whose default message says the cash register
 * is not fiscalised.
 */
class FnAqsiPrinterException(message: String = "Касса не фискализирована") : RuntimeException(message)
