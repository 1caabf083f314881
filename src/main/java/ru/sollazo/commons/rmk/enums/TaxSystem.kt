/*
 * Defines the taxation systems with ids that are distinct powers of two, so several systems can be
 * packed into one integer bitmask. The companion maps a single code to its constant, either
 * returning null or throwing AqsiException for an unknown code. It also splits a combined mask
 * into the list of single codes it contains.
 */
package ru.sollazo.commons.rmk.enums

import ru.sollazo.commons.exception.AqsiException

/** Система налогообложения */
enum class TaxSystem(val id: Int, val description: String) {
    /** ОСН */
    OSN(1, "ОСН"),
    /** УСН доход */
    USN_DOHOD(2, "УСН доход"),
    /** УСН доход-расход */
    USN_DOHOD_RASHOD(4, "УСН доход-расход"),
    /** ЕНВД */
    ENVD(8, "ЕНВД"),
    /** ЕСХН */
    ESHN(16, "ЕСХН"),
    /** ПСН */
    PATENT(32, "ПСН");

    companion object {
        fun enumValueOfOrNull(id: Int): TaxSystem? =
            values().find { it -> it.id == id };

        /**
         * @param code код СНО
         * @return [TaxSystem]
         */
        @Throws(AqsiException::class)
        fun getTaxSystem(code: Int): TaxSystem = when (code) {
            1 -> OSN;
            2 -> USN_DOHOD;
            4 -> USN_DOHOD_RASHOD;
            8 -> ENVD;
            16 -> ESHN;
            32 -> PATENT;
            else -> throw AqsiException("error taxation system code");
        }

        /**
         * Расшифровка чисового кода системы налога
         *
         * @param taxSystem
         * @return массив действующих кодов
         */
        fun parseTaxSystemsAsArray(taxSystem: Int?): ArrayList<Int> {
            // A null argument fails here with NullPointerException because of !!.
            val binaryRepresentation = Integer.toBinaryString(taxSystem!!);
            val systems = arrayListOf<Int>();

            var str = binaryRepresentation;
            // Left-pads to eight characters so fixed positions can be read, with position 7
            // holding the lowest bit; for example, 6 becomes 00000110.
            while (str.length < 8) {
                str = "0$str";
            }

            // Codes are added from the lowest bit upward, so 6 yields [2, 4]; positions 0 and 1
            // are never read.
            if (str.substring(7, 8) == "1") {
                systems.add(1);
            }
            if (str.substring(6, 7) == "1") {
                systems.add(2);
            }
            if (str.substring(5, 6) == "1") {
                systems.add(4);
            }
            if (str.substring(4, 5) == "1") {
                systems.add(8);
            }
            if (str.substring(3, 4) == "1") {
                systems.add(16);
            }
            if (str.substring(2, 3) == "1") {
                systems.add(32);
            }
            return systems;
        }

    }
}
