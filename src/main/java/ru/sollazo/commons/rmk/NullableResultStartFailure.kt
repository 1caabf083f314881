package ru.sollazo.commons.rmk

import ru.sollazo.commons.exception.AqsiException
import ru.sollazo.commons.receivers.AqsiResultReceiver

/**
 * Функция для репортинга ошибки; коллбек может быть null
 *
 * @property callback ResultReceiverCallBack?
 */
internal class NullableResultStartFailure(private val callback: AqsiResultReceiver.ResultReceiverCallBack?)
    : () -> Unit {
    /**
     * With no callback, the start failure is dropped without any report.
     */
    override fun invoke() {
        callback?.onError(AqsiException("Cannot start ExternalCashOperationsIntentService"))
    }
}
