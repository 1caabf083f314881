/*
 * Subjects of payment for a receipt line, each with a numeric id and a Russian description; ids
 * run from 1 to 26 without gaps, so each id is currently the entry's ordinal plus one, a relation
 * that holds only while the entries keep this order. Unlike ChequeType, no lookup by id is given
 * here, so a caller starting from a stored id has to search the values itself.
 */
package ru.sollazo.commons.rmk.enums

enum class BargainSubject(
        val id: Int,
        val description: String
) {
    GOODS(id = 1, description = "Товар"),
    EXCISE_GOODS(id = 2, description = "Подакцизный товар"),
    WORK(id = 3, description = "Работа"),
    SERVICE(id = 4, description = "Услуга"),
    GAMBLING_WAGER(id = 5, description = "Ставка азартной игры"),
    GAMBLING_GAIN(id = 6, description = "Выигрыш азартной игры"),
    LOTTERY_TICKET(id = 7, description = "Лотерейный билет"),
    LOTTERY_GAIN(id = 8, description = "Выигрыш лотереи"),
    RID_PROVISION(id = 9, description = "Предоставление РИД"),
    PAYMENT(id = 10, description = "Платеж"),
    AGENT_REWARD(id = 11, description = "Агентское вознаграждение"),
    COMPOSITE_BARGAIN_SUBJECT(id = 12, description = "Выплата"),
    OTHER_BARGAIN_SUBJECT(id = 13, description = "Иной предмет расчета"),
    PROPERTY_LAW(id = 14, description = "Имущественное право"),
    NON_OPERATING_INCOME(id = 15, description = "Внереализационный доход"),
    OTHER_PAYMENTS_AND_FEES(id = 16, description = "Иные платежи и взносы"),
    TRADING_FEE(id = 17, description = "Торговый сбор"),
    RESORT_FEE(id = 18, description = "Курортный сбор"),
    PLEDGE(id = 19, description = "Залог"),
    CONSUMPTION(id = 20, description = "Расход"),
    /**
     * The entries ending in _IE have descriptions naming contributions of an ИП, each paired with
     * the general contribution that follows it.
     */
    CONTRIBUTIONS_TO_MANDATORY_PENSION_INSURANCE_IE(id = 21, description = "Взносы на обязательное пенсионное страхование ИП"),
    CONTRIBUTIONS_TO_MANDATORY_PENSION_INSURANCE(id = 22, description = "Взносы на обязательное пенсионное страхование"),
    CONTRIBUTIONS_TO_MANDATORY_HEALTH_INSURANCE_IE(id = 23, description = "Взносы на обязательное медицинское страхование ИП"),
    CONTRIBUTIONS_TO_MANDATORY_HEALTH_INSURANCE(id = 24, description = "Взносы на обязательное медицинское страхование"),
    CONTRIBUTIONS_TO_MANDATORY_SOCIAL_INSURANCE(id = 25, description = "Взносы на обязательное социальное страхование"),
    CASINO_PAYMENT(id = 26, description = "Платёж казино")
}
