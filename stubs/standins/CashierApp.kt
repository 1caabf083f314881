/*
 * Stand-in for the aQsi cashier app (ru.sollazo.cashierworkplace), the host program of a fiscal
 * register, which can't be had here. It answers the intents that AqsiRMK and AqsiAcquiring send to
 * its service and activities through the ResultReceiver they carry (1100 with "result", 666 with
 * "exception"), keeps the shift, the document numbers, the cash, the tables and the receipts it
 * made, building each Cheque from the positions it is sent. A cash payment's amount is the sum due
 * (its change is given back). The registers it keeps: cash register 0 (the till's cash), 193 (the
 * shift's sales), 197 (the shift's refunds); operation register 144 (the shift's receipts), 145
 * (the last FD). Out of paper, receipts are made with a print warning and nothing else prints.
 * CashierAppProvider serves its
 * content://shtrihChiefCashier and content://shtrihUsersBase. Whoever hosts the app under test
 * hands it the intents the app starts (handle).
 */
package standins

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import ru.sollazo.commons.exception.ActiveCashierNotFoundException
import ru.sollazo.commons.exception.AqsiException
import ru.sollazo.commons.exception.DocumentNotFoundException
import ru.sollazo.commons.exception.NoPaperException
import ru.sollazo.commons.exception.ShiftAlreadyClosedException
import ru.sollazo.commons.exception.ShiftAlreadyOpenException
import ru.sollazo.commons.models.AcquiringData
import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.models.ChequeClose
import ru.sollazo.commons.models.ChequeContent
import ru.sollazo.commons.models.ChequePosition
import ru.sollazo.commons.models.DeviceData
import ru.sollazo.commons.models.FiscalDocumentTransportModel
import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.models.ParamsShiftClose
import ru.sollazo.commons.models.ParamsShiftOpen
import ru.sollazo.commons.models.Payment
import ru.sollazo.commons.market.AqsiMarket
import ru.sollazo.commons.models.shifts.Reconciliation
import ru.sollazo.commons.receivers.AqsiResultReceiver
import ru.sollazo.commons.receivers.ChequePrintResultReceiver
import ru.sollazo.commons.receivers.DeviceDataResultReceiver
import ru.sollazo.commons.receivers.RESULT_OBJECT
import ru.sollazo.commons.receivers.RegistersResultReceiver
import ru.sollazo.commons.rmk.AqsiAcquiring
import ru.sollazo.commons.rmk.AqsiRMK
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.PaymentMethod
import ru.sollazo.commons.rmk.enums.Transaction

class CashierApp {
    /** What the app was asked, one line a request, for whoever watches it. */
    val received: MutableList<String> = CopyOnWriteArrayList()
    /** The cashier logged in at the register; null when nobody is. */
    @Volatile var activeCashier: String? = CASHIER_ID
    /** The printer has run out of paper. */
    @Volatile var paperOut = false
    private var shiftOpen = false
    /** When the shift was opened, by the register's clock. */
    @Volatile var shiftOpenedAt = 0L
    private var shiftNumber = 0
    private var lastFd = 0
    private var checksInShift = 0
    private var cash = 0.0
    private var fnClosed = false
    private var updates = true
    /** The receipts made, by FD number. */
    val cheques = LinkedHashMap<Int, Cheque>()
    private val tables = HashMap<String, String>()
    private val gson = Gson()

    fun handles(intent: Intent): Boolean =
        intent.component?.packageName == PACKAGE || intent.action?.startsWith(PACKAGE) == true

    @Synchronized
    fun handle(intent: Intent) {
        val action = intent.action ?: return
        val receiver = intent.getParcelableExtra<ResultReceiver>(AqsiRMK.ARG_RESULT_RECEIVER)
        received.add(action.substringAfterLast('.'))
        try {
            if (paperOut && action in PRINTS) throw NoPaperException()
            val result = answer(action, intent, receiver)
            val reply = bundle(receiver ?: return, result)
            // a receipt made while the paper is out is fiscalized, with the print failure as a warning
            if (paperOut && (result is Cheque || result is ParamsChequePrint))
                reply.putSerializable(RESULT_OBJECT.ERRORS_LIST, arrayListOf<Throwable>(NoPaperException()))
            receiver.send(RESULT_OBJECT.RESULT_CODE_OK, reply)
        } catch (e: Exception) {
            received.add("refused: ${e.javaClass.simpleName} ${e.message ?: ""}".trim())
            receiver?.send(RESULT_OBJECT.RESULT_CODE_ERROR, Bundle().apply { putSerializable(RESULT_OBJECT.PARAM_EXCEPTION, e) })
        }
    }

