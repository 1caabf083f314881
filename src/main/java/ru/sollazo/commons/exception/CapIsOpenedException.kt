package ru.sollazo.commons.exception

/**
 * Ошибка, если крышка кассы открыта или нет чековой ленты.
 *
 * @param message по умолчанию "Открыта крышка кассы или в кассе отсутствует чековая лента"
 */
class CapIsOpenedException(message: String = "Открыта крышка кассы или в кассе отсутствует чековая лента") :
        AqsiException(message)
