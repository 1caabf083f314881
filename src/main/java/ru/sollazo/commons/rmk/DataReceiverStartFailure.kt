/*
 * On each invoke, the start failure is passed to the non-null data callback's onError as an
 * AqsiException with a fixed message.
 */
package ru.sollazo.commons.rmk

import ru.sollazo.commons.exception.AqsiException
import ru.sollazo.commons.receivers.AqsiDataResultReceiver

/**
 * Функция для репортинга ошибки
 *
 * @property callback AqsiCallback
 */
internal class DataReceiverStartFailure(private val callback: AqsiDataResultReceiver.AqsiCallback<*>) : () -> Unit {

    override fun invoke() {
        callback.onError(AqsiException("Cannot start ExternalCashOperationsIntentService"))
    }
}
