package ru.sollazo.commons.exception

/**
 * AqsiException for an expired shift that takes only a message from the caller.
 */
class ShiftExpiredAqsiException(msg: String) : AqsiException(msg)
