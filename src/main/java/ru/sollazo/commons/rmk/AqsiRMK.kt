package ru.sollazo.commons.rmk

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.ResultReceiver
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.ByteArrayOutputStream
import ru.sollazo.commons.exception.ActiveCashierNotFoundException
import ru.sollazo.commons.exception.AqsiException
import ru.sollazo.commons.models.AdditionalUserAttribute
import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.models.ChequeClose
import ru.sollazo.commons.models.ChequePosition
import ru.sollazo.commons.models.ChequeProcessingParams
import ru.sollazo.commons.models.FiscalDocumentTransportModel
import ru.sollazo.commons.models.ParametersFiscalTransport
import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.models.ParamsShiftClose
import ru.sollazo.commons.models.ParamsShiftOpen
import ru.sollazo.commons.models.Payment
import ru.sollazo.commons.models.printingModels.BasePrintingModel
import ru.sollazo.commons.models.printingModels.QrShtrihCodePrintingModel
import ru.sollazo.commons.models.printingModels.StringPrintingModel
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.receivers.AqsiResultReceiver
import ru.sollazo.commons.receivers.ChequePrintResultReceiver
import ru.sollazo.commons.receivers.DeviceDataResultReceiver
import ru.sollazo.commons.receivers.RegistersResultReceiver
import ru.sollazo.commons.receivers.ShiftCloseResultReceiver
import ru.sollazo.commons.receivers.ShiftOpenResultReceiver
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.PaymentMethod
import ru.sollazo.commons.rmk.enums.QrShtrihCodeType
import ru.sollazo.commons.rmk.enums.TaxSystem

/**
 * Класс, реализующий взаимодействие с ПКР РМК.
 */
object AqsiRMK {

    /**
     * Log tag for this class.
     */
    const val TAG = "AqsiRMK"

    /**
     * Package of the RMK app. Every service intent is addressed to this package explicitly.
     */
    const val RMK_PACKAGE = "ru.sollazo.cashierworkplace"

    /**
     * Action strings are the contract with the RMK app and must match its declarations exactly.
     * The receipt and refund actions open activities. The service actions go through
     * EXTERNAL_OPERATIONS_INTENT_SERVICE. The key actions are sent as broadcasts.
     */
    const val ACTION_PRINT_RECEIPT = "ru.sollazo.cashierworkplace.ACTION.printreceipt"
    const val ACTION_PRINT_RECEIPT_NO_UI = "ru.sollazo.cashierworkplace.ACTION.PRINT_RECEIPT_NO_UI"
    const val ACTION_PRINT_RECEIPT_REFUND = "ru.sollazo.cashierworkplace.ACTION.printRefundReceipt"
    const val ACTION_PRINT_RECEIPT_REFUND_GOODS = "ru.sollazo.cashierworkplace.ACTION.REFUND_GOODS"
    const val ACTION_SHIFT_CLOSE = "ru.sollazo.cashierworkplace.service.action.SHIFT_CLOSE"
    const val ACTION_SHIFT_OPEN = "ru.sollazo.cashierworkplace.service.action.SHIFT_OPEN"
    const val ACTION_LOAD_MASTER_KEY = "ru.sollazo.cashierworkplace.action.LOAD_MASTER_KEYS"
    const val ACTION_RELOAD_WORK_KEYS = "ru.sollazo.cashierworkplace.action.RELOAD_WORK_KEYS"
    const val ACTION_SAVE_TO_FN = "ru.sollazo.cashierworkplace.service.action.SAVE_TO_FN"
    const val ACTION_CLOSE_FN = "ru.sollazo.cashierworkplace.service.action.CLOSE_FN"
    const val ACTION_READ_TABLE = "ru.sollazo.cashierworkplace.service.action.READ_TABLE"
    const val ACTION_WRITE_TABLE = "ru.sollazo.cashierworkplace.service.action.WRITE_TABLE"
    const val ACTION_PRINT_X_REPORT = "ru.sollazo.cashierworkplace.service.action.PRINT_X_REPORT"
    const val ACTION_PRINT_CHECK_FROM_BASE = "ru.sollazo.cashierworkplace.service.action.ACTION_PRINT_CHECK_FROM_BASE"
    const val ACTION_PRINT_REPORT_CURRENT_STATUS_OF_SETTLEMENTS =
            "ru.sollazo.cashierworkplace.service.action.PRINT_REPORT_CURRENT_STATUS_OF_SETTLEMENTS"
    const val ACTION_GET_MONEY_AMOUNT = "ru.sollazo.cashierworkplace.service.action.GET_MONEY_AMOUNT"
    const val ACTION_MONEY_INJECT = "ru.sollazo.cashierworkplace.service.action.MONEY_INJECT"
    const val ACTION_MONEY_WITHDRAW = "ru.sollazo.cashierworkplace.service.action.MONEY_WITHDRAW"
    const val ACTION_GET_DEVICE_DATA = "ru.sollazo.cashierworkplace.service.action.GET_DEVICE_DATA"
    const val ACTION_FISCALIZE_DEVICE = "ru.sollazo.cashierworkplace.service.action.FISCALIZE_DEVICE"
    const val ACTION_READ_REGISTERS = "ru.sollazo.cashierworkplace.service.action.READ_REGISTERS"
    const val ACTION_PRINT_NON_FISCAL_DATA = "ru.sollazo.cashierworkplace.service.action.PRINT_NON_FISCAL_DATA"
    const val ACTION_FIND_FISCAL_DOCUMENT = "ru.sollazo.cashierworkplace.service.action.FIND_FISCAL_DOCUMENT"
    const val ACTION_FIND_FD_FROM_CHECK_BASE_BY_FD =
            "ru.sollazo.cashierworkplace.service.action.ACTION_FIND_FD_FROM_CHECK_BASE_BY_FD"
    const val ACTION_FIND_FD_FROM_CHECK_BASE_BY_ID =
            "ru.sollazo.cashierworkplace.service.action.ACTION_FIND_FD_FROM_CHECK_BASE_BY_ID"
    const val ACTION_FISCALIZE_CHEQUE = "ru.sollazo.cashierworkplace.service.action.FISCALIZE_CHEQUE"

    /**
     * Extra keys read by the RMK side. Changing any string means the value is no longer found
     * there.
     */
    const val ARG_CHEQUE = "ru.sollazo.cashierworkplace.extra.CHEQUE"
    const val ARG_GOODS = "ru.sollazo.cashierworkplace.extra.PARAM_RECEIPT"
    const val ARG_PAYMENT_METHOD = "ru.sollazo.cashierworkplace.extra.PAYMENT_METHOD"
    const val ARG_PRINTING_LIST_BEFORE_RECEIPT = "ru.sollazo.cashierworkplace.extra.PRINTING_LIST_BEFORE_RECEIPT"
    const val ARG_PRINTING_LIST_AFTER_RECEIPT = "ru.sollazo.cashierworkplace.extra.PRINTING_LIST_AFTER_RECEIPT "
    const val ARG_PRINTING_OBJECTS_LIST = "ru.sollazo.cashierworkplace.extra.PRINTING_OBJECTS_LIST"
    const val ARG_CHECK_ID = "ru.sollazo.cashierworkplace.extra.CHECK_ID"
    const val ARG_CHEQUE_ID = "ru.sollazo.cashierworkplace.extra.CHEQUE_ID"
    const val ARG_CHEQUE_TYPE = "ru.sollazo.cashierworkplace.extra.CHEQUE_TYPE"
    const val ARG_CASHIER_NAME = "ru.sollazo.cashierworkplace.extra.CASHIER_NAME"
    const val ARG_CASHIER_INN = "ru.sollazo.cashierworkplace.extra.PARAM_CASHIER_INN"
    const val ARG_PAYMENTS = "ru.sollazo.cashierworkplace.extra.PARAM_PAYMENTS"
    const val ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT = "ru.sollazo.cashierworkplace.extra.CLIENT_CONTACT_FOR_ELECTRO_RECEIPT"
    const val ARG_CLIEN_INN = "ru.sollazo.cashierworkplace.extra.PARAM_CLIENT_INN"
    const val ARG_CLIEN_NAME = "ru.sollazo.cashierworkplace.extra.PARAM_CLIENT_NAME"
    const val ARG_SETTLEMENT_ADDRESS = "ru.sollazo.cashierworkplace.extra.PARAM_SETTLEMENT_ADDRESS"
    const val ARG_SETTLEMENT_PLACE = "ru.sollazo.cashierworkplace.extra.PARAM_SETTLEMENT_PLACE"
    const val ARG_TAX_SYSTEM = "ru.sollazo.cashierworkplace.extra.PARAM_TAX_SYSTEM"
    const val ARG_TAX = "ru.sollazo.cashierworkplace.extra.PARAM_TAX"
    const val ARG_PRINT_SUMS_IN_CLOSE_SHIFT = "ru.sollazo.cashierworkplace.extra.PRINT_SUMS_IN_CLOSE_SHIFT"
    const val ARG_COPY_OF_CHECK = "ru.sollazo.cashierworkplace.extra.COPY_OF_CHECK"
    const val ARG_PRINT_AS_NON_FISCAL = "ru.sollazo.cashierworkplace.extra.PRINT_AS_NON_FISCAL"
    const val ARG_SAVE_CHEQUE_WITHOUT_DATA = "ru.sollazo.cashierworkplace.extra.SAVE_CHEQUE_WITHOUT_DATA"
    const val ARG_CHEQUE_CLOSE = "ru.sollazo.cashierworkplace.extra.CHEQUE_CLOSE"
    const val ARG_PAYMENTS_ARRAY = "ru.sollazo.cashierworkplace.extra.PARAM_PAYMENTS_ARRAY"
    const val ARG_ADDITIONAL_ATTR = "ru.sollazo.cashierworkplace.extra.ADDITIONAL_ATTR"
    const val ARG_DOCUMENT_NUMBER = "ru.sollazo.cashierworkplace.extra.DOCUMENT_NUMBER"
    /**
     * These keys use the ".service.extra." namespace and must stay exactly as written.
     */
    const val ARG_AMOUNT = "ru.sollazo.cashierworkplace.service.extra.AMOUNT"
    const val ARG_FROM_WHOM = "ru.sollazo.cashierworkplace.service.extra.FROM_WHOM"
    const val ARG_IGNORE_SLIP = "ru.sollazo.cashierworkplace.extra.IGNORE_SLIP"
    const val ARG_WITHOUT_CHANGE = "ru.sollazo.cashierworkplace.service.extra.WITHOUT_CHANGE"
    const val ARG_IS_CHEQUE_CALLBACK = "ru.sollazo.cashierworkplace.service.extra.IS_CHEQUE_CALLBACK"
    const val ARG_REASON = "ru.sollazo.cashierworkplace.service.extra.REASON"
    const val ARG_RECIPIENT = "ru.sollazo.cashierworkplace.service.extra.RECIPIENT"
    const val ARG_CATEGORY = "ru.sollazo.cashierworkplace.service.extra.CATEGORY"
    const val TABLE_NUMBER = "ru.sollazo.cashierworkplace.extra.TABLE_NUMBER"
    const val ROW_NUMBER = "ru.sollazo.cashierworkplace.extra.ROW_NUMBER"
    const val FIELD_NUMBER = "ru.sollazo.cashierworkplace.extra.FIELD_NUMBER"
    const val ARG_ADDITIONAL_USER_ATTR = "ru.sollazo.cashierworkplace.extra.PARAM_ADDITIONAL_USER_ATTR"
    const val ARG_FISCALIZATION_PARAMETERS_VALUES = "ru.sollazo.cashierworkplace.extra.FISCALIZATION_PARAMETERS_VALUES"
    const val ARG_REGISTERS_TYPE = "ru.sollazo.cashierworkplace.extra.REGISTERS_TYPE"
    const val ARG_REGISTERS_NUMBERS = "ru.sollazo.cashierworkplace.extra.REGISTERS_NUMBERS"
    const val ARG_CASH_REGISTERS_VALUES = "ru.sollazo.cashierworkplace.extra.CASH_REGISTERS_VALUES"
    const val ARG_OPERATION_REGISTERS_VALUES = "ru.sollazo.cashierworkplace.extra.OPERATION_REGISTERS_VALUES"
    /**
     * ResultReceiver is Parcelable, so the RMK process can reply through it. A missing key means
     * no reply.
     */
    const val ARG_RESULT_RECEIVER = "ru.sollazo.cashierworkplace.service.extra.RESULT_RECEIVER"

