package ru.sollazo.commons.exception

/**
 * Open AqsiException that requires a message and is the parent of SaveToRemoteFnException.
 */
open class SaveToFnException(msg: String) : AqsiException(msg)
