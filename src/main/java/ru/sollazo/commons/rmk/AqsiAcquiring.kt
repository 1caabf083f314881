/*
 * Sends commands to an external cashier workplace application by building explicit intents for its
 * activity and services: locking or unlocking the FN, running an acquiring operation, and running
 * acquiring reconciliation. Every method takes the same path: set a fixed component and action,
 * add optional arguments under the ARG_ keys, attach a result receiver bound to the main looper of
 * the given context, then start the target. Results come back asynchronously through that
 * receiver, so callbacks run on the main thread. Where a method catches start-up failures, it
 * reports them through the callback's onError. The object holds no mutable state, so its calls
 * need no particular order.
 */
package ru.sollazo.commons.rmk

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import java.util.Locale
import kotlin.ReplaceWith
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import ru.sollazo.commons.exception.AqsiException
import ru.sollazo.commons.models.AcquiringData
import ru.sollazo.commons.models.shifts.Reconciliation
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.receivers.AqsiResultReceiver
import ru.sollazo.commons.rmk.enums.Transaction

/**
 * Класс, который содержит методы для взаимодействия с эквайрингом.
 */
object AqsiAcquiring {
    /**
     * Shared by the activity-based and service-based acquiring requests; the component set on each
     * intent decides which target receives it.
     */
    const val ACTION_START_ACQUIRING_OPERATION = "ru.sollazo.cashierworkplace.action.START_ACQUIRING_OPERATION"

    /**
     * Параметр сумма
     */
    const val ARG_PRICE = "param_price"

    /**
     * Парметр идентификатор транзакции
     */
    const val ARG_RRN = "param_rrn"

    /**
     * Парметр номер чека (6 символов)
     */
    const val ARG_NUMBER = "param_number"

    /**
     * Параметр включения/выключения кнопки питания
     */
    const val ARG_ENABLE_POWER_BTN = "enable_power_btn"

    /**
     * Параметр типа операции
     */
    const val ARG_TRANSACTION_TYPE = "param_transaction_type"

    /**
     * Action that lockFN sends to the cashier service component.
     */
    const val ACTION_FN_LOCK = "ru.sollazo.cashierworkplace.action.FN_LOCK"

    /**
     * Action that unlockFN sends to the cashier service component.
     */
    const val ACTION_FN_UNLOCK = "ru.sollazo.cashierworkplace.action.FN_UNLOCK"

    /**
     * Action that reconciliation sends; its result arrives as a Reconciliation through
     * AqsiDataResultReceiver.
     */
    const val ACTION_ACQUIRING_RECONCILIATION = "ru.sollazo.cashierworkplace.action.ACQUIRING_RECONCILIATION"

    /**
     * Only the AcquiringData variant of startAcquiringOperation sends this key, and only when a
     * transaction ID is given.
     */
    const val ARG_TRANSACTION_ID = "param_transaction_id"

    /**
     * Filled with the caller's taskId only when the context passed to the service variant is an
     * Activity.
     */
    const val ARG_TASK_ID = "param_task_id"

    /**
     * Service target for lockFN, unlockFN and reconciliation; the acquiring operations name their
     * own activity or service component instead.
     */
    private val cashierServiceComponent = ComponentName("ru.sollazo.cashierworkplace",
            "ru.sollazo.cashierworkplace.service.ExternalCashOperationsIntentService")