    /**
     * Sent as ARG_REGISTERS_TYPE and also given to RegistersResultReceiver. Both values are part
     * of the contract with the RMK service.
     */
    const val CASH_REGISTER = 1
    const val OPERATION_REGISTER = 0

    /**
     * The one message used for every failure to start the service.
     */
    const val START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR = "Cannot start ExternalCashOperationsIntentService"

    /**
     * Fully qualified class name inside RMK_PACKAGE. It forms the explicit component together with
     * the package.
     */
    const val EXTERNAL_OPERATIONS_INTENT_SERVICE =
            "ru.sollazo.cashierworkplace.service.ExternalCashOperationsIntentService"

    /**
     * Key for the payload written by writeTable.
     */
    const val DATA = "ru.sollazo.cashierworkplace.extra.DATA"

    /**
     * The service is addressed by package and class name because Android 5.0 and later reject
     * implicit intents passed to startService. The action string then tells the one service which
     * operation to run.
     */
    private fun createServiceIntent(actionIntent: String, resultReceiver: ResultReceiver?): Intent {
        val intent = Intent()
        intent.component = ComponentName(RMK_PACKAGE, EXTERNAL_OPERATIONS_INTENT_SERVICE)
        intent.action = actionIntent
        // With no receiver the key is left out entirely. The service then has nowhere to send a
        // result, so the call is fire-and-forget.
        if (resultReceiver != null)
            intent.putExtra(ARG_RESULT_RECEIVER, resultReceiver)
        return intent
    }

    /**
     * Every way the start can fail ends in onErrorAction. startService returns null when the
     * explicit component cannot be found, which happens when the RMK app or its service is not
     * installed. It throws SecurityException when the caller may not start that service. On
     * Android 8.0 and later it throws IllegalStateException when the calling app is in the
     * background. The exception itself is only printed and never reaches the callback.
     */
    private fun startServiceOrReportError(context: Context, intent: Intent, onErrorAction: () -> Unit) {
        val componentName = try {
            context.startService(intent)
        } catch (e: SecurityException) {
            e.printStackTrace()
            null
        } catch (e: RuntimeException) {
            e.printStackTrace()
            null
        }

        // A null here covers both a thrown exception and a normal return of null, so callers get
        // one error callback for either.
        if (componentName == null)
            onErrorAction.invoke()
    }

