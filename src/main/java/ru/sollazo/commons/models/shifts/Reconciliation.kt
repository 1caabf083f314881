package ru.sollazo.commons.models.shifts

import java.io.Serializable

/**
 * Every field is nullable and defaults to null, so a partial or failed response fills only what it
 * has. Amounts and dates stay unparsed strings. Being Serializable, any field added later must
 * itself be serializable.
 */
data class Reconciliation(

        // Отчет
        val slip: String? = null,

        // Собственно код ошибки
        val errorCode: Int? = null,
        // Под сообщение об ошибке
        val errorMessage: String? = null,
        // Ответ от банка
        val responseCode: String? = null,

        // Полученные данные
        // Номер авторизации
        val approvalNumber: String? = null,
        val rrn: String? = null,

        // Дополнительные поля
        //Исходная сумма чека
        val originalAmount: String? = null,
        //сумма, плюс комиссия (если есть)
        val amount: String? = null,
        //Время из терминала (строкой)
        val dateTime: String? = null,

        // ИД терминала
        val tid: String? = null,
        // Ид мерчанта
        val mid: String? = null,
        // Тип валюты
        val currency: Int? = null,
        //Дата С
        val from: String? = null,
        // Дата по
        val to: String? = null,
        val num: Int? = null,
        // Номер пачки
        val batchUpload: String? = null,
        val artResponseCode: String? = null,
        val covResponseCode: String? = null,
        val covRrn: String? = null,
        // Результат сверки
        val settlementResult: String? = null
) : Serializable
