package ru.sollazo.commons.rmk

import ru.sollazo.commons.exception.AqsiException
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

/**
 * Функция для репортинга ошибки; коллбек может быть null
 *
 * @property callback AqsiCallback?
 */
internal class NullableDataStartFailure(private val callback: AqsiDataResultReceiver.AqsiCallback<*>?)
    : () -> Unit {
    /**
     * With no callback, the start failure is dropped without any report.
     */
    override fun invoke() {
        callback?.onError(AqsiException("Cannot start ExternalCashOperationsIntentService"))
    }
}
