/*
 * Sample calls into the cash register API. Each public method builds its arguments, such as
 * positions, payments, fiscal parameters or print lists, and passes them to AqsiRMK, AqsiAcquiring
 * or AqsiMarket together with a callback that reports the outcome. Most cheque samples take their
 * position from testPosition and their before/after print content from printingBefore and
 * printingAfter, so changing those helpers changes every sample that uses them. Results come back
 * either through the dedicated callback classes in this package or through showing, which routes
 * them to showResult and showError for a log line and a toast. A few samples chain a second call
 * inside a success callback, so the second operation runs only once the first has returned a
 * cheque.
 */
package ru.sollazo.commons.sample

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import java.util.Date
import java.util.UUID
import ru.sollazo.commons.getWarningList
import ru.sollazo.commons.market.AqsiMarket
import ru.sollazo.commons.models.AcquiringData
import ru.sollazo.commons.models.AdditionalFiscalParameters
import ru.sollazo.commons.models.CashlessType
import ru.sollazo.commons.models.Cheque
import ru.sollazo.commons.models.ChequeClose
import ru.sollazo.commons.models.ChequeContent
import ru.sollazo.commons.models.ChequePosition
import ru.sollazo.commons.models.ChequeProcessingParams
import ru.sollazo.commons.models.ModifierId
import ru.sollazo.commons.models.ParametersFiscalTransport
import ru.sollazo.commons.models.ParamsChequePrint
import ru.sollazo.commons.models.Payment
import ru.sollazo.commons.models.printingModels.BasePrintingModel
import ru.sollazo.commons.models.printingModels.BitmapPrintingModel
import ru.sollazo.commons.models.printingModels.FeedPaper
import ru.sollazo.commons.models.printingModels.QrShtrihCodePrintingModel
import ru.sollazo.commons.models.printingModels.SidesStringPrintingModel
import ru.sollazo.commons.models.printingModels.StringPrintingModel
import ru.sollazo.commons.receivers.AqsiDataResultReceiver
import ru.sollazo.commons.receivers.AqsiResultReceiver
import ru.sollazo.commons.rmk.AqsiAcquiring
import ru.sollazo.commons.rmk.AqsiRMK
import ru.sollazo.commons.rmk.CashiersDB
import ru.sollazo.commons.rmk.PrintCompose
import ru.sollazo.commons.rmk.enums.BargainSubject
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.PaymentMethod
import ru.sollazo.commons.rmk.enums.PaymentType
import ru.sollazo.commons.rmk.enums.QrShtrihCodeType
import ru.sollazo.commons.rmk.enums.TaxSystem
import ru.sollazo.commons.rmk.enums.TaxType
import ru.sollazo.commons.rmk.enums.Transaction

/**
 * Holds no state of its own; every method works only from its arguments, so one instance can serve
 * any number of samples.
 */
class AqsiRMKSamples {

    /**
     * Print layout used by printText. Items go to view in this order: centered text, a one-line
     * paper feed, a left/right pair, a large centered word and a QR code. Nested blocks are
     * objects of the same function type, so center and largeSize each receive another block
     * instead of a lambda.
     */
    object ReceiptSampleBlock : (PrintCompose) -> Unit {
        override fun invoke(view: PrintCompose) {
            view.center(CenteredTextBlock)
            with(view) { +FeedPaper(1) }
            // The Pair is added as a single item, not as two separate strings.
            with(view) { +("Текст слева" to "Текст справа") }
            // LargeSizeBlock opens a center block of its own, so its word passes through both
            // largeSize and center.
            view.largeSize(LargeSizeBlock)
            with(view) { +QrShtrihCodePrintingModel("https://example.com") }
        }

        object CenteredTextBlock : (PrintCompose) -> Unit {
            override fun invoke(view: PrintCompose) {
                with(view) { +"Текст по центру" }
            }
        }

        object LargeSizeBlock : (PrintCompose) -> Unit {
            override fun invoke(view: PrintCompose) {
                view.center(CenteredWordBlock)
            }

            object CenteredWordBlock : (PrintCompose) -> Unit {
                override fun invoke(view: PrintCompose) {
                    with(view) { +"ЦЕНТР" }
                }
            }
        }
    }

