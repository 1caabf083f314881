/*
 * Reasons for fiscal registration with ids 0 to 4; findById throws EnumConstantNotPresentException
 * naming the id instead of returning null.
 */
package ru.sollazo.commons.rmk.enums

/**
 * Same value as CHANGE_OFD's id.
 */
const val REFISCALIZATION_WITHOUT_FN_CHANGE = 2

enum class FiscalizationReason(
        val id: Int,
        val fiscalizeName: String
) {
    FISCALIZATION(0, "Фискализация"),
    CHANGE_FN(1, "Замена ФН"),
    CHANGE_OFD(2, "Замена ОФД"),
    CHANGE_REQUISITES(3, "Замена реквизитов"),
    CHANGE_SETTINGS(4, "Изменение настроек ККТ");

    companion object {
        fun findById(id: Int) =
                values().find { it.id == id }
                        ?: throw EnumConstantNotPresentException(FiscalizationReason::class.java, id.toString())
    }
}