    private fun bundle(receiver: ResultReceiver, result: Any?) = Bundle().apply {
        when (receiver) {
            is AqsiResultReceiver -> putString(RESULT_OBJECT.PARAM_RESULT, result as? String ?: gson.toJson(result))
            is DeviceDataResultReceiver -> putString(RESULT_OBJECT.PARAM_RESULT, gson.toJson(result))
            is RegistersResultReceiver -> @Suppress("UNCHECKED_CAST") putStringArrayList(
                if (receiver.registersType == AqsiRMK.CASH_REGISTER) AqsiRMK.ARG_CASH_REGISTERS_VALUES else AqsiRMK.ARG_OPERATION_REGISTERS_VALUES,
                result as ArrayList<String>)
            else -> putSerializable(RESULT_OBJECT.PARAM_RESULT, result as Serializable?)
        }
    }

    private fun answer(action: String, intent: Intent, receiver: ResultReceiver?): Any? = when (action) {
        AqsiRMK.ACTION_GET_DEVICE_DATA -> deviceData()
        AqsiRMK.ACTION_SHIFT_OPEN -> {
            if (shiftOpen) throw ShiftAlreadyOpenException("Смена уже открыта")
            openShift()
            ParamsShiftOpen("$shiftNumber", "$lastFd")
        }
        AqsiRMK.ACTION_SHIFT_CLOSE -> {
            if (!shiftOpen) throw ShiftAlreadyClosedException("Смена уже закрыта")
            shiftOpen = false
            val fdsInDay = ++lastFd
            ParamsShiftClose("$shiftNumber", "$lastFd", "$checksInShift", "$fdsInDay", "0", "", false, false, false, false)
        }
        AqsiRMK.ACTION_PRINT_X_REPORT -> "X-отчёт: смена $shiftNumber, чеков $checksInShift, наличных ${money(cash)}"
        AqsiRMK.ACTION_PRINT_REPORT_CURRENT_STATUS_OF_SETTLEMENTS -> "Отчёт о состоянии расчётов: ФД ${++lastFd}"
        AqsiRMK.ACTION_PRINT_NON_FISCAL_DATA ->
            "напечатано строк: ${(intent.getSerializableExtra(AqsiRMK.ARG_PRINTING_OBJECTS_LIST) as? List<*>)?.size ?: 0}"
        AqsiRMK.ACTION_PRINT_RECEIPT, AqsiRMK.ACTION_PRINT_RECEIPT_NO_UI, AqsiRMK.ACTION_FISCALIZE_CHEQUE, AqsiRMK.ACTION_SAVE_TO_FN -> {
            val cheque = receipt(intent)
            val wantsCheque = intent.getBooleanExtra(AqsiRMK.ARG_IS_CHEQUE_CALLBACK, false) || action == AqsiRMK.ACTION_FISCALIZE_CHEQUE
            if (wantsCheque && receiver !is ChequePrintResultReceiver && receiver !is AqsiResultReceiver) cheque
            else ParamsChequePrint("$shiftNumber", "${cheque.documentNumber}", cheque.fp, null, cheque.processedAt,
                cheque.id, cheque.content.checkClose?.payments)
        }
        AqsiRMK.ACTION_PRINT_RECEIPT_REFUND -> {
            val original = intent.getStringExtra(AqsiRMK.ARG_CHEQUE)?.let { gson.fromJson(it, Cheque::class.java) }
                ?: cheque(intent.getStringExtra(AqsiRMK.ARG_CHEQUE_ID))
            val refund = fiscalize(ChequeType.REFUND.id, original.content.positions ?: arrayListOf(),
                original.content.checkClose?.payments ?: arrayListOf(), null)
            if (receiver is AqsiResultReceiver) refund.id else refund
        }
        AqsiRMK.ACTION_PRINT_RECEIPT_REFUND_GOODS -> receipt(intent).id
        AqsiMarket.UPDATES_SWITCH -> {
            updates = intent.getBooleanExtra(AqsiMarket.ARG_UPDATES_SWITCH_ON, false)
            "обновления " + if (updates) "включены" else "выключены"
        }
        AqsiRMK.ACTION_FIND_FD_FROM_CHECK_BASE_BY_FD -> byFd(intent)
        AqsiRMK.ACTION_FIND_FD_FROM_CHECK_BASE_BY_ID -> cheque(intent.getStringExtra(AqsiRMK.ARG_CHECK_ID))
        AqsiRMK.ACTION_FIND_FISCAL_DOCUMENT -> {
            byFd(intent)
            FiscalDocumentTransportModel()
        }
        AqsiRMK.ACTION_PRINT_CHECK_FROM_BASE -> {
            val cheque = intent.getStringExtra(AqsiRMK.ARG_CHECK_ID)?.let { cheque(it) } ?: byFd(intent)
            "напечатан чек ФД ${cheque.documentNumber}" + if (intent.getBooleanExtra(AqsiRMK.ARG_COPY_OF_CHECK, false)) " (копия)" else ""
        }
        AqsiRMK.ACTION_GET_MONEY_AMOUNT -> Math.round(cash * 100).toString()
        AqsiRMK.ACTION_MONEY_INJECT -> {
            cash += amount(intent) / 100.0
            money(cash)
        }
        AqsiRMK.ACTION_MONEY_WITHDRAW -> {
            val sum = amount(intent) / 100.0
            if (sum > cash) throw AqsiException("Недостаточно наличных в кассе: ${money(cash)}")
            cash -= sum
            money(cash)
        }
        AqsiRMK.ACTION_READ_REGISTERS -> ArrayList(intent.getIntegerArrayListExtra(AqsiRMK.ARG_REGISTERS_NUMBERS).orEmpty()
            .map { register(intent.getIntExtra(AqsiRMK.ARG_REGISTERS_TYPE, AqsiRMK.CASH_REGISTER), it) })
        AqsiRMK.ACTION_READ_TABLE -> tables[cell(intent)] ?: throw AqsiException("Поле таблицы не задано: ${cell(intent)}")
        AqsiRMK.ACTION_WRITE_TABLE -> {
            tables[cell(intent)] = intent.getStringExtra(AqsiRMK.DATA) ?: ""
            "записано"
        }
        AqsiRMK.ACTION_CLOSE_FN -> {
            if (shiftOpen) throw AqsiException("Смена открыта")
            fnClosed = true
            "ФН закрыт"
        }
        AqsiRMK.ACTION_FISCALIZE_DEVICE -> {
            fnClosed = false
            "касса зарегистрирована"
        }
        AqsiAcquiring.ACTION_START_ACQUIRING_OPERATION -> acquiring(intent, receiver)
        AqsiAcquiring.ACTION_ACQUIRING_RECONCILIATION -> Reconciliation(slip = "Сверка итогов\nИтоги совпали", errorCode = 0,
            responseCode = "00", dateTime = Date().toString(), tid = TERMINAL_ID)
        else -> throw AqsiException("Операция не поддерживается: $action")
    }

