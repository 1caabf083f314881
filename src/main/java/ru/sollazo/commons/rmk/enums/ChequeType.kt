/*
 * Receipt kinds with ids 1 to 4; enumValueOfOrNull returns the entry whose id matches, so 0 or 5
 * give null.
 */
package ru.sollazo.commons.rmk.enums

enum class ChequeType(
        val id: Int,
        val description: String
) {
    INPUT(id = 1, description = "Приход"),
    REFUND(id = 2, description = "Возврат прихода"),
    BUY(id = 3, description = "Расход"),
    BUY_RETURN(id = 4, description = "Возврат расхода");

    companion object {
        fun enumValueOfOrNull(id: Int): ChequeType? =  values().find { it.id == id }
    }
}
