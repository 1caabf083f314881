/*
 * Lists agent types whose bit is set in currentType but clear in fiscalType, by comparing
 * seven-character binary strings of both bytes.
 */
package ru.sollazo.commons.reflect

import ru.sollazo.commons.rmk.enums.AgentType

class AgentTypeComparator {

    private fun Byte.toPaddedBinary(): String {
        val binary = Integer.toBinaryString(this.toInt())
        return "0".repeat(7 - binary.length) + binary
    }

    fun compareAgentTypes(
        fiscalType: Byte,
        currentType: Byte
    ): List<AgentType> {
        val fiscalBinary = fiscalType.toPaddedBinary()
        val currentBinary = currentType.toPaddedBinary()

        val result = mutableListOf<AgentType>()
        // Index 6 - bitNumber reads the bit worth 2^bitNumber. For example, current 5 (0000101)
        // against fiscal 1 (0000001) returns the type with bitNumber 2.
        for (type in AgentType.values()) {
            // Тип агента есть в текущем значении, но отсутствует в фискализированном
            if (currentBinary[6 - type.bitNumber] == '1' && fiscalBinary[6 - type.bitNumber] == '0') {
                result.add(type)
            }
        }
        return result
    }
}