    /**
     * Registration parameters shared by fiscalizeDevice and reFiscalizeDevice. Both pass identical
     * values apart from travelingTrade, which is forwarded unchanged. The first eight arguments
     * are positional, so their order must match the ParametersFiscalTransport constructor.
     */
    private fun buildFiscalParameters(travelingTrade: Boolean): ParametersFiscalTransport {

        return ParametersFiscalTransport(
            "Иванов Иван Иванович, генеральный директор",
            "",
            "0000000000064025",
            "ООО Пример",
            "1234567890",
            "г. Тестовый, ул. Примерная, д 1",
            "В магазине",
            "0",
            OFDOrganizationName = "Яндекс ОФД",
            OFDVATIN = "7704358518",
            FNSWebSite = "www.nalog.ru",
            SenderEmail = "email@email.ru",
            additionalParams = AdditionalFiscalParameters(ofdUrl = "ofd.example", ofdPort = 12345),
            travelingTrade = travelingTrade
        )
    }

    /** The test position most samples sell: one piece at the given price, VAT 20 %. */
    private fun testPosition(price: Double, text: String = "Тестовый т", quantity: Double = 1.0) = ChequePosition(
        quantity = quantity,
        price = price,
        priceBrutto = price,
        text = text,
        tax = TaxType.TAX_20.id,
        paymentMethodType = PaymentType.FULL_PAYMENT.id,
        paymentSubjectType = BargainSubject.GOODS.id
    )

    /** Text and two bar codes printed before a receipt. */
    private fun printingBefore() = arrayListOf<BasePrintingModel>(
        StringPrintingModel("Текст до", BasePrintingModel.SMALL_TEXT_SIZE),
        QrShtrihCodePrintingModel("138015661812", qrStrihCodeType = QrShtrihCodeType.EAN_13),
        QrShtrihCodePrintingModel("59012344", qrStrihCodeType = QrShtrihCodeType.EAN_8)
    )

    /** Text and a QR code printed after a receipt. */
    private fun printingAfter() = arrayListOf<BasePrintingModel>(
        StringPrintingModel("Текст после", BasePrintingModel.SMALL_TEXT_SIZE),
        QrShtrihCodePrintingModel("Текст в QR коде", "Текст около QR кода")
    )

    /** The result of a sample, shown with any warnings; an error shown as such. */
    private fun <T : java.io.Serializable?> showing(context: Context) = object : AqsiDataResultReceiver.AqsiCallback<T> {
        // Both branches only delegate, so every sample that uses showing gets the same log line
        // and toasts whatever T is.
        override fun onError(exception: Exception?) = showError(context, exception)
        override fun onSuccess(result: T?, errorList: ArrayList<Throwable>?) = showResult(context, result, errorList)
    }

    /**
     * The same list goes to the request and to the callback, so the callback can label each
     * returned value with the register id at the same index.
     */
    fun cashRegistersDataTest(context: Context) {
        val list = ArrayList<Int>()
        list.add(193)
        list.add(197)
        AqsiRMK.getCashRegistersData(context, list, CashRegistersDataTestCallback(context, list))
    }

    fun closeFN(context: Context) {
        AqsiRMK.closeFN(context, CloseFnCallback(context))
    }

    /**
     * Leaves printZreport at its default and takes a ShiftCloseCallBack, while
     * closeShiftTestWithZReport sets printZreport = true and takes an
     * AqsiCallback<ParamsShiftClose>.
     */
    fun closeShiftTestOld(context: Context) {
        AqsiRMK.shiftClose(context, CloseShiftTestOldCallback(context))
    }

    fun closeShiftTestWithZReport(context: Context) {
        AqsiRMK.shiftClose(context, CloseShiftTestWithZReportCallback(context), printZreport = true)
    }

    fun devDataTest(context: Context) {
        AqsiRMK.getDeviceData(context, DevDataTestCallback(context))
    }

    fun findCheckFromBaseByFd(context: Context) {
        AqsiRMK.findCheckFromBaseByFd(context, 5, FindCheckFromBaseByFdCallback(context))
    }