    /**
     * Вызвать этот метод для того, чтобы разблокировать ФН
     */
    @JvmStatic
    @JvmOverloads
    @Deprecated("На кассах с версией MCU >= 407 управлять питанием ФН больше не требуется")
    fun unlockFN(context: Context, resultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null) {
        val cashServiceIntent = Intent()
            .setComponent(cashierServiceComponent)
            .setAction(ACTION_FN_UNLOCK)

        // The receiver is attached only when a callback is given; it posts results on the
        // context's main looper, so the callback runs on the main thread.
        resultReceiverCallback?.let {
            val resultReceiver = AqsiResultReceiver(Handler(context.mainLooper), it)
            cashServiceIntent.putExtra("ru.sollazo.cashierworkplace.service.extra.RESULT_RECEIVER", resultReceiver)
        }

        // From Android 8.0 (API 26) the service is started with startForegroundService, and on
        // older versions with startService. Any exception thrown while starting is printed, passed
        // to onError, and ends the method.
        val intentServiceResponse = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(cashServiceIntent)
            } else {
                context.startService(cashServiceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultReceiverCallback?.onError(e)
            return
        }

        // startService and startForegroundService return null when the named service cannot be
        // found, and that case is reported as an AqsiException. With no callback, the failure goes
        // unreported.
        if (intentServiceResponse == null) {
            resultReceiverCallback?.onError(AqsiException("Cannot start ExternalCashOperationsIntentService"))
        }
    }

    /**
     * Вызвать этот метод для того, чтобы заблокировать ФН
     */
    @JvmStatic
    @JvmOverloads
    @Deprecated("На кассах с версией MCU >= 407 управлять питанием ФН больше не требуется")
    fun lockFN(context: Context, resultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null) {
        // Same flow as unlockFN; only the action differs.
        val cashServiceIntent = Intent()
            .setComponent(cashierServiceComponent)
            .setAction(ACTION_FN_LOCK)

        resultReceiverCallback?.let {
            val resultReceiver = AqsiResultReceiver(Handler(context.mainLooper), it)
            cashServiceIntent.putExtra("ru.sollazo.cashierworkplace.service.extra.RESULT_RECEIVER", resultReceiver)
        }

        val intentServiceResponse = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(cashServiceIntent)
            } else {
                context.startService(cashServiceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultReceiverCallback?.onError(e)
            return
        }

        if (intentServiceResponse == null) {
            resultReceiverCallback?.onError(AqsiException("Cannot start ExternalCashOperationsIntentService"))
        }
    }

    /**
     * Начать операцию на терминале эквайринга
     * @param context - контекст вызова
     * @param price - сумма операции
     *
     * @param transactionType - значение типа операции
     */
    @Deprecated("Новый метод возвращяет в качестве результата AcquiringData, а также позволяет использовать любой эквайринг подключенный к кассе", ReplaceWith("startAcquiring"))
    @JvmStatic
    @JvmOverloads
    fun startAcquiringOperation(
        context: Context,
        price: Long? = null,
        transactionType: String = Transaction.PURCHASE.value,
        rrn: Long? = null,
        number: Int? = null,
        resultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null) {

        // Delegates to the overload below with the power button enabled on exit.
        startAcquiringOperation(context, price, transactionType, rrn, number, resultReceiverCallback, true)
    }

    /**
     * Начать операцию на терминале эквайринга только из ActivityContext
     * @param context - контекст вызова
     * @param price - сумма операции
     *
     * @param transactionType - значение типа операции
     * @param enablePowerButtonOnExit - Параметр включения/выключения кнопки питания
     */
    @Deprecated("Новый метод возвращяет в качестве результата AcquiringData, а также позволяет использовать любой эквайринг подключенный к кассе", ReplaceWith("startAcquiring"))
    @JvmStatic
    @JvmOverloads
    fun startAcquiringOperation(
        context: Context,
        price: Long? = null,
        transactionType: String = Transaction.PURCHASE.value,
        rrn: Long? = null,
        number: Int? = null,
        resultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null,
        enablePowerButtonOnExit: Boolean) {

        // Targets the acquiring activity directly, so this call opens UI rather than a service;
        // the result still comes back through the attached receiver.
        val intent = Intent()
            .setComponent(ComponentName("ru.sollazo.cashierworkplace", "ru.sollazo.acquiring.AcquiringActivity"))
            .setAction(ACTION_START_ACQUIRING_OPERATION)
            .putExtra(ARG_TRANSACTION_TYPE, transactionType)

        price?.let {
            // The amount is sent as a 12-digit zero-padded string, e.g. 1500 becomes
            // "000000001500". The width is a minimum, so longer values are not cut.
            val fPrice = String.format(Locale.US, "%012d", price)
            intent.putExtra(ARG_PRICE, fPrice)
        }

        rrn?.let {
            val fRrn = String.format(Locale.US, "%012d", rrn)
            intent.putExtra(ARG_RRN, fRrn)
        }

        number?.let {
            // The receipt number is padded to six digits, e.g. 42 becomes "000042".
            val fNum = String.format(Locale.US, "%06d", number)
            intent.putExtra(ARG_NUMBER, fNum)
        }

        intent.putExtra(ARG_ENABLE_POWER_BTN, enablePowerButtonOnExit)

        resultReceiverCallback?.let {
            val resultReceiver = AqsiResultReceiver(Handler(context.mainLooper), it)
            intent.putExtra("ru.sollazo.cashierworkplace.service.extra.RESULT_RECEIVER", resultReceiver)
        }

        try {
            // Starting an activity from a context that is not an Activity, without
            // FLAG_ACTIVITY_NEW_TASK, can throw; that exception is printed and passed to onError.
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            resultReceiverCallback?.onError(e)
        }

    }

