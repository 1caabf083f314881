package ru.sollazo.commons.exception

/**
 * Keeps the cheque's size and limit as public fields, but only the limit appears in the message.
 */
class ChequePositionsLimitExceeded(
        val size: Int,
        val limit: Int
) : AqsiException("Достигнуто ограничение в $limit позиций в чеке.")
