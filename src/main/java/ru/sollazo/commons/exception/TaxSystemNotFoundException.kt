package ru.sollazo.commons.exception

/**
 * AqsiException whose default message says no taxation system is selected and points the user to
 * the cheque settings.
 */
class TaxSystemNotFoundException(
        msg: String = "Не выбрана система налогообложения. Перейдите в Основные настройки - Чеки"
) : AqsiException(msg)