    /**
     * Начать операцию на терминале эквайринга через сервис, результат возвращается как AcquiringData
     */
    @JvmStatic
    @JvmOverloads
    fun startAcquiringOperation(
        context: Context,
        price: Long? = null,
        transactionType: String = Transaction.PURCHASE.value,
        rrn: Long? = null,
        number: Int? = null,
        transactionID: String? = null,
        resultReceiverCallback: AqsiDataResultReceiver.AqsiCallback<AcquiringData>) {

        // Null when the context is not an Activity, in which case no task ID is sent.
        val contextActivity = context as? Activity
        val intent = Intent()
            .setComponent(ComponentName("ru.sollazo.cashierworkplace", "ru.sollazo.cashierworkplace.acquiring.AcquiringService"))
            .setAction(ACTION_START_ACQUIRING_OPERATION)
            .putExtra(ARG_TRANSACTION_TYPE, transactionType)

        price?.let {
            // Unlike the activity variant, this variant sends the amount as a raw Long, not a
            // padded string, so the receiving service gets a different extra type under the same
            // key.
            intent.putExtra(ARG_PRICE, price)
        }

        rrn?.let {
            val fRrn = String.format(Locale.US, "%012d", rrn)
            intent.putExtra(ARG_RRN, fRrn)
        }

        number?.let {
            val fNum = String.format(Locale.US, "%06d", number)
            intent.putExtra(ARG_NUMBER, fNum)
        }

        transactionID?.let {
            intent.putExtra(ARG_TRANSACTION_ID, it)
        }

        contextActivity?.let { activity ->
            intent.putExtra(ARG_TASK_ID, activity.taskId)
        }

        // The receiver is always attached here because the callback is required; it delivers
        // results typed as AcquiringData.
        intent.putExtra("ru.sollazo.cashierworkplace.service.extra.RESULT_RECEIVER",
                AqsiDataResultReceiver(Handler(context.mainLooper),
                        resultReceiverCallback))

        try {
            // Plain startService is used on every API level, and only a thrown exception is passed
            // to onError here.
            context.startService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            resultReceiverCallback.onError(e)
        }

    }

    /**
     * Starts reconciliation on the cashier service, using startForegroundService from API 26 on.
     * Nothing here catches exceptions from starting the service, so they reach the caller rather
     * than callback.onError.
     */
    @JvmStatic
    fun reconciliation(context: Context, callback: AqsiDataResultReceiver.AqsiCallback<Reconciliation>) {
        val cashServiceIntent = Intent()
            .setComponent(cashierServiceComponent)
            .setAction(ACTION_ACQUIRING_RECONCILIATION)
            .putExtra("ru.sollazo.cashierworkplace.service.extra.RESULT_RECEIVER", AqsiDataResultReceiver(Handler(context.mainLooper), callback))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(cashServiceIntent)
        } else {
            context.startService(cashServiceIntent)
        }
    }
}
