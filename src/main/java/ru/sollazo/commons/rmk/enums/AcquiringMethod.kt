/*
 * Maps integer ids to acquiring methods; enumValueOfOrNull returns null when no entry has the
 * given id.
 */
package ru.sollazo.commons.rmk.enums

enum class AcquiringMethod(val id: Int) {
    // Не используется
    NO_ACQUIRING(0),

    // Через кассу
    CASHBOX_ACQUIRING(1),

    // Используется ТОКАН
    TOCAN(2),
    ;

    companion object {
        fun enumValueOfOrNull(id: Int): AcquiringMethod? = entries.find { it.id == id }
    }
}