    fun findCheckFromBaseById(context: Context) {
        AqsiRMK.findCheckFromBaseById(context, "", FindCheckFromBaseByIdCallback(context))
    }

    fun findFiscalDocument(context: Context) {
        AqsiRMK.findFiscalDocument(context, 5, FindFiscalDocumentCallback(context))
    }

    /**
     * travelingTrade is false when the caller omits it and is forwarded to buildFiscalParameters.
     */
    fun fiscalizeDevice(context: Context, travelingTrade: Boolean = false) {
        AqsiRMK.fiscalizeDevice(context, buildFiscalParameters(travelingTrade), FiscalizeDeviceCallback(context))
    }

    fun getMoneyTest(context: Context) {
        AqsiRMK.getMoneyAmount(context, GetMoneyTestCallback(context))
    }

    /**
     * Deposits 100L with a cashier name and a reason text. withdrawMoneyTest passes the same
     * amount and name, plus one more text argument.
     */
    fun injectMoneyTest(context: Context) {
        AqsiRMK.moneyInject(context, 100L, "Валера", "Внесение на основании документа №1", InjectMoneyTestCallback(context))
    }

    /**
     * No callback is passed, so this sample reports nothing back; reloadWorkKeys works the same
     * way.
     */
    fun loadMasterKeys(context: Context) {
        AqsiRMK.loadMasterKeys(context)
    }

    /**
     * Builds the print list in the order it is handed to printNonFiscalData: a paper feed, the
     * same short text aligned left, right and centre, a long line, four codes, a two-sided line
     * and finally the bitmap.
     */
    fun nonFiscalPrintingTest(context: Context, bitmap: Bitmap) {
        val list = ArrayList<BasePrintingModel>()
        list.add(FeedPaper(10))
        val smallStr = StringPrintingModel("aQsi", BasePrintingModel.SMALL_TEXT_SIZE)
        // alignment is set after construction and each of the three models gets its own value, so
        // they must be separate instances.
        smallStr.alignment = BasePrintingModel.ALIGNMENT_LEFT
        list.add(smallStr)

        val smallStr1 = StringPrintingModel("aQsi", BasePrintingModel.SMALL_TEXT_SIZE)
        smallStr1.alignment = BasePrintingModel.ALIGNMENT_RIGHT
        list.add(smallStr1)

        val smallStr2 = StringPrintingModel("aQsi", BasePrintingModel.SMALL_TEXT_SIZE)
        smallStr2.alignment = BasePrintingModel.ALIGNMENT_CENTER
        list.add(smallStr2)

        val text1 =
            StringPrintingModel(
                "Моя банда - команда, твоя команда не банда",
                BasePrintingModel.SMALL_TEXT_SIZE
            )
        list.add(text1)

        val qr1 =
            QrShtrihCodePrintingModel("Текст в QR коде", "Текст около QR кода")


        list.add(qr1)

        // Barcode payloads carry an explicit type. Without one, the model is built with its
        // default type, as qr1 is.
        val qr2 = QrShtrihCodePrintingModel("138015661812", qrStrihCodeType = QrShtrihCodeType.EAN_13)
        list.add(qr2)

        val qr3 = QrShtrihCodePrintingModel("59012344", qrStrihCodeType = QrShtrihCodeType.EAN_8)
        list.add(qr3)

        val qr4 = QrShtrihCodePrintingModel(
            "59012344",
            "Моя банда - команда, твоя команда не банда",
            qrStrihCodeType = QrShtrihCodeType.EAN_8
        )
        list.add(qr4)
        val left = "Лево"
        val right = "Право"
        val line = SidesStringPrintingModel(left, right, BasePrintingModel.SMALL_TEXT_SIZE)
        list.add(line)
        // A fresh random id on every call, so no two runs pass the same id to getImageUri.
        val idForPrinting = UUID.randomUUID().toString()
        val uri = AqsiRMK.getImageUri(context, bitmap, idForPrinting)
        // When getImageUri returns null the image is left out and the rest of the list is still
        // sent.
        uri?.let {
            val bitmapPrint = BitmapPrintingModel(it)
            list.add(bitmapPrint)
        }
        AqsiRMK.printNonFiscalData(context, list, NonFiscalPrintingCallback(context))
    }