    private fun register(type: Int, number: Int): String {
        val shift = cheques.values.filter { it.shiftNumber == "$shiftNumber" }
        val cashRegister = type == AqsiRMK.CASH_REGISTER
        return when (cashRegister to number) {
            true to 0 -> money(cash)
            true to 193 -> money(shift.filter { it.content.type == ChequeType.INPUT.id }.sumOf { it.amount })
            true to 197 -> money(shift.filter { it.content.type == ChequeType.REFUND.id }.sumOf { it.amount })
            false to 144 -> "${shift.size}"
            false to 145 -> "$lastFd"
            else -> throw AqsiException("Регистр $number не поддерживается")
        }
    }

    private fun cell(intent: Intent) = "${intent.getIntExtra(AqsiRMK.TABLE_NUMBER, 0)}.${intent.getIntExtra(AqsiRMK.ROW_NUMBER, 0)}." +
        "${intent.getIntExtra(AqsiRMK.FIELD_NUMBER, 0)}"

    private fun amount(intent: Intent) = intent.extras?.get(AqsiRMK.ARG_AMOUNT)?.toString()?.toDouble() ?: 0.0

    private fun cheque(id: String?) = cheques.values.find { it.id == id } ?: throw DocumentNotFoundException(id)

    private fun byFd(intent: Intent) = intent.getLongExtra(AqsiRMK.ARG_DOCUMENT_NUMBER, 0).let { fd ->
        cheques[fd.toInt()] ?: throw DocumentNotFoundException("$fd")
    }

    private fun openShift() {
        shiftOpen = true
        shiftOpenedAt = System.currentTimeMillis()
        shiftNumber++
        checksInShift = 0
        lastFd++
    }

