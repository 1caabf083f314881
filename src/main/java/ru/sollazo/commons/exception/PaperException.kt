package ru.sollazo.commons.exception

/**
 * Checked exception that requires both a message and a cause. It extends Exception directly, not
 * AqsiException.
 */
class PaperException(
    msg: String,
    cause: Throwable) : Exception(msg, cause)