    fun openShiftTest(context: Context) {
        AqsiRMK.shiftOpen(context, OpenShiftCallback(context))
    }

    fun openShiftTestOld(context: Context) {
        AqsiRMK.shiftOpen(context, OpenShiftOldCallback(context))
    }

    /**
     * As in cashRegistersDataTest, the requested list is shared with the callback so it can label
     * the values it receives.
     */
    fun operationsRegistersDataTest(context: Context) {
        val list = ArrayList<Int>()
        list.add(144)
        list.add(145)
        AqsiRMK.getOperationsRegistersData(context, list, OperationsRegistersDataCallback(context, list))
    }

    fun printCheckFromBaseByFd(context: Context) {
        AqsiRMK.printCheckFromDatabaseByFd(context, 5, PrintCheckFromBaseByFdCallback(context))
    }

    fun printCheckFromBaseById(context: Context) {
        // copyOfCheck is set here and in processChequeAndMakeCopy, which passes the id of a cheque
        // it has just created.
        AqsiRMK.printCheckFromDatabaseById(context, "", PrintCheckFromBaseByIdCallback(context), copyOfCheck = true)
    }

    fun printText(context: Context, callback: AqsiResultReceiver.ResultReceiverCallBack) {
        // The builder lambda hands its receiver straight to ReceiptSampleBlock, so the layout
        // lives in one place and the caller supplies only the callback.
        AqsiRMK.print(context, callback) { ReceiptSampleBlock(this) }
    }

    fun printXReportTest(context: Context) {
        AqsiRMK.printXReport(context, PrintXReportCallback(context))
    }

    /**
     * Processes an INPUT cheque without UI, with an explicit payment list, the shared before/after
     * print lists and an e-mail address as the last argument.
     */
    fun processChequeInputTest(context: Context) {
        val enteringPayments = ArrayList<Payment>()
        // The cash payment of 100.0 equals the single position total, 1 × 100.0.
        enteringPayments.add(Payment(PaymentMethod.CASH.id, 100.0))
        AqsiRMK.processChequeNoUi(
            context,
            arrayListOf(testPosition(100.0)),
            showing<ParamsChequePrint>(context),
            ChequeType.INPUT.id,
            enteringPayments,
            printingBefore(),
            printingAfter(),
            "test@shop.example"
        )
    }

    /**
     * Positions are passed as a JSON array string rather than ChequePosition objects. The single
     * position gives 1.237 × 6.66 = 8.23842, which is 8.24 to two decimals, the same figures
     * refundSource uses. settlementAddress and settlementPlace are forwarded and stay null when
     * omitted.
     */
    fun processChequeJsonTest(
        context: Context,
        settlementAddress: String? = null,
        settlementPlace: String? = null,
    ) {
        AqsiRMK.processCheque(
            context,
            "[{\"discountMoney\":0.0,\"discountPercent\":0.0,\"id\":\"\",\"paymentMethodType\":4,\"paymentSubjectType\":1,\"price\":6.66,\"priceBrutto\":6.66,\"quantity\":1.237,\"tax\":1,\"text\":\"Тестовый т\"}]",
            showing<ParamsChequePrint>(context),
            chequeType = ChequeType.INPUT.id,
            paymentMethod = PaymentMethod.CASH.id,
            printingListBefore = printingBefore(),
            printingListAfter = printingAfter(),
            settlementAddress = settlementAddress,
            settlementPlace = settlementPlace
        )
    }

    /**
     * Same JSON position as processChequeJsonTest, but with the Old callback and plain
     * before/after strings and QR strings instead of print model lists.
     */
    fun processChequeJsonTestOld(context: Context) {
        AqsiRMK.processCheque(
            context,
            "[{\"discountMoney\":0.0,\"discountPercent\":0.0,\"id\":\"\",\"paymentMethodType\":4,\"paymentSubjectType\":1,\"price\":6.66,\"priceBrutto\":6.66,\"quantity\":1.237,\"tax\":1,\"text\":\"Тестовый т\"}]",
            ProcessChequeJsonOldCallback(),
            chequeType = ChequeType.INPUT.id,
            paymentMethod = PaymentMethod.CASH.id,
            stringBefore = "before",
            qrCodeStringBefore = "qr_before",
            stringAfter = "after",
            qrCodeStringAfter = "qr_after"
        )
    }