    private fun deviceData() = DeviceData(
        organisationVatin = "7700000000", ofdVatin = "7704211201", placeKKT = "Зал", addressKKT = "Москва",
        rnKKT = REGISTRATION_NUMBER, organisationName = "ООО Ресторан", cashierName = CASHIER_NAME,
        factoryNumber = FACTORY_NUMBER, statusKKT = if (fnClosed) "ФН закрыт" else "Фискальный режим",
        dateTime = Date().toString(), dayStatus = if (shiftOpen) "Открыта" else "Закрыта", fnNumber = FN_NUMBER,
        fnFirmwareNumber = "1.1", lastClosedDayNumber = "${if (shiftOpen) shiftNumber - 1 else shiftNumber}",
        lastFsDocumentNumber = "$lastFd", unsendDocsQuantity = "0", firstUnsentDocDate = "", ofdAddress = "ofd.local",
        kktMode = "1", kktSubMode = "0", fp = "", fdDate = "",
        millisToShiftExpiration = if (shiftOpen) shiftOpenedAt + DAY_MILLIS - System.currentTimeMillis() else 0L,
        fiscalDocNumber = lastFd.toLong(), ofdName = "ОФД", agentType = 0)

    /** The receipt of the positions and payments sent; a card without payments is paid here. */
    private fun receipt(intent: Intent): Cheque {
        if (activeCashier == null) throw ActiveCashierNotFoundException()
        // fiscalizeCheque sends the positions under ARG_CHEQUE and the payments in ARG_CHEQUE_CLOSE
        val positions: ArrayList<ChequePosition> = gson.fromJson(intent.getStringExtra(AqsiRMK.ARG_GOODS)
            ?: intent.getStringExtra(AqsiRMK.ARG_CHEQUE), object : TypeToken<ArrayList<ChequePosition>>() {}.type)
        val paymentsJson = intent.getStringExtra(AqsiRMK.ARG_PAYMENTS_ARRAY) ?: intent.getStringExtra(AqsiRMK.ARG_PAYMENTS)
        var payments: ArrayList<Payment>? = paymentsJson?.let { gson.fromJson(it, object : TypeToken<ArrayList<Payment>>() {}.type) }
            ?: intent.getStringExtra(AqsiRMK.ARG_CHEQUE_CLOSE)?.let { gson.fromJson(it, ChequeClose::class.java).payments }
        val total = positions.sumOf { it.quantity * (it.price ?: 0.0) }
        if (payments.isNullOrEmpty()) {
            val method = intent.getIntExtra(AqsiRMK.ARG_PAYMENT_METHOD, PaymentMethod.CASH.id)
            payments = arrayListOf(if (method == PaymentMethod.CARD.id)
                Payment(method, total, acquiringData = cardPayment(total, Transaction.PURCHASE.value))
            else Payment(method, total, change = 0.0))
        }
        return fiscalize(intent.getIntExtra(AqsiRMK.ARG_CHEQUE_TYPE, ChequeType.INPUT.id), positions, payments,
            intent.getStringExtra(AqsiRMK.ARG_CLIENT_CONTACT_FOR_ELECTRO_RECEIPT))
    }

    private fun fiscalize(type: Int, positions: ArrayList<ChequePosition>, payments: ArrayList<Payment>, contact: String?): Cheque {
        if (fnClosed) throw AqsiException("ФН закрыт")
        if (!shiftOpen) openShift()
        val total = positions.sumOf { it.quantity * (it.price ?: 0.0) }
        val sign = if (type == ChequeType.REFUND.id || type == ChequeType.BUY.id) -1 else 1
        payments.filter { it.type == PaymentMethod.CASH.id }.forEach { cash += sign * it.amount }
        val fd = ++lastFd
        checksInShift++
        val now = Date()
        // The fiscal sign is computed here from the FN number's hash and the FD number, so the
        // same FD gets the same sign on every run. A real fiscal drive derives it
        // cryptographically, with its own key, from the document's data.
        val cheque = Cheque(
            content = ChequeContent(type = type, positions = positions, checkClose = ChequeClose(0, payments), customerContact = contact),
            amount = Math.round(total * 100) / 100.0, fp = String.format(Locale.US, "%010d", (FN_NUMBER.hashCode().toLong() * 31 + fd) and 0x7fffffff),
            documentNumber = fd, fsNumber = FN_NUMBER, shiftNumber = "$shiftNumber", documentIndex = checksInShift,
            operationNumber = checksInShift, processedAt = now, fiscalizedAt = now, cashierId = activeCashier ?: "",
            id = UUID.randomUUID().toString(), companyName = "ООО Ресторан", deviceSN = FACTORY_NUMBER,
            deviceRN = REGISTRATION_NUMBER, change = payments.sumOf { it.change ?: 0.0 })
        cheques[fd] = cheque
        return cheque
    }

