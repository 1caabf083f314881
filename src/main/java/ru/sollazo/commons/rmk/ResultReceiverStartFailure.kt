/*
 * Each invoke tells the non-null result callback that the service could not start, by calling
 * onError with an AqsiException carrying a fixed message.
 */
package ru.sollazo.commons.rmk

import ru.sollazo.commons.exception.AqsiException
import ru.sollazo.commons.receivers.AqsiResultReceiver

/**
 * Функция для репортинга ошибки
 *
 * @property callback ResultReceiverCallBack
 */
internal class ResultReceiverStartFailure(private val callback: AqsiResultReceiver.ResultReceiverCallBack)
    : () -> Unit {
    override fun invoke() {
        callback.onError(AqsiException("Cannot start ExternalCashOperationsIntentService"))
    }
}