    /**
     * A refund source cheque paid by card, as the cashier app stores one. It needs the id of the
     * active cashier: with no active cashier, error() throws IllegalStateException.
     */
    private fun refundSource(context: Context): Cheque {
        // One Date serves as both processedAt and fiscalizedAt, so the two timestamps are equal.
        val transaction = Date()
        // The card payment and its acquiring data both carry 8.24, the rounded total of 1.237 ×
        // 6.66 for the single position below.
        val close = ChequeClose(
            TaxSystem.USN_DOHOD.id, arrayListOf(
                Payment(
                    PaymentMethod.CARD.id,
                    8.24,
                    acquiringData = AcquiringData(
                        acquirerBankName = "Банк Трёхлитровый",
                        acquirerAgentName = "Посредник",
                        cashlessType = CashlessType.CASHLESS.id,
                        terminalId = "1",
                        RRN = "1234",
                        TVR = "tvr",
                        amount = 8.24,
                    )
                )
            )
        )
        val content = ChequeContent(
            positions = arrayListOf(testPosition(6.66, "Тестовый тovar", 1.237)),
            checkClose = close
        )
        val cashierId = CashiersDB.getActiveCashier(context)?.id
            ?: error("id кассира не может быть пустым")
        // fp, documentNumber, fsNumber, shiftNumber, documentIndex and operationNumber are fixed
        // literals, not values read from the device.
        return Cheque(
            content = content,
            amount = 8.24,
            fp = "123456",
            documentNumber = 123456,
            fsNumber = "1",
            shiftNumber = "1",
            documentIndex = 3,
            operationNumber = 1,
            processedAt = transaction,
            fiscalizedAt = transaction,
            cashierId = cashierId
        )
    }

    /**
     * refundSource is evaluated before processChequeRefund is called, so with no active cashier
     * the sample throws and no refund request is made.
     */
    fun processChequeRefundBasedTest(context: Context) {
        AqsiRMK.processChequeRefund(context, refundSource(context), "Кассир Валера", ProcessChequeRefundBasedCallback(context),
            printingListBefore = printingBefore())
    }

    /**
     * Differs from processChequeRefundBasedTest only in its callback and in a plain stringBefore
     * in place of the print list.
     */
    fun processChequeRefundBasedTestOld(context: Context) {
        AqsiRMK.processChequeRefund(context, refundSource(context), "Кассир Валера", ProcessChequeRefundBasedOldCallback(context),
            stringBefore = "before")
    }

    fun processChequeRefundTest(context: Context) {
        // A refund of the test position, paid back in cash without UI.
        AqsiRMK.processChequeInBackground(
            context,
            arrayListOf(testPosition(100.0)),
            showing<Cheque>(context),
            ChequeType.REFUND.id,
            arrayListOf(Payment(PaymentMethod.CASH.id, 100.0))
        )
    }

    /**
     * Takes the same arguments as fiscalizeDevice; only the callback class differs.
     */
    fun reFiscalizeDevice(context: Context, travelingTrade: Boolean = false) {
        AqsiRMK.fiscalizeDevice(context, buildFiscalParameters(travelingTrade), ReFiscalizeDeviceCallback(context))
    }

    fun readTable(context: Context) {
        // Reads the table, line and field that writeTable writes.
        AqsiRMK.readTable(context, 14, 1, 3, ReadTableCallback(context))
    }

    fun reloadWorkKeys(context: Context) {
        AqsiRMK.reloadWorkKeys(context)
    }

    fun reportCurrentStatusOfSettlements(context: Context) {
        AqsiRMK.reportCurrentStatusOfSettlements(context, ReportCurrentStatusCallback(context))
    }