    /**
     * Закрытие ФН
     * @param context контекст приложения
     * @param aqsiAqsiResultReceiverCallback результат операции
     */
    @JvmStatic
    fun closeFN(context: Context, aqsiAqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {
        // The Handler on the main looper makes every result callback of this class run on the main
        // thread, whatever thread called in.
        val resultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiAqsiResultReceiverCallback)
        val intent = createServiceIntent(ACTION_CLOSE_FN, resultReceiver)
        // Reports a failure to start the service. Errors raised by the service itself arrive later
        // through the receiver.
        startServiceOrReportError(context, intent) {
            aqsiAqsiResultReceiverCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Найти фискальный документ
     * @param context контекст приложения
     * @param documentNumberLong номер документа
     * @param resultReceiver результат операции
     */
    @JvmStatic
    fun findCheckFromBaseByFd(
        context: Context,
        documentNumberLong: Long,
        resultReceiver: AqsiDataResultReceiver.AqsiCallback<Cheque>
    ) {
        // The document number travels as a Long, and the service reads it from
        // ARG_DOCUMENT_NUMBER.
        val dataResultReceiver = AqsiDataResultReceiver(Handler(context.mainLooper), resultReceiver)
        val intent = createServiceIntent(ACTION_FIND_FD_FROM_CHECK_BASE_BY_FD, dataResultReceiver)
                .putExtra(ARG_DOCUMENT_NUMBER, documentNumberLong)
        startServiceOrReportError(context, intent) {
            resultReceiver.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Найти фискальный документ
     * @param context контекст приложения
     * @param id id фискального документа
     * @param resultReceiver результат операции
     */
    @JvmStatic
    fun findCheckFromBaseById(context: Context, id: String, resultReceiver: AqsiDataResultReceiver.AqsiCallback<Cheque>) {
        // The id is a String key into the RMK's own cheque store, not a fiscal document number.
        val dataResultReceiver = AqsiDataResultReceiver(Handler(context.mainLooper), resultReceiver)
        val intent = createServiceIntent(ACTION_FIND_FD_FROM_CHECK_BASE_BY_ID, dataResultReceiver)
                .putExtra(ARG_CHECK_ID, id)
        startServiceOrReportError(context, intent) {
            resultReceiver.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Найти фискальный документ
     * @param context контекст приложения
     * @param documentNumberLong номер документа
     * @param fiscalDocumentDataResultReceiverCallback результат операции
     */
    @JvmStatic
    fun findFiscalDocument(
        context: Context,
        documentNumberLong: Long,
        fiscalDocumentDataResultReceiverCallback: AqsiDataResultReceiver.AqsiCallback<FiscalDocumentTransportModel>
    ) {
        // Uses the same ARG_DOCUMENT_NUMBER key as findCheckFromBaseByFd, but a different action.
        // The result type here is FiscalDocumentTransportModel instead of Cheque.
        val resultReceiver = AqsiDataResultReceiver(Handler(context.mainLooper), fiscalDocumentDataResultReceiverCallback)
        val intent = createServiceIntent(ACTION_FIND_FISCAL_DOCUMENT, resultReceiver)
                .putExtra(ARG_DOCUMENT_NUMBER, documentNumberLong)
        startServiceOrReportError(context, intent) {
            fiscalDocumentDataResultReceiverCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Фискализация устройства
     * @param context контекст приложения
     * @param parametersFiscalTransport параметры фискализации
     * @param aqsiAqsiResultReceiverCallback результат операции
     */
    @JvmStatic
    fun fiscalizeDevice(
        context: Context,
        parametersFiscalTransport: ParametersFiscalTransport,
        aqsiAqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack
    ) {
        val resultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiAqsiResultReceiverCallback)
        // Parameters travel as Gson JSON rather than as a Parcelable. Renaming a field of
        // ParametersFiscalTransport changes the JSON that the service reads.
        val intent = createServiceIntent(ACTION_FISCALIZE_DEVICE, resultReceiver)
                .putExtra(ARG_FISCALIZATION_PARAMETERS_VALUES, Gson().toJson(parametersFiscalTransport))
        startServiceOrReportError(context, intent) {
            aqsiAqsiResultReceiverCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Получить значения кассовых регистров
     * @param context контекст приложения
     * @param registers номера запрашиваемых регистров
     * @param registersResultReceiverCallback результат операции
     */
    @JvmStatic
    fun getCashRegistersData(
        context: Context,
        registers: ArrayList<Int>,
        registersResultReceiverCallback: RegistersResultReceiver.RegistersResultReceiverCallBack
    ) {
        // The same register type goes both to the receiver and into the intent, so both ends of
        // the request agree on which kind of registers is being read.
        val resultReceiver = RegistersResultReceiver(Handler(context.mainLooper), CASH_REGISTER, registersResultReceiverCallback)
        // putIntegerArrayListExtra needs an ArrayList, which is why the parameter is not a plain
        // List. An empty list is sent as-is.
        val intent = createServiceIntent(ACTION_READ_REGISTERS, resultReceiver)
                .putExtra(ARG_REGISTERS_TYPE, CASH_REGISTER)
                .putIntegerArrayListExtra(ARG_REGISTERS_NUMBERS, registers)
        startServiceOrReportError(context, intent) {
            registersResultReceiverCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Получить значения данных устройства
     * @param context контекст приложения
     * @param resultReceiverCallback результат операции
     */
    @JvmStatic
    fun getDeviceData(context: Context, resultReceiverCallback: DeviceDataResultReceiver.DeviceDataCallBack) {
        // The callback is mandatory, so a start failure is always reported.
        val resultReceiver = DeviceDataResultReceiver(Handler(context.mainLooper), resultReceiverCallback)
        val intent = createServiceIntent(ACTION_GET_DEVICE_DATA, resultReceiver)
        startServiceOrReportError(context, intent) {
            resultReceiverCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Получить Uri изображения
     * @param context контекст приложения
     * @param inImage изображение
     * @param uniqImageName уникальное имя для файла изображения
     */
    @JvmStatic
    fun getImageUri(context: Context, inImage: Bitmap, uniqImageName: String): String? {
        // WRITE_EXTERNAL_STORAGE is needed before inserting into MediaStore. When it is missing,
        // nothing is written on either branch below.
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // A non-Activity context cannot show the permission dialog, so the missing permission
            // becomes a SecurityException.
            if (context !is Activity)
                throw SecurityException("WRITE_EXTERNAL_STORAGE permission is necessary")
            // The request is asynchronous and its answer arrives in onRequestPermissionsResult
            // with request code 101. This call returns null right away, and the caller has to call
            // again after the grant.
            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
            return null
        }

        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        // Returns the inserted image's URI as a string, or null when the insert fails.
        // uniqImageName is used as the image title.
        return MediaStore.Images.Media.insertImage(
            context.contentResolver,
            inImage,
            uniqImageName,
            null
        )
    }

    /**
     * Получить сумму наличных денег в кассе
     * @param context контекст приложения
     * @param resultReceiverCallback результат операции
     */
    @JvmStatic
    fun getMoneyAmount(context: Context, resultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {
        val resultReceiver = AqsiResultReceiver(Handler(context.mainLooper), resultReceiverCallback)
        val intent = createServiceIntent(ACTION_GET_MONEY_AMOUNT, resultReceiver)
        startServiceOrReportError(context, intent) {
            resultReceiverCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Получить данные операционных регистров
     * @param context контекст приложения
     * @param registers номера запрашиваемых регистров
     * @param registersResultReceiverCallback результат операции
     */
    @JvmStatic
    fun getOperationsRegistersData(
        context: Context,
        registers: ArrayList<Int>,
        registersResultReceiverCallback: RegistersResultReceiver.RegistersResultReceiverCallBack
    ) {
        // Same action as getCashRegistersData. Only the register type sent differs.
        val resultReceiver = RegistersResultReceiver(Handler(context.mainLooper), OPERATION_REGISTER, registersResultReceiverCallback)
        val intent = createServiceIntent(ACTION_READ_REGISTERS, resultReceiver)
                .putExtra(ARG_REGISTERS_TYPE, OPERATION_REGISTER)
                .putIntegerArrayListExtra(ARG_REGISTERS_NUMBERS, registers)
        startServiceOrReportError(context, intent) {
            registersResultReceiverCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Внесение наличных денег в кассу
     * @param context контекст приложения
     * @param cashAmountToInject сумма для внесения
     * @param fromWhom откуда внесены средства
     * @param reason причина внесения
     * @param resultReceiverCallback результат операции
     */
    @JvmStatic
    @JvmOverloads
    fun moneyInject(
        context: Context, cashAmountToInject: Long, fromWhom: String, reason: String,
        resultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null
    ) {
        // The callback is optional. Without it no receiver is attached, and a start failure is
        // silently dropped.
        val resultReceiver = resultReceiverCallback?.let { AqsiResultReceiver(Handler(context.mainLooper), it) }
        val intent = createServiceIntent(ACTION_MONEY_INJECT, resultReceiver)
                .putExtra(ARG_AMOUNT, cashAmountToInject)
                .putExtra(ARG_FROM_WHOM, fromWhom)
                .putExtra(ARG_REASON, reason)
        startServiceOrReportError(context, intent) {
            resultReceiverCallback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Выдача наличных денег из кассы
     * @param context контекст приложения
     * @param cashAmountToWithdraw сумма для выплаты
     * @param recipient кому выдаются средства
     * @param reason причина выплаты
     * @param category категория из списка категорий выплат
     * @param resultReceiverCallback результат операции
     */
    @JvmStatic
    @JvmOverloads
    fun moneyWithdraw(
        context: Context,
        cashAmountToWithdraw: Long,
        recipient: String,
        reason: String,
        category: String? = null,
        resultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null
    ) {
        // As in moneyInject, a null callback means no result and no start-failure report.
        val resultReceiver = resultReceiverCallback?.let { AqsiResultReceiver(Handler(context.mainLooper), it) }
        val intent = createServiceIntent(ACTION_MONEY_WITHDRAW, resultReceiver)
                .putExtra(ARG_AMOUNT, cashAmountToWithdraw)
                .putExtra(ARG_RECIPIENT, recipient)
                .putExtra(ARG_REASON, reason)
        // category is put only when given, so the service sees an absent key rather than null.
        category?.let { intent.putExtra(ARG_CATEGORY, it) }
        startServiceOrReportError(context, intent) {
            resultReceiverCallback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Печать чека по id
     * @param context контекст приложения
     * @param id id чека во внутренней базе
     * @param resultReceiver результат операции
     * @param copyOfCheck копия чека
     * @param printAfter список для печати после чека
     * @param printAsNonFiscal печатать как нефискализованный
     * @param ignoreSlip игнорировать слип
     */
    @JvmStatic
    @JvmOverloads
    fun printCheckFromDatabaseById(
        context: Context,
        id: String,
        resultReceiver: AqsiResultReceiver.ResultReceiverCallBack,
        copyOfCheck: Boolean = false,
        printAfter: ArrayList<BasePrintingModel>? = null,
        printAsNonFiscal: Boolean = false,
        ignoreSlip: Boolean = false
    ) {
        // Uses the same action as printCheckFromDatabaseByFd. The two differ only in whether the
        // lookup key is ARG_CHECK_ID or ARG_DOCUMENT_NUMBER.
        val aqsiResultReceiver = AqsiResultReceiver(Handler(context.mainLooper), resultReceiver)
        val intent = createServiceIntent(ACTION_PRINT_CHECK_FROM_BASE, aqsiResultReceiver)
                .putExtra(ARG_COPY_OF_CHECK, copyOfCheck)
                .putExtra(ARG_CHECK_ID, id)
                .putExtra(ARG_PRINT_AS_NON_FISCAL, printAsNonFiscal)
                .putExtra(ARG_IGNORE_SLIP, ignoreSlip)

        // The list goes as a Serializable ArrayList, so every element must be serializable when
        // the intent is sent. With null, the key is left out.
        printAfter?.let { intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, it) }
        startServiceOrReportError(context, intent) {
            resultReceiver.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Печать чека по номеру ФД
     * @param context контекст приложения
     * @param documentNumberLong номер ФД
     * @param resultReceiver результат операции
     * @param copyOfCheck копия чека
     * @param printAfter список для печати после чека
     * @param printAsNonFiscal печатать как нефискализованный
     * @param ignoreSlip игнорировать слип
     */
    @JvmStatic
    @JvmOverloads
    fun printCheckFromDatabaseByFd(
        context: Context,
        documentNumberLong: Long,
        resultReceiver: AqsiResultReceiver.ResultReceiverCallBack,
        copyOfCheck: Boolean = false,
        printAfter: ArrayList<BasePrintingModel>? = null,
        printAsNonFiscal: Boolean = false,
        ignoreSlip: Boolean = false
    ) {
        // Same action as the id variant, with the lookup done by the fiscal document number sent
        // as a Long.
        val aqsiResultReceiver = AqsiResultReceiver(Handler(context.mainLooper), resultReceiver)
        val intent = createServiceIntent(ACTION_PRINT_CHECK_FROM_BASE, aqsiResultReceiver)
                .putExtra(ARG_COPY_OF_CHECK, copyOfCheck)
                .putExtra(ARG_DOCUMENT_NUMBER, documentNumberLong)
                .putExtra(ARG_PRINT_AS_NON_FISCAL, printAsNonFiscal)
                .putExtra(ARG_IGNORE_SLIP, ignoreSlip)

        printAfter?.let { intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, it) }
        startServiceOrReportError(context, intent) {
            resultReceiver.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Печать выбранных данных
     * @param context контекст приложения
     * @param printingList список данных на печать
     * @param aqsiResultReceiverCallback результат операции
     */
    @JvmStatic
    fun printNonFiscalData(
        context: Context,
        printingList: ArrayList<BasePrintingModel>,
        aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack
    ) {
        // The list is sent as a Serializable ArrayList, so each element must serialize.
        val resultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiResultReceiverCallback)
        val intent = createServiceIntent(ACTION_PRINT_NON_FISCAL_DATA, resultReceiver)
                .putExtra(ARG_PRINTING_OBJECTS_LIST, printingList)
        startServiceOrReportError(context, intent) {
            aqsiResultReceiverCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Печать X-отчета
     * @param context контекст приложения
     * @param resultReceiverCallback результат операции
     */
    @JvmStatic
    @JvmOverloads
    fun printXReport(context: Context, resultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null) {
        // Without a callback the report is still requested, but nothing comes back.
        val resultReceiver = resultReceiverCallback?.let { AqsiResultReceiver(Handler(context.mainLooper), it) }
        val intent = createServiceIntent(ACTION_PRINT_X_REPORT, resultReceiver)
        startServiceOrReportError(context, intent) {
            resultReceiverCallback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Распечатать чек с параметрами печатаемой информации, указанной в строках. Передаются все необходимые данные для печати.
     * @param context контекст приложения
     * @param chequePositions - позиции в чеке
     * @param chequePrintCallBack Результат операции
     * @param chequeType тип чека из [ChequeType]
     * @param paymentMethod метод оплаты из [PaymentMethod]
     * @param stringBefore текст чека до фискализации, или null, если текст не требуется напечатать
     * @param qrCodeStringBefore строка значения QR кода, печатаемого до фискализации, или null, если текст не требуется напечатать
     * @param stringAfter текст после фискализации, или null, если текст не требуется напечатать
     * @param qrCodeStringAfter строка значения QR кода, печатаемого после фискализации, или null, если текст не требуется напечатать
     * @param clientContactForElectroReceipt контакт для отправки электронного чека (номер телефона или email-адрес)
     * @see ChequePrintResultReceiver.ChequePrintCallBack callback для получения результата выполнения операции
     */
    @Deprecated(message = "Use commons method: AqsiRMK.processCheque() instead", replaceWith = ReplaceWith("processCheque(context, chequePositions, chequePrintCallBack, chequeType, paymentMethod, clientContactForElectroReceipt, printingListBefore, printingListAfter, withoutChange)"))
    @JvmStatic
    fun processCheque(
        context: Context,
        chequePositions: ArrayList<ChequePosition>,
        chequePrintCallBack: ChequePrintResultReceiver.ChequePrintCallBack? = null,
        chequeType: Int = ChequeType.INPUT.id,
        paymentMethod: Int? = null,
        stringBefore: String? = null,
        qrCodeStringBefore: String? = null,
        stringAfter: String? = null,
        qrCodeStringAfter: String? = null,
        clientContactForElectroReceipt: String? = null
    ) {
        // Each list holds text first, then the QR code, when both are given.
        val printingListBefore = ArrayList<BasePrintingModel>()
        val printingListAfter = ArrayList<BasePrintingModel>()
        stringBefore?.let {
            printingListBefore.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
        }
        qrCodeStringBefore?.let {
            printingListBefore.add(QrShtrihCodePrintingModel(it, qrStrihCodeType = QrShtrihCodeType.QR_CODE))
        }
        stringAfter?.let {
            printingListAfter.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
        }
        qrCodeStringAfter?.let {
            printingListAfter.add(QrShtrihCodePrintingModel(it, qrStrihCodeType = QrShtrihCodeType.QR_CODE))
        }

        // This uses the implicit activity intent instead of the service, so no start-failure
        // callback exists. ActivityNotFoundException and the missing FLAG_ACTIVITY_NEW_TASK both
        // surface to the caller as exceptions.
        val intent = Intent(ACTION_PRINT_RECEIPT)
                .putExtra(ARG_GOODS, Gson().toJson(chequePositions))
        paymentMethod?.let { intent.putExtra(ARG_PAYMENT_METHOD, paymentMethod) }
        // false here because the callback is ChequePrintResultReceiver and not a Cheque callback.
        intent.putExtra(ARG_CHEQUE_TYPE, chequeType)
                .putExtra(ARG_IS_CHEQUE_CALLBACK, false)

        // Empty lists are not attached. The activity then sees no key at all rather than an empty
        // list.
        if (printingListBefore.isNotEmpty()) {
            intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, printingListBefore)
        }
        if (printingListAfter.isNotEmpty()) {
            intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, printingListAfter)
        }
        // Put even when null, so the key is always present.
        intent.putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)
        // Without a callback no receiver is attached, and the activity has nowhere to report a
        // result.
        chequePrintCallBack?.let {
            intent.putExtra(ARG_RESULT_RECEIVER, ChequePrintResultReceiver(Handler(context.mainLooper), it))
        }
        context.startActivity(intent)
    }

    /**
     * Фискализация чека в фоне, без отображения интерфейса РМК
     * @param context контекст приложения
     * @param positions позиции в чеке
     * @param callback результат операции
     * @param chequeType тип чека из [ChequeType]
     * @param payments платежи чека
     * @param printingListBefore что надо напечатать перед печатью чека
     * @param printingListAfter что надо напечатать после печати чека
     * @param clientContactForElectroReceipt контакт для отправки электронного чека (номер телефона или email-адрес)
     * @param clientName наименование контрагента
     * @param clientInn ИНН контрагента
     * @param settlementAddress адрес проведения расчетов
     * @param settlementPlace место проведения расчетов
     * @param taxSystem тип налоговой системы
     * @param additionalAttribute дополнительный реквизит чека
     * @param additionalUserAttribute дополнительный реквизит пользователя
     */
    @JvmStatic
    @JvmOverloads
    fun processChequeInBackground(
        context: Context,
        positions: ArrayList<ChequePosition>,
        callback: AqsiDataResultReceiver.AqsiCallback<Cheque>,
        chequeType: Int = ChequeType.INPUT.id,
        payments: ArrayList<Payment>,
        printingListBefore: ArrayList<BasePrintingModel>? = null,
        printingListAfter: ArrayList<BasePrintingModel>? = null,
        clientContactForElectroReceipt: String? = null,
        clientName: String? = null,
        clientInn: String? = null,
        settlementAddress: String? = null,
        settlementPlace: String? = null,
        taxSystem: TaxSystem? = null,
        additionalAttribute: String? = null,
        additionalUserAttribute: AdditionalUserAttribute? = null
    ) {
        // The callback receives a Cheque, which is why ARG_IS_CHEQUE_CALLBACK is true below.
        // payments is required and always serialized. An empty list is sent as "[]".
        val resultReceiver = AqsiDataResultReceiver(Handler(context.mainLooper), callback)
        val intent = createServiceIntent(ACTION_PRINT_RECEIPT_NO_UI, resultReceiver)
                .putExtra(ARG_IS_CHEQUE_CALLBACK, true)
                .putExtra(ARG_GOODS, Gson().toJson(positions))
                .putExtra(ARG_PAYMENTS, Gson().toJson(payments))
                .putExtra(ARG_CHEQUE_TYPE, chequeType)
        printingListBefore?.let { intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, it) }
        printingListAfter?.let { intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, it) }
        intent.putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)
        clientName?.let { intent.putExtra(ARG_CLIEN_NAME, it) }
        clientInn?.let { intent.putExtra(ARG_CLIEN_INN, it) }
        settlementAddress?.let { intent.putExtra(ARG_SETTLEMENT_ADDRESS, it) }
        settlementPlace?.let { intent.putExtra(ARG_SETTLEMENT_PLACE, it) }
        // Only the enum's id crosses the process boundary, not the enum itself.
        taxSystem?.let { intent.putExtra(ARG_TAX_SYSTEM, it.id) }
        additionalAttribute?.let { intent.putExtra(ARG_ADDITIONAL_ATTR, it) }
        additionalUserAttribute?.let { intent.putExtra(ARG_ADDITIONAL_USER_ATTR, it) }
        startServiceOrReportError(context, intent) {
            callback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Печать чека возврата товаров
     * @param context контекст приложения
     * @param chequePositions позиции в чеке
     * @param callback Результат операции
     * @param chequeType тип чека из [ChequeType]
     * @param paymentMethod метод оплаты из [PaymentMethod]
     * @param stringBefore текст перед печатью, или null, если текст не требуется напечатать
     * @param qrCodeStringBefore строка значения QR кода, печатаемого до фискализации, или null, если текст не требуется напечатать
     * @param stringAfter текст после фискализации, или null, если текст не требуется напечатать
     * @param qrCodeStringAfter строка значения QR кода, печатаемого после фискализации, или null, если текст не требуется напечатать
     * @param clientContactForElectroReceipt контакт для отправки электронного чека (номер телефона или email-адрес)
     */
    @Deprecated(message = "Added processChequeNoUi function", replaceWith = ReplaceWith("AqsiRMK.processChequeNoUi(context,chequePositions,resultReceiverCallback,chequeType, paymentMethod, printingListBefore,printingListAfter, clientContactForElectroReceipt)"))
    @JvmStatic
    @JvmOverloads
    fun processChequeRefund(
        context: Context, chequePositions: ArrayList<ChequePosition>,
        callback: AqsiResultReceiver.ResultReceiverCallBack? = null, chequeType: Int = ChequeType.INPUT.id,
        paymentMethod: Int? = null,
        stringBefore: String? = null,
        qrCodeStringBefore: String? = null,
        stringAfter: String? = null,
        qrCodeStringAfter: String? = null,
        clientContactForElectroReceipt: String? = null
    ) {
        // Sent to the service, not to an activity. ARG_PRINT_RECEIPT_REFUND_GOODS is a separate
        // action from the refund activity used by the cheque-based overloads.
        val intent = createServiceIntent(ACTION_PRINT_RECEIPT_REFUND_GOODS,
                callback?.let { AqsiResultReceiver(Handler(context.mainLooper), it) }).apply {
            putExtra(ARG_GOODS, Gson().toJson(chequePositions))
            paymentMethod?.let { putExtra(ARG_PAYMENT_METHOD, it) }
            putExtra(ARG_CHEQUE_TYPE, chequeType)
            putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)
        }
        val printingListBefore = ArrayList<BasePrintingModel>()
        val printingListAfter = ArrayList<BasePrintingModel>()
        stringBefore?.let { printingListBefore.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE)) }
        qrCodeStringBefore?.let {
            printingListBefore.add(QrShtrihCodePrintingModel(it, qrStrihCodeType = QrShtrihCodeType.QR_CODE))
        }
        stringAfter?.let { printingListAfter.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE)) }
        qrCodeStringAfter?.let {
            printingListAfter.add(QrShtrihCodePrintingModel(it, qrStrihCodeType = QrShtrihCodeType.QR_CODE))
        }
        // As in the sale path, empty lists are not attached.
        if (printingListBefore.isNotEmpty()) {
            intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, printingListBefore)
        }
        if (printingListAfter.isNotEmpty()) {
            intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, printingListAfter)
        }
        startServiceOrReportError(context, intent) {
            callback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Печать чека возврата по id, в отличие от [processChequeRefund], доступен возврат чеков paid-multiple
     *
     * @param context контекст приложения
     * @param chequeId id чека во внутренней базе
     * @param cashierName имя кассира
     * @param callback Результат операции
     * @param printingListBefore что надо напечатать перед печатью чека
     * @param printingListAfter что надо напечатать после печати чека
     */
    @JvmStatic
    @JvmOverloads
    fun processChequeRefundById(
        context: Context,
        chequeId: String,
        cashierName: String,
        callback: AqsiDataResultReceiver.AqsiCallback<Cheque>,
        printingListBefore: ArrayList<BasePrintingModel>? = null,
        printingListAfter: ArrayList<BasePrintingModel>? = null
    ) {
        // An implicit activity intent built without createServiceIntent, so the receiver is
        // attached by hand. A failure to start comes back as an exception, never through
        // callback.onError.
        val intent = Intent(ACTION_PRINT_RECEIPT_REFUND)
        intent.putExtra(ARG_CHEQUE_ID, chequeId)
            .putExtra(ARG_CASHIER_NAME, cashierName)
        printingListBefore?.let { intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, it) }
        printingListAfter?.let { intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, it) }
        // Always attached, because the callback parameter is non-null.
        intent.putExtra(ARG_RESULT_RECEIVER, AqsiDataResultReceiver(Handler(context.mainLooper), callback))
        context.startActivity(intent)
    }

    /**
     * Печать отчета о текущем состоянии расчетов
     * @param context контекст приложения
     * @param aqsiResultReceiverCallback результат операции
     */
    @JvmStatic
    fun reportCurrentStatusOfSettlements(context: Context, aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack) {
        // The callback is required, so start failures are always reported.
        val resultReceiver = AqsiResultReceiver(Handler(context.mainLooper), aqsiResultReceiverCallback)
        val intent = createServiceIntent(ACTION_PRINT_REPORT_CURRENT_STATUS_OF_SETTLEMENTS, resultReceiver)
        startServiceOrReportError(context, intent) {
            aqsiResultReceiverCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Записать информацию в фискальный документ
     *
     *
     * @param context контекст приложения
     * @param chequeType тип чека из [ChequeType]
     * @param chequePositions - позиции в чеке
     * @param payments - массив с типом оплаты и ее суммой
     * @param tax тип налога
     * @param chequePrintCallBack результат операции
     * @param cashierInn ИНН кассира
     * @param clientContactForElectroReceipt контакт для отправки электронного чека (номер телефона или email-адрес)
     * @see ChequePrintResultReceiver.ChequePrintCallBack callback для получения результата выполнения операции
     */
    @Deprecated(message = "Use commons method: AqsiRMK.saveChequeToFn() instead", replaceWith = ReplaceWith("saveChequeToFn(context, chequeType, chequePositions, payments, tax, aqsiDataPrintCallBack, cashierInn, clientContactForElectroReceipt, fastModeWithoutDataInCallback)"))
    @JvmStatic
    fun saveChequeToFn(
        context: Context,
        chequeType: Int = ChequeType.INPUT.id,
        chequePositions: ArrayList<ChequePosition>,
        payments: ArrayList<Payment>,
        tax: Int,
        chequePrintCallBack: ChequePrintResultReceiver.ChequePrintCallBack? = null,
        cashierInn: String? = null,
        clientContactForElectroReceipt: String? = null
    ) {
        // The older ChequePrintResultReceiver shape. It shares ACTION_SAVE_TO_FN with the
        // data-callback overload.
        val resultReceiver = chequePrintCallBack?.let {
            ChequePrintResultReceiver(Handler(context.mainLooper), it)
        }
        val intent = createServiceIntent(ACTION_SAVE_TO_FN, resultReceiver)
                .putExtra(ARG_CHEQUE_TYPE, chequeType)
                .putExtra(ARG_GOODS, Gson().toJson(chequePositions))
                .putExtra(ARG_PAYMENTS, Gson().toJson(payments))
                .putExtra(ARG_TAX, tax)
        cashierInn?.let { intent.putExtra(ARG_CASHIER_INN, it) }
        intent.putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)
        startServiceOrReportError(context, intent) {
            chequePrintCallBack?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Закрыть смену (Z-отчет)
     * @param context контекст приложения
     * @param callback результат операции
     * @param printZreport печатать суммы при закрытии смены
     */
    @JvmStatic
    @JvmOverloads
    fun shiftClose(
        context: Context,
        callback: AqsiDataResultReceiver.AqsiCallback<ParamsShiftClose>? = null,
        printZreport: Boolean? = null
    ) {
        // The result arrives as ParamsShiftClose on the main thread.
        val resultReceiver = callback?.let { AqsiDataResultReceiver(Handler(context.mainLooper), it) }
        val intent = createServiceIntent(ACTION_SHIFT_CLOSE, resultReceiver)
        // With null the key is left out, so the RMK side applies its own default for printing
        // sums.
        printZreport?.let { intent.putExtra(ARG_PRINT_SUMS_IN_CLOSE_SHIFT, it) }
        startServiceOrReportError(context, intent) {
            callback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Закрыть смену (Z-отчет)
     * @param context контекст приложения
     * @param callback результат операции
     */
    @Deprecated(message = "Use commons method: AqsiRMK.shiftClose() instead", replaceWith = ReplaceWith("shiftClose(context, dataResultReceiverCallback)"))
    @JvmStatic
    fun shiftClose(context: Context, callback: ShiftCloseResultReceiver.ShiftCloseCallBack? = null) {
        // Same action as the overload above. Only the receiver class, and so the shape of the
        // callback data, differs.
        val resultReceiver = callback?.let { ShiftCloseResultReceiver(Handler(context.mainLooper), it) }
        val intent = createServiceIntent(ACTION_SHIFT_CLOSE, resultReceiver)
        startServiceOrReportError(context, intent) {
            callback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Открыть смену
     * @param context контекст приложения
     * @param callback результат операции
     */
    @JvmStatic
    @JvmOverloads
    fun shiftOpen(context: Context, callback: AqsiDataResultReceiver.AqsiCallback<ParamsShiftOpen>? = null) {
        // Without a callback the shift is still opened, but no result or start failure is
        // reported.
        val resultReceiver = callback?.let { AqsiDataResultReceiver(Handler(context.mainLooper), it) }
        val intent = createServiceIntent(ACTION_SHIFT_OPEN, resultReceiver)
        startServiceOrReportError(context, intent) {
            callback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Открыть смену
     * @param context контекст приложения
     * @param callback результат операции
     */
    @Deprecated(message = "Use commons method: AqsiRMK.shiftOpen() instead", replaceWith = ReplaceWith("shiftOpen(context, dataResultReceiverCallback)"))
    @JvmStatic
    fun shiftOpen(context: Context, callback: ShiftOpenResultReceiver.ShiftOpenCallBack? = null) {
        // Same action as the non-deprecated shiftOpen, with the older receiver class.
        val resultReceiver = callback?.let { ShiftOpenResultReceiver(Handler(context.mainLooper), it) }
        val intent = createServiceIntent(ACTION_SHIFT_OPEN, resultReceiver)
        startServiceOrReportError(context, intent) {
            callback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Записать информацию в фискальный документ
     *
     * @param context контекст приложения
     * @param chequeType тип чека из [ChequeType]
     * @param chequePositions - позиции в чеке
     * @param payments - массив с типом оплаты и ее суммой
     * @param tax тип налога
     * @param chequePrintCallBack результат операции
     * @param cashierInn ИНН кассира
     * @param clientContactForElectroReceipt контакт для отправки электронного чека (номер телефона или email-адрес)
     * @param fastModeWithoutDataInCallback быстрый режим, при котором в callback не пробрасывается информация
     * @param clientName наименование контрагента
     * @param clientInn ИНН контрагента
     * @see AqsiDataResultReceiver.AqsiCallback&lt;ParamsChequePrint&gt; callback для получения результата выполнения операции
     */
    @Deprecated(message = "Use fiscalizeCheque")
    @JvmStatic
    @JvmOverloads
    fun saveChequeToFn(
        context: Context,
        chequeType: Int = ChequeType.INPUT.id,
        chequePositions: ArrayList<ChequePosition>,
        payments: ArrayList<Payment>,
        tax: Int,
        chequePrintCallBack: AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint>? = null,
        cashierInn: String? = null,
        clientContactForElectroReceipt: String? = null,
        fastModeWithoutDataInCallback: Boolean? = false,
        clientName: String? = null,
        clientInn: String? = null
    ) {
        // The receiver exists only when a callback is given. Without one the service cannot report
        // the cheque result.
        val resultReceiver = chequePrintCallBack?.let {
            AqsiDataResultReceiver(Handler(context.mainLooper), it)
        }
        val intent = createServiceIntent(ACTION_SAVE_TO_FN, resultReceiver)
                .putExtra(ARG_CHEQUE_TYPE, chequeType)
                .putExtra(ARG_GOODS, Gson().toJson(chequePositions))
                .putExtra(ARG_PAYMENTS, Gson().toJson(payments))
                .putExtra(ARG_TAX, tax)
                .putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)
                .putExtra(ARG_SAVE_CHEQUE_WITHOUT_DATA, fastModeWithoutDataInCallback)
        cashierInn?.let { intent.putExtra(ARG_CASHIER_INN, it) }
        clientName?.let { intent.putExtra(ARG_CLIEN_NAME, it) }
        clientInn?.let { intent.putExtra(ARG_CLIEN_INN, it) }
        startServiceOrReportError(context, intent) {
            chequePrintCallBack?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Печать чека без отображения интерфейса РМК
     *
     * @param context контекст приложения
     * @param chequePositions позиции в чеке
     * @param aqsiResultReceiverCallback обработчик результата
     * @param chequeType тип чека из [ChequeType]
     * @param paymentMethod метод оплаты из [PaymentMethod]
     * @param printingListBefore Что надо напечатать перед печатью чека
     * @param printingListAfter Что надо напечатать после печати чека
     * @param clientContactForElectroReceipt Контакт клиента для отправки электронного чека (номер телефона или email-адрес)
     * @param clientName наименование контрагента
     * @param clientInn ИНН контрагента
     */
    @Deprecated(message = "Use commons method: AqsiRMK.processCheque() instead", replaceWith = ReplaceWith("processCheque(context,  chequePositions, aqsiResultReceiverCallback, chequeType, payments, printingListBefore, printingListAfter, clientContactForElectroReceipt, clientName, clientInn)"))
    fun processChequeNoUi(
        context: Context,
        chequePositions: ArrayList<ChequePosition>,
        aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null,
        chequeType: Int = ChequeType.INPUT.id,
        paymentMethod: Int? = null,
        printingListBefore: ArrayList<BasePrintingModel>? = null,
        printingListAfter: ArrayList<BasePrintingModel>? = null,
        clientContactForElectroReceipt: String? = null,
        clientName: String? = null,
        clientInn: String? = null
    ) {
        val intent = createServiceIntent(ACTION_PRINT_RECEIPT_NO_UI,
                aqsiResultReceiverCallback?.let { AqsiResultReceiver(Handler(context.mainLooper), it) })
                .putExtra(ARG_GOODS, Gson().toJson(chequePositions))

        // single payment covering the whole cheque sum
        val totalSum = chequePositions.sumByDouble { (it.price?.toDouble() ?: 0.0) * it.quantity }
        // Example: positions at price 100.0 × 2 and 50.5 × 1 give a single payment of 250.5. A
        // position with a null price adds 0. The sum uses only price and quantity.
        val payments = ArrayList<Payment>().apply {
            // With no paymentMethod the whole sum is booked as cash.
            val payment = Payment(paymentMethod ?: PaymentMethod.CASH.id, totalSum)
            add(payment)
        }
        intent.putExtra(ARG_PAYMENTS, Gson().toJson(payments))

        // This overload never puts ARG_IS_CHEQUE_CALLBACK, so the service sees that key as absent.
        intent.putExtra(ARG_CHEQUE_TYPE, chequeType).apply {
            printingListBefore?.let { this.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, it) }
            printingListAfter?.let { this.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, it) }
            this.putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)
            clientName?.let {
                putExtra(ARG_CLIEN_NAME, it)
            }
            clientInn?.let {
                putExtra(ARG_CLIEN_INN, it)
            }
        }
        startServiceOrReportError(context, intent) {
            aqsiResultReceiverCallback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Чтение данных таблицы, ячейки, строки, поля
     * @param context контекст приложения
     * @param tableNumber номер таблицы
     * @param columnNumber номер строки
     * @param rowNumber номер поля
     * @param aqsiDataCallback результат операции
     * @see AqsiDataResultReceiver.AqsiCallback<String> callback для получения результата выполнения операции
     */
    fun readTable(
        context: Context,
        tableNumber: Int,
        columnNumber: Int,
        rowNumber: Int,
        aqsiDataCallback: AqsiDataResultReceiver.AqsiCallback<String>
    ) {
        // The value read from the table comes back to the callback as a String.
        val resultReceiver = AqsiDataResultReceiver(Handler(context.mainLooper), aqsiDataCallback)
        val intent = createServiceIntent(ACTION_READ_TABLE, resultReceiver)
                .putExtra(TABLE_NUMBER, tableNumber)
                .putExtra(ROW_NUMBER, columnNumber)
                .putExtra(FIELD_NUMBER, rowNumber)
        startServiceOrReportError(context, intent) {
            aqsiDataCallback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Запуск загрузки мастер-ключей
     * @param context контекст приложения
     */
    fun loadMasterKeys(context: Context) {
        // A plain broadcast with no target package and no receiver. The caller gets no result and
        // no failure signal.
        context.sendBroadcast(Intent(ACTION_LOAD_MASTER_KEY))
    }

    /**
     * Перезагрузить информацию по рабочим ключам
     * @param context контекст приложения
     */
    fun reloadWorkKeys(context: Context) {
        // Like loadMasterKeys, fire-and-forget with no reply path.
        context.sendBroadcast(Intent(ACTION_RELOAD_WORK_KEYS))
    }

    /**
     * Запись данных в таблицу, ячейку, строку, поле
     * @param context контекст приложения
     * @param tableNumber номер таблицы
     * @param columnNumber номер строки
     * @param rowNumber номер поля
     * @param data данные для записи
     * @param resultReceiver результат операции
     */
    fun writeTable(
        context: Context,
        tableNumber: Int,
        columnNumber: Int,
        rowNumber: Int,
        data: String,
        resultReceiver: AqsiResultReceiver.ResultReceiverCallBack
    ) {
        // data is always sent as a String, under the DATA key.
        val aqsiResultReceiver = AqsiResultReceiver(Handler(context.mainLooper), resultReceiver)
        val intent = createServiceIntent(ACTION_WRITE_TABLE, aqsiResultReceiver).apply {
            putExtra(TABLE_NUMBER, tableNumber)
            putExtra(ROW_NUMBER, columnNumber)
            putExtra(FIELD_NUMBER, rowNumber)
            putExtra(DATA, data)
        }
        startServiceOrReportError(context, intent) {
            resultReceiver.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Печать нефискальных данных, собранных через [PrintCompose]
     * @param context контекст приложения
     * @param callback результат операции
     * @param block заполнение списка данных на печать
     */
    fun print(
        context: Context,
        callback: AqsiResultReceiver.ResultReceiverCallBack,
        block: PrintCompose.() -> Unit
    ) {
        // block runs synchronously before anything is sent. An exception thrown in block stops the
        // call before any intent is built.
        val compose = PrintCompose()
        block.invoke(compose)
        // Delegates to printNonFiscalData, so start failures reach callback.onError.
        printNonFiscalData(context, compose.build(), callback)
    }

    /**
     * Фискализация чека
     * @param context контекст приложения
     * @param type тип чека из [ChequeType]
     * @param positions - позиции в чеке
     * @param chequeClose объект закрытия чека с видами оплат и их значениями
     * @param clientContact контакт для отправки электронного чека (номер телефона или email-адрес)
     * @param clientName наименование контрагента
     * @param clientInn ИНН контрагента
     * @param settlementAddress адрес проведения расчетов
     * @param settlementPlace место проведения расчетов
     * @param additionalAttribute дополнительный реквизит чека
     * @param additionalUserAttribute дополнительный реквизит пользователя
     * @param callback результат операции
     */
    fun fiscalizeCheque(
        context: Context,
        type: ChequeType,
        positions: ArrayList<ChequePosition>,
        chequeClose: ChequeClose,
        clientContact: String? = null,
        clientName: String? = null,
        clientInn: String? = null,
        settlementAddress: String? = null,
        settlementPlace: String? = null,
        additionalAttribute: String? = null,
        additionalUserAttribute: AdditionalUserAttribute? = null,
        callback: AqsiDataResultReceiver.AqsiCallback<Cheque>
    ) {
        // The positions go under ARG_CHEQUE here, while every other cheque path uses ARG_GOODS.
        // ChequeClose travels as Gson JSON, so its field names are part of what the service
        // parses.
        val resultReceiver = AqsiDataResultReceiver(Handler(context.mainLooper), callback)
        val intent = createServiceIntent(ACTION_FISCALIZE_CHEQUE, resultReceiver)
                .putExtra(ARG_CHEQUE_CLOSE, Gson().toJson(chequeClose))
                .putExtra(ARG_CHEQUE, Gson().toJson(positions))
                .putExtra(ARG_CHEQUE_TYPE, type.id)
                .putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContact)
                .putExtra(ARG_CLIEN_NAME, clientName)
                .putExtra(ARG_CLIEN_INN, clientInn)
                .putExtra(ARG_SETTLEMENT_ADDRESS, settlementAddress)
                .putExtra(ARG_SETTLEMENT_PLACE, settlementPlace)
                .putExtra(ARG_ADDITIONAL_ATTR, additionalAttribute)
                .putExtra(ARG_ADDITIONAL_USER_ATTR, additionalUserAttribute)
        startServiceOrReportError(context, intent) {
            callback.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Распечатать чек с параметрами печатаемой информации, указанной в строках. Передаются все необходимые данные для печати.
     * @param context контекст приложения
     * @param chequePositions - позиции в чеке
     * @param chequePrintCallBack Результат операции
     * @param chequeType тип чека из [ChequeType]
     * @param paymentMethod метод оплаты из [PaymentMethod] или null, в случае, если payments не пустой список
     * @param clientContactForElectroReceipt контакт для отправки электронного чека (номер телефона или email-адрес)
     * @param printingListBefore список с изображениями, текстом, qr кодом и т.п. для печати до фискализации
     * @param printingListAfter список с изображениями, текстом, qr кодом и т.п. для печати после фискализации
     * @param withoutChange признак чека без сдачи (при оплате картой, для исключения сдачи)
     * @param payments платежи для формирования смешанных чеков
     * @param clientName наименование контрагента
     * @param clientInn ИНН контрагента
     * @see AqsiDataResultReceiver.AqsiCallback callback для получения результата выполнения операции
     */
    @Deprecated(message = "Use commons method: AqsiRMK.processCheque() instead")
    @JvmStatic
    @JvmOverloads
    fun processCheque(
        context: Context,
        chequePositions: ArrayList<ChequePosition>,
        chequePrintCallBack: AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint>? = null,
        chequeType: Int = ChequeType.INPUT.id,
        paymentMethod: Int? = null,
        clientContactForElectroReceipt: String? = null,
        printingListBefore: ArrayList<BasePrintingModel>? = null,
        printingListAfter: ArrayList<BasePrintingModel>? = null,
        withoutChange: Boolean? = null,
        clientName: String? = null,
        clientInn: String? = null,
        payments: ArrayList<Payment>? = null
    ) {
        // Nothing is sent without an active cashier. The callback gets
        // ActiveCashierNotFoundException instead. With a null callback the call silently does
        // nothing.
        if (ActiveCashierDB.getActiveCashierUuid(context) == null) {
            chequePrintCallBack?.onError(ActiveCashierNotFoundException())
        } else {
            val gson = Gson()
            val intent = Intent(ACTION_PRINT_RECEIPT)
                .putExtra(ARG_GOODS, gson.toJson(chequePositions))
            paymentMethod?.let { intent.putExtra(ARG_PAYMENT_METHOD, paymentMethod) }
            intent.putExtra(ARG_CHEQUE_TYPE, chequeType)
                .putExtra(ARG_IS_CHEQUE_CALLBACK, false)
                .putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)

            printingListBefore?.let {
                intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, printingListBefore)
            }

            printingListAfter?.let {
                intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, printingListAfter)
            }

            withoutChange?.let {
                intent.putExtra(ARG_WITHOUT_CHANGE, it)
            }

            clientName?.let {
                intent.putExtra(ARG_CLIEN_NAME, it)
            }

            clientInn?.let {
                intent.putExtra(ARG_CLIEN_INN, it)
            }

            chequePrintCallBack?.let {
                intent.putExtra(ARG_RESULT_RECEIVER, AqsiDataResultReceiver(Handler(context.mainLooper), it))
            }

            payments?.let {
                intent.putExtra(ARG_PAYMENTS_ARRAY, gson.toJson(payments))
            }

            context.startActivity(intent)
        }
    }

    /**
     * Распечатать чек с параметрами печатаемой информации, указанной в строках. Передаются все необходимые данные для печати.
     * @param context контекст приложения
     * @param goodsArrayJSON - позиции в чеке сформированны в виде json
     * @param chequePrintCallBack Результат операции
     * @param chequeType тип чека из [ChequeType]
     * @param paymentMethod метод оплаты из [PaymentMethod]
     * @param clientContactForElectroReceipt контакт для отправки электронного чека (номер телефона или email-адрес)
     * @param printingListBefore список с изображениями, текстом, qr кодом и т.п. для печати до фискализации
     * @param printingListAfter список с изображениями, текстом, qr кодом и т.п. для печати после фискализации
     * @param withoutChange признак чека без сдачи (при оплате картой, для исключения сдачи)
     * @param clientName наименование контрагента
     * @param clientInn ИНН контрагента
     * @param settlementAddress адрес проведения расчетов
     * @param settlementPlace место проведения расчетов
     * @param taxSystem тип налоговой системы
     * @see AqsiDataResultReceiver.AqsiCallback callback для получения результата выполнения операции
     */
    @JvmStatic
    @JvmOverloads
    fun processCheque(
        context: Context,
        goodsArrayJSON: String,
        chequePrintCallBack: AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint>? = null,
        chequeType: Int = ChequeType.INPUT.id,
        paymentMethod: Int? = null,
        clientContactForElectroReceipt: String? = null,
        printingListBefore: ArrayList<BasePrintingModel>? = null,
        printingListAfter: ArrayList<BasePrintingModel>? = null,
        withoutChange: Boolean? = null,
        clientName: String? = null,
        clientInn: String? = null,
        settlementAddress: String? = null,
        settlementPlace: String? = null,
        taxSystem: TaxSystem? = null
    ) {
        // The goods JSON is passed on verbatim, without parsing. There is no active-cashier check
        // here, unlike the list-based overloads.
        val intent = Intent(ACTION_PRINT_RECEIPT)
                .putExtra(ARG_GOODS, goodsArrayJSON)
        paymentMethod?.let { intent.putExtra(ARG_PAYMENT_METHOD, paymentMethod) }
        intent.putExtra(ARG_CHEQUE_TYPE, chequeType)
                .putExtra(ARG_IS_CHEQUE_CALLBACK, false)

        printingListBefore?.let {
            intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, printingListBefore)
        }

        printingListAfter?.let {
            intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, printingListAfter)
        }

        withoutChange?.let {
            intent.putExtra(ARG_WITHOUT_CHANGE, it)
        }

        intent.putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)

        clientName?.let {
            intent.putExtra(ARG_CLIEN_NAME, it)
        }

        clientInn?.let {
            intent.putExtra(ARG_CLIEN_INN, it)
        }

        // The Cheque-free ParamsChequePrint callback matches the false value of
        // ARG_IS_CHEQUE_CALLBACK above.
        chequePrintCallBack?.let {
            intent.putExtra(ARG_RESULT_RECEIVER, AqsiDataResultReceiver(Handler(context.mainLooper), it))
        }

        settlementAddress?.let {
            intent.putExtra(ARG_SETTLEMENT_ADDRESS, settlementAddress)
        }

        settlementPlace?.let {
            intent.putExtra(ARG_SETTLEMENT_PLACE, settlementPlace)
        }

        // Only the tax system's id is sent.
        taxSystem?.let {
            intent.putExtra(ARG_TAX_SYSTEM, it.id)
        }
        context.startActivity(intent)
    }

    /**
     * Печать чека без отображения интерфейса РМК
     *
     * @param context контекст приложения
     * @param chequePositions позиции в чеке
     * @param aqsiDataResultReceiverCallback обработчик результата
     * @param chequeType тип чека из [ChequeType]
     * @param payments платежи для формирования смешанных чеков
     * @param printingListBefore Что надо напечатать перед печатью чека
     * @param printingListAfter Что надо напечатать после печати чека
     * @param clientContactForElectroReceipt Контакт клиента для отправки электронного чека (номер телефона или email-адрес)
     * @param clientName наименование контрагента
     * @param clientInn ИНН контрагента
     */
    @Deprecated(message = "Use processChequeInBackground instead")
    fun processChequeNoUi(
        context: Context,
        chequePositions: ArrayList<ChequePosition>,
        aqsiDataResultReceiverCallback: AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint>? = null,
        chequeType: Int = ChequeType.INPUT.id,
        payments: ArrayList<Payment>,
        printingListBefore: ArrayList<BasePrintingModel>? = null,
        printingListAfter: ArrayList<BasePrintingModel>? = null,
        clientContactForElectroReceipt: String? = null,
        clientName: String? = null,
        clientInn: String? = null
    ) {
        // Deprecated, but unlike the first processChequeNoUi it takes explicit payments. Mixed
        // payments therefore reach the service unchanged.
        val intent = createServiceIntent(
                ACTION_PRINT_RECEIPT_NO_UI,
                aqsiDataResultReceiverCallback?.let { AqsiDataResultReceiver(Handler(context.mainLooper), it) })
                .putExtra(ARG_GOODS, Gson().toJson(chequePositions))
        intent.putExtra(ARG_PAYMENTS, Gson().toJson(payments))

        // false matches the ParamsChequePrint callback type.
        intent.putExtra(ARG_CHEQUE_TYPE, chequeType)
                .putExtra(ARG_IS_CHEQUE_CALLBACK, false)

        printingListBefore?.let { intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, it) }
        printingListAfter?.let { intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, it) }

        intent.putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)

        clientName?.let {
            intent.putExtra(ARG_CLIEN_NAME, it)
        }

        clientInn?.let {
            intent.putExtra(ARG_CLIEN_INN, it)
        }

        startServiceOrReportError(context, intent) {
            aqsiDataResultReceiverCallback?.onError(AqsiException(START_EXTERNAL_OPERATIONS_INTENT_SERVICE_ERROR))
        }
    }

    /**
     * Распечатать чек с параметрами печатаемой информации, указанной в строках. Передаются все необходимые данные для печати.
     * @param context контекст приложения
     * @param chequePositions - массив позиций в чеке
     * @param callback обработчик результата
     * @param params параметры обработки чека
     * @see AqsiDataResultReceiver.AqsiCallback&lt;Cheque&gt; callback для получения результата выполнения операции
     */
    @JvmStatic
    fun processCheque(
        context: Context,
        chequePositions: ArrayList<ChequePosition>,
        callback: AqsiDataResultReceiver.AqsiCallback<Cheque>,
        params: ChequeProcessingParams? = null
    ) {
        // Same guard as the deprecated overload, but here the callback is required, so a missing
        // cashier is always reported.
        if (ActiveCashierDB.getActiveCashierUuid(context) == null) {
            callback.onError(ActiveCashierNotFoundException())
        } else {
            val gson = Gson()
            // This goes to an activity through an implicit intent, not to the service. No
            // FLAG_ACTIVITY_NEW_TASK is added, so the context is expected to be an Activity. An
            // ActivityNotFoundException is not caught here and reaches the caller.
            val intent = Intent(ACTION_PRINT_RECEIPT)
                .putExtra(ARG_GOODS, gson.toJson(chequePositions))
                .putExtra(ARG_RESULT_RECEIVER, AqsiDataResultReceiver(Handler(context.mainLooper), callback))
                .putExtra(ARG_IS_CHEQUE_CALLBACK, true)

            // A null params behaves the same as a default ChequeProcessingParams. Every optional
            // extra below is then left out unless that default sets it.
            val p = params ?: ChequeProcessingParams()

            // Sent as Int, the same type the other overloads put under ARG_PAYMENT_METHOD.
            p.paymentMethod?.let { intent.putExtra(ARG_PAYMENT_METHOD, it.toInt()) }
            intent.putExtra(ARG_CHEQUE_TYPE, p.chequeType)
            p.printingListBefore?.let { intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, it) }
            p.printingListAfter?.let { intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, it) }
            p.withoutChange?.let { intent.putExtra(ARG_WITHOUT_CHANGE, it) }
            // The contact key is put only when non-null. The older overloads always put it, even
            // as null.
            p.clientContactForElectroReceipt?.let {
                intent.putExtra(
                        ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT,
                        it
                )
            }
            p.clientName?.let { intent.putExtra(ARG_CLIEN_NAME, it) }
            p.clientInn?.let { intent.putExtra(ARG_CLIEN_INN, it) }
            // The activity path carries payments under ARG_PAYMENTS_ARRAY. The service paths use
            // ARG_PAYMENTS, so the two keys are not interchangeable.
            p.payments?.let { intent.putExtra(ARG_PAYMENTS_ARRAY, gson.toJson(it)) }
            p.settlementAddress?.let { intent.putExtra(ARG_SETTLEMENT_ADDRESS, it) }
            p.settlementPlace?.let { intent.putExtra(ARG_SETTLEMENT_PLACE, it) }
            p.taxSystem?.let { intent.putExtra(ARG_TAX_SYSTEM, it.id) }
            p.additionalAttribute?.let { intent.putExtra(ARG_ADDITIONAL_ATTR, it) }
            p.additionalUserAttribute?.let { intent.putExtra(ARG_ADDITIONAL_USER_ATTR, it) }
            context.startActivity(intent)
        }
    }

    /**
     * Печать чека (обратная совместимость)
     * @param context контекст приложения
     * @param cheque чек в формате фискального документа
     * @param cashierName имя кассира
     * @param resultReceiverCallback Результат операции
     * @param stringBefore текст перед печатью, или null, если текст не требуется напечатать
     * @param qrCodeStringBefore строка значения QR кода, печатаемого до фискализации, или null, если текст не требуется напечатать
     * @param stringAfter текст после фискализации, или null, если текст не требуется напечатать
     * @param qrCodeStringAfter строка значения QR кода, печатаемого после фискализации, или null, если текст не требуется напечатать
     * @param chequeType тип чека из [ChequeType]
     * @see ResultReceiverCallBack callback для получения результата выполнения операции
     */
    @Deprecated(message = "Use commons method: AqsiRMK.processChequeRefund() instead", replaceWith = ReplaceWith("processChequeRefund(context, cheque, cashierName, resultReceiverCallback, chequeType, printingListBefore, printingListAfter)"))
    @JvmStatic
    fun processChequeRefund(
        context: Context,
        cheque: Cheque,
        cashierName: String? = null,
        resultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null,
        chequeType: Int = ChequeType.REFUND.id,
        stringBefore: String? = null,
        qrCodeStringBefore: String? = null,
        stringAfter: String? = null,
        qrCodeStringAfter: String? = null
    ) {
        // The whole Cheque is sent as JSON. Its field names are read by the refund activity.
        val gson = GsonBuilder().create()
        val intent = Intent(ACTION_PRINT_RECEIPT_REFUND)
        Log.e(TAG, gson.toJson(cheque))
        intent.putExtra(ARG_CHEQUE, gson.toJson(cheque))
                .putExtra(ARG_CASHIER_NAME, cashierName)
                .putExtra(ARG_CHEQUE_TYPE, chequeType)
                .putExtra(ARG_PAYMENT_METHOD, cheque.content.checkClose?.payments?.get(0)?.type)

        val printingListBefore = ArrayList<BasePrintingModel>()
        val printingListAfter = ArrayList<BasePrintingModel>()
        stringBefore?.let {
            printingListBefore.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
        }
        qrCodeStringBefore?.let {
            printingListBefore.add(QrShtrihCodePrintingModel(it, qrStrihCodeType = QrShtrihCodeType.QR_CODE))
        }
        stringAfter?.let {
            printingListAfter.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
        }
        qrCodeStringAfter?.let {
            printingListAfter.add(QrShtrihCodePrintingModel(it, qrStrihCodeType = QrShtrihCodeType.QR_CODE))
        }

        if (printingListBefore.isNotEmpty()) {
            intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, printingListBefore)
        }
        if (printingListAfter.isNotEmpty()) {
            intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, printingListAfter)
        }
        resultReceiverCallback?.let {
            intent.putExtra(ARG_RESULT_RECEIVER, AqsiResultReceiver(Handler(context.mainLooper), it))
        }
        context.startActivity(intent)
    }

    /**
     * Печать чека возврата (обратная совместимость).
     * В отличие от [processChequeRefundById], не поддерживает возврат чеков paid-multiple
     *
     * @param context контекст приложения
     * @param cheque чек в формате фискального документа
     * @param cashierName имя кассира
     * @param aqsiResultReceiverCallback Результат операции
     * @param chequeType тип чека из [ChequeType]
     * @param printingListBefore символы, изображения и штрихкоды, которые надо напечатать перед фискализацией
     * @param printingListAfter символы, изображения и штрихкоды, которые надо напечатать после фискализации
     * @param clientName наименование контрагента
     * @param clientInn ИНН контрагента
     * @see ResultReceiverCallBack callback для получения результата выполнения операции
     */
    @Deprecated(message = "This method doesn't allow to make refund for a cheque, paid with multiple payments. Use processChequeRefundById instead", replaceWith = ReplaceWith("processChequeRefundById(context, id, cashierName, callback, printingListBefore, printingListAfter)"))
    @JvmStatic
    @JvmOverloads
    fun processChequeRefund(
        context: Context,
        cheque: Cheque,
        cashierName: String? = null,
        aqsiResultReceiverCallback: AqsiResultReceiver.ResultReceiverCallBack? = null,
        chequeType: Int = ChequeType.REFUND.id,
        printingListBefore: ArrayList<BasePrintingModel>? = null,
        printingListAfter: ArrayList<BasePrintingModel>? = null,
        clientName: String? = null,
        clientInn: String? = null
    ) {
        // The deprecated refund path cannot handle split payments. A cheque with more than one
        // payment gets an error and returns before any intent is built. For example, 2 payments
        // are rejected and 1 payment goes through. A null checkClose or null payments list counts
        // as 0 and also goes through. With a null callback the rejection is silent.
        if ((cheque.content.checkClose?.payments?.size ?: 0) > 1) {
            aqsiResultReceiverCallback?.onError(AqsiException("Раздельная оплата недоступна для этого метода. " +
                    "Для возврата чека, оплаченного с помощью раздельной оплаты, " +
                    "используйте метод processChequeRefundById"))
            return
        }
        val gson = GsonBuilder().create()
        val intent = Intent(ACTION_PRINT_RECEIPT_REFUND)
        Log.e(TAG, gson.toJson(cheque))
        // Only the first payment's type is sent as ARG_PAYMENT_METHOD. Because more than one
        // payment is rejected above, that type stands for the whole cheque.
        intent.putExtra(ARG_CHEQUE, gson.toJson(cheque))
                .putExtra(ARG_CASHIER_NAME, cashierName)
                .putExtra(ARG_CHEQUE_TYPE, chequeType)
                .putExtra(ARG_PAYMENT_METHOD, cheque.content.checkClose?.payments?.get(0)?.type)

        printingListBefore?.let {
            intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, printingListBefore)
        }

        printingListAfter?.let {
            intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, printingListAfter)
        }

        clientName?.let {
            intent.putExtra(ARG_CLIEN_NAME, it)
        }

        clientInn?.let {
            intent.putExtra(ARG_CLIEN_INN, it)
        }

        aqsiResultReceiverCallback?.let {
            intent.putExtra(ARG_RESULT_RECEIVER, AqsiResultReceiver(Handler(context.mainLooper), it))
        }
        context.startActivity(intent)
    }

    /**
     * Печать чека (обратная совместимость)
     * @param context контекст приложения
     * @param goodsArrayJSON - позиции в чеке сформированны в виде json
     * @param chequePrintCallBack Результат операции
     * @param chequeType тип чека из [ChequeType]
     * @param paymentMethod метод оплаты из [PaymentMethod]
     * @param stringBefore текст перед печатью, или null, если текст не требуется напечатать
     * @param qrCodeStringBefore строка значения QR кода, печатаемого до фискализации, или null, если текст не требуется напечатать
     * @param stringAfter текст после фискализации, или null, если текст не требуется напечатать
     * @param qrCodeStringAfter строка значения QR кода, печатаемого после фискализации, или null, если текст не требуется напечатать
     * @param clientContactForElectroReceipt контакт для отправки электронного чека (номер телефона или email-адрес)
     * @see ChequePrintResultReceiver.ChequePrintCallBack callback для получения результата выполнения операции
     */
    @Deprecated(message = "Use commons method: AqsiRMK.processCheque() instead", replaceWith = ReplaceWith("processCheque(context,  goodsArrayJSON, chequePrintCallBack, chequeType, paymentMethod, clientContactForElectroReceipt, printingListBefore, printingListAfter, withoutChange)"))
    @JvmStatic
    fun processCheque(
        context: Context,
        goodsArrayJSON: String,
        chequePrintCallBack: ChequePrintResultReceiver.ChequePrintCallBack? = null,
        chequeType: Int = ChequeType.INPUT.id,
        paymentMethod: Int? = null,
        stringBefore: String? = null,
        qrCodeStringBefore: String? = null,
        stringAfter: String? = null,
        qrCodeStringAfter: String? = null,
        clientContactForElectroReceipt: String? = null
    ) {
        // Uses the same string-to-list conversion as the deprecated list-based overload. Text
        // comes before the QR code, and empty lists are not attached.
        val intent = Intent(ACTION_PRINT_RECEIPT)
        intent.putExtra(ARG_GOODS, goodsArrayJSON)
        paymentMethod?.let {
            intent.putExtra(ARG_PAYMENT_METHOD, paymentMethod)
        }
        intent.putExtra(ARG_CHEQUE_TYPE, chequeType)
                .putExtra(ARG_IS_CHEQUE_CALLBACK, false)
                .putExtra(ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT, clientContactForElectroReceipt)
        val printingListBefore = ArrayList<BasePrintingModel>()
        val printingListAfter = ArrayList<BasePrintingModel>()
        stringBefore?.let {
            printingListBefore.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
        }
        qrCodeStringBefore?.let {
            printingListBefore.add(QrShtrihCodePrintingModel(it, qrStrihCodeType = QrShtrihCodeType.QR_CODE))
        }
        stringAfter?.let {
            printingListAfter.add(StringPrintingModel(it, BasePrintingModel.SMALL_TEXT_SIZE))
        }
        qrCodeStringAfter?.let {
            printingListAfter.add(QrShtrihCodePrintingModel(it, qrStrihCodeType = QrShtrihCodeType.QR_CODE))
        }

        if (printingListBefore.isNotEmpty()) {
            intent.putExtra(ARG_PRINTING_LIST_BEFORE_RECEIPT, printingListBefore)
        }
        if (printingListAfter.isNotEmpty()) {
            intent.putExtra(ARG_PRINTING_LIST_AFTER_RECEIPT, printingListAfter)
        }
        // Only attached when a callback is given. Without one the activity cannot report back.
        chequePrintCallBack?.let {
            intent.putExtra(
                    ARG_RESULT_RECEIVER, ChequePrintResultReceiver(Handler(context.mainLooper), it)
            )
        }
        context.startActivity(intent)
    }
}
