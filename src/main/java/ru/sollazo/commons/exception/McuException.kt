package ru.sollazo.commons.exception

/**
 * AqsiException with an optional message and no cause.
 */
class McuException(message: String? = null) : AqsiException(message)
