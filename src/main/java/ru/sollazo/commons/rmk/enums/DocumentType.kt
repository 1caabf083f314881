/*
 * Fiscal document kinds with numeric ids and Russian descriptions. Ids 1 to 7 equal the ordinal
 * plus one, after which come 11, 21, 31 and 41, so from REGISTRATION_PARAMS_CHANGED_REPORT on only
 * the id, not the ordinal, identifies a kind.
 */
package ru.sollazo.commons.rmk.enums

enum class DocumentType(
        val id: Int,
        val description: String
) {
    REGISTRATION_REPORT(id = 1, description = "Отчет о регистрации"),
    OPEN_DAY_REPORT(id = 2, description = "Отчет о открытии смены"),
    CASHBOX_DOCUMENT(id = 3, description = "Кассовый чек"),
    BSO(id = 4, description = "БСО"),
    CLOSE_DAY_REPORT(id = 5, description = "Отчет о закрытии смены"),
    CLOSE_FN_REPORT(id = 6, description = "Отчет о закрытии ФН"),
    OPERATOR_CONFIRMATION(id = 7, description = "Подтверждение оператора"),
    REGISTRATION_PARAMS_CHANGED_REPORT(id = 11, description = "Отчет об изменении параметров регистрации"),
    REPORT_OF_CURRENT_STATE(id = 21, description = "Отчет о текущем состоянии расчетов"),
    CASHBOX_CORRECTION_CHECK(id = 31, description = "Кассовый чек коррекции"),
    BSO_CORRECTION(id = 41, description = "БСО коррекции")
}