    fun saveChequeInFnTestOld(context: Context) {
        val priceCheque = 100.0
        // Saved to the fiscal storage without printing, closed under OSN with a cash payment.
        AqsiRMK.saveChequeToFn(
            context,
            ChequeType.INPUT.id,
            arrayListOf(testPosition(priceCheque)),
            arrayListOf(Payment(PaymentMethod.CASH.id, priceCheque)),
            TaxSystem.OSN.id,
            AqsiRMKSamplesSaveChequeInFnTestOldCallback(context)
        )
    }

    /**
     * Passes a transaction type and a number besides the price. startAcquiringPurchase passes only
     * the price and leaves the rest at their defaults.
     */
    fun startAcquiringOperationTest(context: Context) {
        AqsiAcquiring.startAcquiringOperation(
            context = context,
            price = 100,
            transactionType = Transaction.VOID.value,
            number = 388,
            resultReceiverCallback = AqsiRMKSamplesStartAcquiringOperationCallback(context)
        )
    }

    /**
     * With AqsiCallback<AcquiringData>, the acquiring result reaches showResult and is logged.
     */
    fun startAcquiringPurchase(context: Context) {
        AqsiAcquiring.startAcquiringOperation(
            context = context,
            price = 100,
            resultReceiverCallback = showing<AcquiringData>(context)
        )
    }

    fun startReconciliation(context: Context) {
        AqsiAcquiring.reconciliation(context, AqsiRMKSamplesStartReconciliationCallback(context))
    }

    fun turnUpdates(context: Context, isEnable: Boolean) {
        AqsiMarket.turnUpdates(context, isEnable)
    }

    fun withdrawMoneyTest(context: Context) {
        AqsiRMK.moneyWithdraw(context, 100L, "Валера", "Изъятие на основании документа №1", "Инкассация",
            AqsiRMKSamplesWithdrawMoneyCallback(context))
    }

    fun writeTable(context: Context) {
        // Writes the string "100" to the same table, line and field that readTable reads back.
        AqsiRMK.writeTable(context, 14, 1, 3, "100", AqsiRMKSamplesWriteTableCallback(context))
    }

    fun fiscalizeCheque(
        context: Context,
        settlementAddress: String? = null,
        settlementPlace: String? = null,
        taxSystem: TaxSystem? = null
    ) {
        val priceCheque = 100.0
        // A single card payment of 100.0 matching the 1 × 100.0 basket. The tax system in
        // ChequeClose is the one given, else OSN.
        val pays = arrayListOf(Payment(PaymentMethod.CARD.id, priceCheque))
        // type takes the ChequeType enum itself here, while most other calls pass its id.
        AqsiRMK.fiscalizeCheque(
            context = context,
            type = ChequeType.INPUT,
            positions = arrayListOf(testPosition(priceCheque)),
            chequeClose = ChequeClose((taxSystem ?: TaxSystem.OSN).id, pays),
            settlementAddress = settlementAddress,
            settlementPlace = settlementPlace,
            callback = FiscalizeChequeCallback(context)
        )
    }

    /**
     * Uses the ChequeProcessingParams overload. Fields not set here keep the defaults of
     * ChequeProcessingParams.
     */
    fun processCheckTestWithAddressAndPlace(context: Context) {
        val params = ChequeProcessingParams()
        params.settlementAddress = "Адрес расчётов"
        params.settlementPlace = "Место расчётов"
        // The type argument of showing is inferred from this overload's callback parameter, so it
        // is not written out.
        AqsiRMK.processCheque(context, arrayListOf(testPosition(100.0)), showing(context), params)
    }

    fun processCheckTestWithPSN(
        context: Context,
    ) {
        val params = ChequeProcessingParams()
        // Для ПСН передайте систему налогообложения в параметрах
        params.taxSystem = TaxSystem.PATENT
        AqsiRMK.processCheque(context, arrayListOf(testPosition(100.0)), showing(context), params)
    }

