package ru.sollazo.commons.exception

/**
 * SaveToFnException whose null or omitted message becomes an empty string, so the stored message
 * is empty rather than null.
 */
open class SaveToRemoteFnException(msg: String? = null) : SaveToFnException(msg ?: "")