    private fun cardPayment(amount: Double, type: String) = AcquiringData(
        acquirerBankName = "Банк", transactionID = "${System.nanoTime() % 1000000}", slipNumber = "${lastFd + 1}",
        approvalCode = "A${lastFd + 1}", terminalId = TERMINAL_ID, maskPan = "************1234", AID = "A0000000031010",
        TVR = "0000000000", IIN = "VISA", RRN = String.format(Locale.US, "%012d", 400000000000L + lastFd + 1),
        date = Date().toString(), TSI = "E800", type = type, amount = amount).also {
        received.add("card $type ${money(amount)}: slip ${it.slipNumber}, RRN ${it.RRN}")
    }

    private fun acquiring(intent: Intent, receiver: ResultReceiver?): Any {
        val type = intent.getStringExtra(AqsiAcquiring.ARG_TRANSACTION_TYPE) ?: Transaction.PURCHASE.value
        val price = intent.extras?.get(AqsiAcquiring.ARG_PRICE)?.toString()?.toLong() ?: 0L
        if (type != Transaction.PURCHASE.value) {
            val rrn = intent.getStringExtra(AqsiAcquiring.ARG_RRN)?.toLongOrNull()
            cheques.values.flatMap { it.content.checkClose?.payments.orEmpty() }
                .find { rrn != null && it.acquiringData?.RRN?.toLongOrNull() == rrn } ?: throw AqsiException("Операция с RRN $rrn не найдена")
        }
        val data = cardPayment(price / 100.0, type)
        return if (receiver is AqsiResultReceiver) gson.toJson(data) else data
    }

    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)

    companion object {
        const val PACKAGE = "ru.sollazo.cashierworkplace"
        const val CASHIER_ID = "4c1b5e0a-0000-4000-8000-000000000001"
        const val CASHIER_NAME = "Иванова"
        const val FACTORY_NUMBER = "0001234567890"
        const val REGISTRATION_NUMBER = "0000000001012345"
        const val FN_NUMBER = "9999078900001234"
        const val TERMINAL_ID = "10000001"
        const val DAY_MILLIS = 24 * 3600 * 1000L
        private val PRINTS = setOf(AqsiRMK.ACTION_PRINT_NON_FISCAL_DATA, AqsiRMK.ACTION_PRINT_X_REPORT,
            AqsiRMK.ACTION_PRINT_CHECK_FROM_BASE, AqsiRMK.ACTION_PRINT_REPORT_CURRENT_STATUS_OF_SETTLEMENTS)
    }
}

/** The cashier app's two tables: the active cashier and the cashiers. */
class CashierAppProvider(private val app: CashierApp) : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        if (uri.authority == "shtrihChiefCashier")
            return MatrixCursor(arrayOf("ID_CHIEF_CASHIER")).apply { app.activeCashier?.let { addRow(arrayOf(it)) } }
        val columns = arrayOf("ORDINAL_ID", "ID_USER", "NAME_USER", "ROLE_USER", "HASH_USER", "LAST_LOGIN_TIME", "CREATED_AT", "UPDATED_AT", "DELETED_AT", "INN")
        val row = arrayOf<Any?>(1, CashierApp.CASHIER_ID, CashierApp.CASHIER_NAME, "CASHIER", "", "", "", "", null, "500100732259")
        val arg = selectionArgs?.firstOrNull()
        val matches = when {
            selection == null -> true
            selection.contains("LIKE") -> CashierApp.CASHIER_NAME.contains(arg.orEmpty().trim('%'))
            else -> columns.indexOf(selection.substringBefore(" ")).let { it >= 0 && row[it].toString() == arg }
        }
        return MatrixCursor(columns).apply { if (matches) addRow(row) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        app.activeCashier = values?.getAsString("ID_CHIEF_CASHIER") ?: return null
        return uri
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        if (uri.authority != "shtrihChiefCashier" || app.activeCashier == null) return if (uri.authority == "shtrihChiefCashier") 0 else 1
        app.activeCashier = values?.getAsString("ID_CHIEF_CASHIER") ?: return 0
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val had = app.activeCashier != null
        app.activeCashier = null
        return if (had) 1 else 0
    }

    override fun getType(uri: Uri): String? = null
}
