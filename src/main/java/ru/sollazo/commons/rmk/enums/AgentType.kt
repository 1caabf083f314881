/*
 * Agent kinds keyed by a bit position, each with a long Russian description and a short upper-case
 * title from getFdTitle; the companion turns an integer bit mask into the set of kinds and looks a
 * kind up by its bit number.
 */
package ru.sollazo.commons.rmk.enums

import java.math.BigInteger
import java.util.BitSet

enum class AgentType(
        val bitNumber: Int,
        val description: String
) {
    BANK_AGENT(0, "Банковский платежный агент"),
    BANK_SUBAGENT(1, "Банковский платежный субагент"),
    PAYMENT_AGENT(2, "Платежный агент"),
    PAYMENT_SUBAGENT(3, "Платежный субагент"),
    ATTORNEY(4, "Поверенный"),
    COMMISSIONER(5, "Комиссионер"),
    OTHER(6, "Иной агент");

    fun getFdTitle(): String = when (this) {
        BANK_AGENT -> "БАНК. ПЛ. АГЕНТ"
        BANK_SUBAGENT -> "БАНК. ПЛ. СУБАГЕНТ"
        PAYMENT_AGENT -> "ПЛ. АГЕНТ"
        PAYMENT_SUBAGENT -> "ПЛ. СУБАГЕНТ"
        ATTORNEY -> "ПОВЕРЕННЫЙ"
        COMMISSIONER -> "КОМИССИОНЕР"
        OTHER -> "АГЕНТ"
    }

    companion object {
        const val EXISTS = '1'
        /**
         * Sets bits 0 to 6, one for each of the seven kinds.
         */
        const val ALL = 0x7F

        private val maxBitNumber by lazy {
            values().map { it.bitNumber }.maxOrNull() ?: 0
        }

        fun getMaxId() = maxBitNumber

        fun enumValueOfOrNull(id: Int): AgentType? {
            return values().find { it.bitNumber == id }
        }

        fun fromBitFlags(flags: Int): Set<AgentType> {
            // For example, flags 5 gives the single byte 0x05, so bits 0 and 2 are set and the
            // result is BANK_AGENT and PAYMENT_AGENT.
            val bits = BitSet.valueOf(BigInteger.valueOf(flags.toLong()).toByteArray())
            return values().filter { bits[it.bitNumber] }.toSet()
        }
    }
}