    fun processChequeAndMakeCopy(context: Context) {
        val params = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id
        params.paymentMethod = PaymentMethod.CASH.id
        params.clientContactForElectroReceipt = "client@email.com"
        params.withoutChange = true
        AqsiRMK.processCheque(
            context,
            arrayListOf(testPosition(100.0)),
            object : AqsiDataResultReceiver.AqsiCallback<Cheque> {
                override fun onError(exception: Exception?) = showError(context, exception)

                override fun onSuccess(result: Cheque?, errorList: ArrayList<Throwable>?) {
                    showResult(context, result, errorList)
                    // The copy is requested only from inside the success callback, after the
                    // cheque exists.
                    result?.let { AqsiRMK.printCheckFromDatabaseById(context, it.id, PrintCheckFromBaseByIdCallback(context), copyOfCheck = true) }
                }
            },
            params
        )
    }

    fun processChequeInBackground(
        context: Context,
        settlementAddress: String? = null,
        settlementPlace: String? = null,
        taxSystem: TaxSystem? = null
    ) {
        val priceCheque = 100.0
        // A single card payment covering the whole 1 × 100.0 basket. Settlement address, place
        // and tax system are passed straight through.
        val payments = arrayListOf(Payment(PaymentMethod.CARD.id, priceCheque))
        AqsiRMK.processChequeInBackground(
            context,
            arrayListOf(testPosition(priceCheque)),
            showing(context),
            payments = payments,
            settlementAddress = settlementAddress,
            settlementPlace = settlementPlace,
            taxSystem = taxSystem
        )
    }

    /**
     * Chains two operations. A cheque is processed first, and only when its result is non-null is
     * its id passed to processChequeRefundById. The first cheque's result is never shown; only the
     * refund outcome reaches showing.
     */
    fun processChequeRefundById(context: Context) {
        val params = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id
        AqsiRMK.processCheque(
            context,
            arrayListOf(testPosition(100.0, "Тест")),
            object : AqsiDataResultReceiver.AqsiCallback<Cheque> {
                override fun onError(exception: Exception?) = showError(context, exception)

                override fun onSuccess(result: Cheque?, errorList: ArrayList<Throwable>?) {
                    // Возврат по идентификатору
                    result?.let { AqsiRMK.processChequeRefundById(context, it.id, "Пупкин", showing(context)) }
                }
            },
            params
        )
    }

    /**
     * Refund that takes the positions directly, with the REFUND type and plain before/after
     * strings and QR strings.
     */
    fun processChequeRefundTestOld(context: Context) {
        AqsiRMK.processChequeRefund(
            context,
            arrayListOf(testPosition(100.0)),
            ProcessChequeRefundOldCallback(context),
            chequeType = ChequeType.REFUND.id,
            paymentMethod = PaymentMethod.CASH.id,
            stringBefore = "before",
            qrCodeStringBefore = "qr_before",
            stringAfter = "after",
            qrCodeStringAfter = "qr_after"
        )
    }

    /**
     * payments is forwarded to the cheque and is null when the caller omits it.
     */
    fun processChequeTest(context: Context, payments: ArrayList<Payment>? = null) {
        AqsiRMK.processCheque(
            context,
            arrayListOf(testPosition(100.0)),
            showing<ParamsChequePrint>(context),
            chequeType = ChequeType.INPUT.id,
            paymentMethod = PaymentMethod.CASH.id,
            clientContactForElectroReceipt = "client@email.com",
            printingListBefore = printingBefore(),
            printingListAfter = printingAfter(),
            payments = payments
        )
    }

    fun processChequeTestOld(context: Context) {
        // Legacy overload: the before/after content is plain text and QR text.
        AqsiRMK.processCheque(
            context,
            arrayListOf(testPosition(100.0)),
            ProcessChequeOldCallback(context),
            chequeType = ChequeType.INPUT.id,
            paymentMethod = PaymentMethod.CASH.id,
            stringBefore = "before",
            qrCodeStringBefore = "qr_before",
            stringAfter = "after",
            qrCodeStringAfter = "qr_after",
            clientContactForElectroReceipt = "client@email.com"
        )
    }

    /**
     * The position total equals price, since testPosition defaults the quantity to 1.0.
     */
    fun processChequeWithCardTest(context: Context) {
        val price = 1.0  // Можно изменить при необходимости
        val params = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id
        params.paymentMethod = PaymentMethod.CARD.id
        params.withoutChange = true
        AqsiRMK.processCheque(context, arrayListOf(testPosition(price)), showing(context), params)
    }

