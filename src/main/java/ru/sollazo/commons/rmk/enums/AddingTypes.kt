package ru.sollazo.commons.rmk.enums

/**
 * Ids start at 0, and there is no lookup by id.
 */
enum class AddingTypes(
        val id: Int,
        val description: String) {

    // Ручное добавление позиции
    MANUAL(id = 0, description = "Ручное добавление позиции"),

    // С помощью сканера штрих кодов
    SCANNER(id = 1, description = "С помощью сканера штрих кодов")
}
