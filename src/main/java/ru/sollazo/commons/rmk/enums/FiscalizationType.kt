package ru.sollazo.commons.rmk.enums

/**
 * Values run from 0 to 2, and there is no lookup by value.
 */
enum class FiscalizationType(
    val value: Int
) {
    // Физический ФН
    PHYSICAL(0),

    // Облачный ФН
    CLOUD(1),

    // Без фискального режима
    NON_FISCAL_MODE(2)
}