    /**
     * testPosition returns a mutable position, so modifiers are attached after it is built. The
     * modifier carries its own priceBrutto of 10.0 next to the position's 100.0.
     */
    fun processChequeWithModifiers(context: Context) {
        val position = testPosition(100.0, "Тестовый товар")
        position.modifyOptions = listOf(ModifierId(id = "123", type = 2, name = "dummyName", priceBrutto = 10.0))
        val params = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id
        params.paymentMethod = PaymentMethod.CASH.id
        params.withoutChange = true
        AqsiRMK.processCheque(context, arrayListOf(position), showing(context), params)
    }

    fun processDividePaymentsReceipt(context: Context) {
        // Пример чека
        // разделяем оплату на две части
        val params = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id
        params.paymentMethod = PaymentMethod.CASH.id
        // The two card parts add up to 30.0 + 70.0 = 100.0, the basket total of 1 × 100.0.
        params.payments = arrayListOf(
            Payment(PaymentMethod.CARD.id, 30.0),
            Payment(PaymentMethod.CARD.id, 70.0)
        )
        AqsiRMK.processCheque(context, arrayListOf(testPosition(100.0, "Тест")), showing(context), params)
    }

    fun saveChequeInFnTest(context: Context) {
        val priceCheque = 100.0
        // Payment sum equals the basket total of 1 × 100.0, closed under OSN.
        AqsiRMK.fiscalizeCheque(
            context = context,
            type = ChequeType.INPUT,
            positions = arrayListOf(testPosition(priceCheque)),
            chequeClose = ChequeClose(TaxSystem.OSN.id, arrayListOf(Payment(PaymentMethod.CASH.id, priceCheque))),
            callback = SaveChequeInFnCallback(context)
        )
    }

    fun saveChequeTest(context: Context) {
        // Only the positions and the callback are passed, so every other argument keeps its
        // default.
        AqsiRMK.processCheque(context, arrayListOf(testPosition(100.0)), showing<Cheque>(context))
    }

    /**
     * Like processChequeWithCardTest, but with a phone-style contact for the electronic receipt
     * and without withoutChange.
     */
    fun testCardPay(context: Context) {
        val price = 1.0  // изменить при необходимости
        val p = ChequeProcessingParams()
        p.chequeType = ChequeType.INPUT.id
        p.paymentMethod = PaymentMethod.CARD.id
        p.clientContactForElectroReceipt = "+70000000000"
        AqsiRMK.processCheque(context, arrayListOf(testPosition(price)), showing(context), p)
    }

    /**
     * Two positions with the same name and price but quantities 5.0 and 4.0, giving 500.0 + 400.0
     * = 900.0. They are passed as two separate entries.
     */
    fun testRMK1841(context: Context) {
        val positions = arrayOf(
            testPosition(100.0, "Мороженое клубничное", 5.0),
            testPosition(100.0, "Мороженое клубничное", 4.0)
        )
        // The spread operator copies the array into the ArrayList the API takes.
        AqsiRMK.processCheque(context, arrayListOf(*positions), showing<Cheque>(context))
    }

    // region дополнительные методы для отрисовки результатов и ошибок


    private fun <T> showResult(context: Context, result: T?, errorList: ArrayList<Throwable>?) {
        // Success is logged with Log.e under the same tag as errors.
        Log.e("AqsiRMKSamples", "onSuccess: $result")

        // A non-null errorList, even an empty one, selects the warning message; only null gives
        // the plain success toast.
        if (errorList != null) {
            Toast.makeText(
                context,
                "Операция выполнена успешно, но с предупреждениями:\n${errorList.getWarningList()}",
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(context, "Чек напечатан успешно", Toast.LENGTH_LONG).show()
        }
    }

    private fun showError(context: Context, exception: Exception?) {
        // A null exception prints as "null" in both the log and the toast, because string
        // templates render null that way.
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context,
            "Не удалось сделать запись в ФН. Проверьте состояние ФН.: ${exception?.message}",
            Toast.LENGTH_LONG
        ).show()
    }


    // endregion
}
