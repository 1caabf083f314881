package ru.sollazo.commons.exception

/**
 * Ошибки связанные с устройствами
 */
open class FnDeviceDataException(msg: String) : AqsiException(msg)
