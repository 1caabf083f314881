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
import ru.sollazo.commons.models.Cashier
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
import ru.sollazo.commons.rmk.enums.BargainSubject
import ru.sollazo.commons.rmk.enums.ChequeType
import ru.sollazo.commons.rmk.enums.PaymentMethod
import ru.sollazo.commons.rmk.enums.PaymentType
import ru.sollazo.commons.rmk.enums.QrShtrihCodeType
import ru.sollazo.commons.rmk.enums.TaxSystem
import ru.sollazo.commons.rmk.enums.TaxType
import ru.sollazo.commons.rmk.enums.Transaction

/**
 * Sample calls to the AqsiRMK, AqsiAcquiring and AqsiMarket APIs. Each one reports its outcome
 * through Log and a Toast on the given context.
 */
class AqsiRMKSamples {
    /**
     * The first eight arguments are positional, so their order must follow the
     * ParametersFiscalTransport constructor exactly. The remaining ones are named and can be
     * reordered.
     */
    private fun buildFiscalParameters(): ParametersFiscalTransport {

        // A new object is returned on each call, so callers may mutate it freely.
        return ParametersFiscalTransport(
            "Иванов Иван Иванович, генеральный директор",
            "",
            "0000000000064025",
            "ООО Пример",
            "1234567890",
            "г. Тестовый, ул. Примерная, д 1",
            "В магазине",
            "0",
            ofdName = "Яндекс ОФД",
            ofdMerchant = "7704358518",
            fnsUrl = "www.nalog.ru",
            ofdUrl = "email@email.ru",
            additionalFiscalParameters = AdditionalFiscalParameters(
                webServerPort = 4,
                webServerIP = "203.0.113.10",
                localServerPort = 12345
            )
        )
    }


    fun cashRegistersDataTest(context: Context) {
        val list = ArrayList<Int>()
        list.add(193)
        list.add(197)
        AqsiRMK.getCashRegistersData(
            context = context,
            keys = list,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    // The requested keys are logged with the response so the two can be matched.
                    Log.e("AqsiRMKSamples", "onSuccess: $list $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun closeFN(context: Context) {
        AqsiRMK.closeFN(
            context = context,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun closeShiftTestOld(context: Context) {
        AqsiRMK.shiftClose(
            context = context,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun closeShiftTestWithZReport(context: Context) {
        AqsiRMK.shiftClose(
            context = context,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            },
            printDuplicate = true
        )
    }

    fun devDataTest(context: Context) {
        AqsiRMK.getDeviceData(
            context = context,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun findCheckFromBaseByFd(context: Context) {
        AqsiRMK.findCheckFromBaseByFd(
            context = context,
            fd = 5,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }


    fun findCheckFromBaseById(context: Context) {
        AqsiRMK.findCheckFromBaseById(
            context = context,
            id = "",
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun findFiscalDocument(context: Context) {
        AqsiRMK.findFiscalDocument(
            context = context,
            documentId = 5,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun fiscalizeDevice(context: Context, travelingTrade: Boolean = false) {
        AqsiRMK.fiscalizeDevice(
            context = context,
            parametersFiscalTransport = buildFiscalParameters(),
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun getMoneyTest(context: Context) {
        AqsiRMK.getMoneyAmount(
            context = context,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun injectMoneyTest(context: Context) {
        AqsiRMK.moneyInject(
            context = context,
            amount = 100L,
            authority = "Валера",
            basis = "Внесение на основании документа №1",
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun loadMasterKeys(context: Context) {
        AqsiRMK.loadMasterKeys(context)
    }

    fun nonFiscalPrintingTest(context: Context, bitmap: Bitmap) {
        // Models are handed to printNonFiscalData in the order they are added to this list.
        val list = ArrayList<BasePrintingModel>()
        list.add(FeedPaper(10))
        // The three "aQsi" lines are identical except for alignment: left, right and center.
        val smallStr = StringPrintingModel("aQsi", BasePrintingModel.SMALL_TEXT_SIZE)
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

        // Barcode payloads carry an explicit qrType. Without one, the model is built with its
        // default type, as qr1 is.
        val qr2 = QrShtrihCodePrintingModel("138015661812", qrType = QrShtrihCodeType.EAN_13)
        list.add(qr2)

        val qr3 = QrShtrihCodePrintingModel("59012344", qrType = QrShtrihCodeType.EAN_8)
        list.add(qr3)

        // EAN_8 payload with an accompanying text, unlike qr3, which has the same payload and no
        // text.
        val qr4 = QrShtrihCodePrintingModel(
            "59012344",
            "Моя банда - команда, твоя команда не банда",
            qrType = QrShtrihCodeType.EAN_8
        )
        list.add(qr4)

        val left = "Лево"
        val right = "Право"
        // Two strings on one line, the first given as the left side and the second as the right.
        val line = SidesStringPrintingModel(left, right, BasePrintingModel.SMALL_TEXT_SIZE)
        list.add(line)

        val idForPrinting = UUID.randomUUID().toString()
        // A random UUID gives each image a distinct id for this print request. When getImageUri
        // returns null, the bitmap is left out and the rest of the list still prints.
        val uri = AqsiRMK.getImageUri(context, bitmap, idForPrinting)
        uri?.let {
            val bitmapPrint = BitmapPrintingModel(it)
            list.add(bitmapPrint)
        }

        AqsiRMK.printNonFiscalData(
            context = context,
            printData = list,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )

    }

    fun openShiftTest(context: Context) {
        AqsiRMK.shiftOpen(
            context = context,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun openShiftTestOld(context: Context) {
        AqsiRMK.shiftOpen(
            context = context,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun operationsRegistersDataTest(context: Context) {
        val list = ArrayList<Int>()
        list.add(144)
        list.add(145)
        AqsiRMK.getOperationsRegistersData(
            context = context,
            keys = list,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    // The requested keys are logged with the response so the two can be matched.
                    Log.e("AqsiRMKSamples", "onSuccess: $list $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun printCheckFromBaseByFd(context: Context) {
        AqsiRMK.printCheckFromDatabaseByFd(
            context = context,
            fd = 5,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun printCheckFromBaseById(context: Context) {
        AqsiRMK.printCheckFromDatabaseById(
            context = context,
            id = "",
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            },
            extraDelayForPrintingMode = true
        )
    }

    /**
     * The print content is supplied as a lambda, so the list is built only when print invokes it.
     * The caller's callback receives the result directly.
     */
    fun printText(context: Context, callback: AqsiResultReceiver.ResultReceiverCallBack) {
        AqsiRMK.print(
            context = context,
            callback = callback,
            data = {
                arrayListOf<BasePrintingModel>(
                    StringPrintingModel("Текст", BasePrintingModel.SMALL_TEXT_SIZE)
                )
            }
        )
    }

    fun printXReportTest(context: Context) {
        AqsiRMK.printXReport(context, callback = object : AqsiResultReceiver.ResultReceiverCallBack {
            override fun onError(exception: Exception?) {
                Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
            }

            override fun onSuccess(data: String) {
                Log.e("AqsiRMKSamples", "onSuccess: $data")
                Toast.makeText(context, data, Toast.LENGTH_LONG).show()
            }
        })
    }

    fun processChequeInputTest(context: Context) {
        val enteringPayments = ArrayList<Payment>()
        // The additional cash payment of 100.0 equals the single position total, 1 × 100.0.
        enteringPayments.add(Payment(PaymentMethod.CASH.id, 100.0))
        val beforePrinting = ArrayList<BasePrintingModel>()

        beforePrinting.add(
            StringPrintingModel(
                text = "Текст до",
                textSize = BasePrintingModel.SMALL_TEXT_SIZE
            )
        )

        val qrCodeBefore1 =
            QrShtrihCodePrintingModel("138015661812", qrType = QrShtrihCodeType.EAN_13)
        val qrCodeBefore2 = QrShtrihCodePrintingModel("59012344", qrType = QrShtrihCodeType.EAN_8)

        beforePrinting.add(qrCodeBefore1)
        beforePrinting.add(qrCodeBefore2)

        val afterPrinting = ArrayList<BasePrintingModel>()
        afterPrinting.add(
            StringPrintingModel(
                text = "Текст после",
                textSize = BasePrintingModel.SMALL_TEXT_SIZE
            )
        )

        val qrCodeAfter = QrShtrihCodePrintingModel("Текст в QR коде", "Текст около QR кода")
        afterPrinting.add(qrCodeAfter)
        val priceCheque = 100.0
        // Fiscalizes the cheque without UI. The result is delivered as ParamsChequePrint, not
        // Cheque.
        AqsiRMK.processChequeNoUi(
            context = context,
            basket = arrayListOf(
                ChequePosition(
                    quantity = 1.0,
                    price = priceCheque,
                    priceBrutto = priceCheque,
                    text = "Тестовый т",
                    tax = TaxType.TAX_20.id,
                    paymentType = PaymentType.FULL_PAYMENT.id,
                    paymentSubjectType = BargainSubject.GOODS.id
                )
            ),
            callback = object :
                AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint> {
                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }

                override fun onSuccess(
                    result: ParamsChequePrint?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)
                }
            },
            chequeType = ChequeType.INPUT.id,
            additionalPayments = enteringPayments,
            beforePrintingContent = beforePrinting,
            afterPrintingContent = afterPrinting,
            customerEmail = "test@shop.example"
        )
    }

    fun processChequeJsonTest(
        context: Context,
        settlementAddress: String? = null,
        settlementPlace: String? = null,

    ) {

        val beforePrinting = ArrayList<BasePrintingModel>()
        beforePrinting.add(
            StringPrintingModel(
                text = "Текст до",
                textSize = BasePrintingModel.SMALL_TEXT_SIZE
            )
        )

        val qrCodeBefore1 =
            QrShtrihCodePrintingModel("138015661812", qrType = QrShtrihCodeType.EAN_13)
        val qrCodeBefore2 = QrShtrihCodePrintingModel("59012344", qrType = QrShtrihCodeType.EAN_8)

        beforePrinting.add(qrCodeBefore1)
        beforePrinting.add(qrCodeBefore2)

        val afterPrinting = ArrayList<BasePrintingModel>()
        afterPrinting.add(
            StringPrintingModel(
                text = "Текст после",
                textSize = BasePrintingModel.SMALL_TEXT_SIZE
            )
        )

        val qrCodeAfter = QrShtrihCodePrintingModel("Текст в QR коде", "Текст около QR кода")
        afterPrinting.add(qrCodeAfter)

        AqsiRMK.processCheque(
            context = context,
            itemsJSON = "[{\"discountMoney\":0.0,\"discountPercent\":0.0,\"id\":\"\",\"paymentMethodType\":4,\"paymentSubjectType\":1,\"price\":6.66,\"priceBrutto\":6.66,\"quantity\":1.237,\"tax\":1,\"text\":\"Тестовый т\"}]",
            callback = object :
                AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint> {
                override fun onSuccess(
                    result: ParamsChequePrint?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)
                }

                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }
            },
            chequeType = ChequeType.INPUT.id,
            paymentMethod = PaymentMethod.CASH.id,
            beforePrintingContent = beforePrinting,
            afterPrintingContent = afterPrinting,
            extraDelayForPrintMode = true,
            settlementAddress = settlementAddress,
            settlementPlace = settlementPlace
        )
    }

    fun processChequeJsonTestOld(context: Context) {

        AqsiRMK.processCheque(
            context = context,
            itemsJSON = "[{\"discountMoney\":0.0,\"discountPercent\":0.0,\"id\":\"\",\"paymentMethodType\":4,\"paymentSubjectType\":1,\"price\":6.66,\"priceBrutto\":6.66,\"quantity\":1.237,\"tax\":1,\"text\":\"Тестовый т\"}]",
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                }
            },
            chequeType = ChequeType.INPUT.id,
            paymentMethod = PaymentMethod.CASH.id,
            beforeTextPrint = "before",
            beforeQrCodeText = "qr_before",
            afterTextPrint = "after",
            afterQrCodeText = "qr_after"
        )
    }

    fun processChequeRefundBasedTest(context: Context) {
        val transaction = Date()
        val close = ChequeClose(
            close = TaxSystem.USN_DOHOD.id, pays = arrayListOf(
                Payment(
                    method = PaymentMethod.CASH.id,
                    sum = 8.24,
                    acquiringData = AcquiringData(
                        aid = "Банк Трёхлитровый",
                        payAgent = "Посредник",
                        cashlessType = CashlessType.CASHLESS.id,
                        mid = "1",
                        tid = "1",
                        sn = "0",
                        input = "121",
                        rrn = "1234",
                        transaction = "",
                        tvr = "tvr",
                        fp = "111111",
                        termName = "1234567890",
                        isSbp = false,
                        amount = 8.24,
                    )
                )
            )
        )

        val priceCheque = 6.66
        val nameCheque = "Тестовый тovar"

        val content = ChequeContent(
            basket = arrayListOf(
                ChequePosition(
                    quantity = 1.237,
                    price = priceCheque,
                    priceBrutto = priceCheque,
                    text = nameCheque,
                    tax = TaxType.TAX_20.id,
                    paymentType = PaymentType.FULL_PAYMENT.id,
                    paymentSubjectType = BargainSubject.GOODS.id
                )
            ),
            close = close
        )
        // The refund source cheque needs the id of the active cashier. With no active cashier,
        // error() throws IllegalStateException before processChequeRefund is called.
        val cashierId = CashiersDB.getActiveCashier(context)?.id
            ?: error("id кассира не может быть пустым")
        // 8.24 is the basket total rounded to kopecks: 1.237 × 6.66 = 8.23842. It must agree with
        // the payment sum and the acquiring amount in the close block above.
        val cheque =
            Cheque(
                chequeContent = content,
                amount = 8.24,
                type = 2,
                fnDocNumber = "123456",
                fnDocument = "123456",
                shtrihDocNumber = "1",
                shiftNumber = 1,
                fnShortNumber = 3,
                printTime = transaction,
                waitingTime = transaction,
                cashierId = cashierId
            )
        AqsiRMK.processChequeRefund(
            context = context,
            sourceCheque = cheque,
            cashierName = "Кассир Валера",
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun processChequeRefundBasedTestOld(context: Context) {
        val transaction = Date()
        val close = ChequeClose(
            close = TaxSystem.USN_DOHOD.id, pays = arrayListOf(
                Payment(
                    method = PaymentMethod.CASH.id,
                    sum = 8.24,
                    acquiringData = AcquiringData(
                        aid = "Банк Трёхлитровый",
                        payAgent = "Посредник",
                        cashlessType = CashlessType.CASHLESS.id,
                        mid = "1",
                        tid = "1",
                        sn = "0",
                        input = "121",
                        rrn = "1234",
                        transaction = "",
                        tvr = "tvr",
                        fp = "111111",
                        termName = "1234567890",
                        isSbp = false,
                        amount = 8.24,
                    )
                )
            )
        )

        val priceCheque = 6.66
        val nameCheque = "Тестовый тovar"
        val content = ChequeContent(
            basket = arrayListOf(
                ChequePosition(
                    quantity = 1.237,
                    price = priceCheque,
                    priceBrutto = priceCheque,
                    text = nameCheque,
                    tax = TaxType.TAX_20.id,
                    paymentType = PaymentType.FULL_PAYMENT.id,
                    paymentSubjectType = BargainSubject.GOODS.id
                )
            ),
            close = close
        )
        // The id comes from a Cashier built locally rather than looked up. If that object carries
        // no id, error() throws before any refund call.
        val userUuid = Cashier(
            name = "Кассир",
            code = "0000000001"
        ).id ?: error("id кассира не может быть пустым")
        // Built the same way as processChequeRefundBasedTest. The only differences are the cashier
        // id source and the legacy before/after text and QR arguments.
        val cheque =
            Cheque(
                chequeContent = content,
                amount = 8.24,
                type = 2,
                fnDocNumber = "123456",
                fnDocument = "123456",
                shtrihDocNumber = "1",
                shiftNumber = 1,
                fnShortNumber = 3,
                printTime = transaction,
                waitingTime = transaction,
                cashierId = userUuid
            )
        AqsiRMK.processChequeRefund(
            context = context,
            sourceCheque = cheque,
            cashierName = "Кассир Валера",
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            },
            chequeType = ChequeType.INPUT.id,
            beforeTextPrint = "qrBefore",
            beforeQrCodeText = "stringBefore",
            afterTextPrint = "qrAfter",
            afterQrCodeText = "stringAfter"
        )
    }

    fun processChequeRefundTest(context: Context) {
        val beforePrinting = ArrayList<BasePrintingModel>()

        beforePrinting.add(
            StringPrintingModel(
                text = "Текст до",
                textSize = BasePrintingModel.SMALL_TEXT_SIZE
            )
        )

        val qrCodeBefore1 =
            QrShtrihCodePrintingModel("138015661812", qrType = QrShtrihCodeType.EAN_13)
        val qrCodeBefore2 = QrShtrihCodePrintingModel("59012344", qrType = QrShtrihCodeType.EAN_8)

        beforePrinting.add(qrCodeBefore1)
        beforePrinting.add(qrCodeBefore2)

        val afterPrinting = ArrayList<BasePrintingModel>()
        afterPrinting.add(
            StringPrintingModel(
                text = "Текст после",
                textSize = BasePrintingModel.SMALL_TEXT_SIZE
            )
        )

        val qrCodeAfter = QrShtrihCodePrintingModel("Текст в QR коде", "Текст около QR кода")
        afterPrinting.add(qrCodeAfter)
        val enteringPayments = ArrayList<Payment>()
        // The additional cash payment of 100.0 equals the 1 × 100.0 basket total.
        enteringPayments.add(Payment(PaymentMethod.CASH.id, 100.0))
        val priceCheque = 100.0
        // Processed in the background with chequeType REFUND. The result arrives as a Cheque.
        AqsiRMK.processChequeInBackground(
            context = context,
            basket = arrayListOf(
                ChequePosition(
                    quantity = 1.0,
                    price = priceCheque,
                    priceBrutto = priceCheque,
                    text = "Тестовый т",
                    tax = TaxType.TAX_20.id,
                    paymentType = PaymentType.FULL_PAYMENT.id,
                    paymentSubjectType = BargainSubject.GOODS.id
                )
            ),
            callback = object :
                AqsiDataResultReceiver.AqsiCallback<Cheque> {
                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }

                override fun onSuccess(
                    result: Cheque?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)
                }
            },
            chequeType = ChequeType.REFUND.id,
            additionalPayments = enteringPayments,
            beforePrintingContent = beforePrinting,
            afterPrintingContent = afterPrinting,

            )
    }

    fun reFiscalizeDevice(context: Context, travelingTrade: Boolean = false) {
        // buildFiscalParameters builds a new instance on every call. Setting travelingTrade and
        // reasonCode here therefore leaves other callers' parameters untouched.
        val paramsFD = buildFiscalParameters()
        paramsFD.travelingTrade = travelingTrade
        paramsFD.reasonCode =
            2
        AqsiRMK.fiscalizeDevice(
            context = context,
            parametersFiscalTransport = paramsFD,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun readTable(context: Context) {
        AqsiRMK.readTable(
            context = context,
            tableNumber = 14,
            lineNumber = 1,
            fieldNumber = 3,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun reloadWorkKeys(context: Context) {
        AqsiRMK.reloadWorkKeys(context)
    }

    fun reportCurrentStatusOfSettlements(context: Context) {
        AqsiRMK.reportCurrentStatusOfSettlements(
            context = context,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun saveChequeInFnTestOld(context: Context) {
        val enteringPayments =
            arrayListOf(Payment(PaymentMethod.CASH.id, 100.0))
        val priceCheque = 100.0
        val tax = TaxType.TAX_20
        val basket = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = tax.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )
        // The tax id is given both on the position and for the whole call.
        AqsiRMK.saveChequeToFn(
            context = context,
            chequeType = ChequeType.INPUT.id,
            basket = basket,
            pays = enteringPayments,
            tax = tax.id,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }


    fun startAcquiringOperationTest(context: Context) {
        // The transaction type and register are passed explicitly here. startAcquiringPurchase
        // leaves both at their defaults.
        AqsiAcquiring.startAcquiringOperation(
            context = context,
            amount = 100,
            transaction = Transaction.VOID.value,
            register = 388,
            callback = object :
                AqsiDataResultReceiver.AqsiCallback<AcquiringData> {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(
                    result: AcquiringData?,
                    errorList: ArrayList<Throwable>?
                ) {
                    Log.e("AqsiRMKSamples", "onSuccess: $result")
                    // result is nullable, and toString() on a null result yields the text "null".
                    Toast.makeText(context, result.toString(), Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun startAcquiringPurchase(context: Context) {
        // Only the amount is given, so the transaction type and register take their defaults.
        AqsiAcquiring.startAcquiringOperation(
            context = context,
            amount = 100,
            callback = object :
                AqsiDataResultReceiver.AqsiCallback<AcquiringData> {
                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }

                override fun onSuccess(
                    result: AcquiringData?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)
                }
            }
        )
    }

    fun startReconciliation(context: Context) {
        AqsiAcquiring.reconciliation(context, callback = object : AqsiResultReceiver.ResultReceiverCallBack {
            override fun onError(exception: Exception?) {
                Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
            }

            override fun onSuccess(data: String) {
                Log.e("AqsiRMKSamples", "onSuccess: $data")
                Toast.makeText(context, data, Toast.LENGTH_LONG).show()
            }
        })
    }

    fun turnUpdates(context: Context, isEnable: Boolean) {
        AqsiMarket.turnUpdates(context, isEnable)
    }

    fun withdrawMoneyTest(context: Context) {
        AqsiRMK.moneyWithdraw(
            context = context,
            amount = 100L,
            authority = "Валера",
            basis = "Изъятие на основании документа №1",
            collectorName = "Инкассация",
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun writeTable(context: Context) {
        // Writes to the same table, line and field that readTable reads, so readTable can confirm
        // the value.
        AqsiRMK.writeTable(
            context = context,
            tableNumber = 14,
            lineNumber = 1,
            fieldNumber = 3,
            value = "100",
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }


    fun fiscalizeCheque(
        context: Context,
        settlementAddress: String? = null,
        settlementPlace: String? = null,
        taxSystem: TaxSystem? = null
    ) {
        val priceCheque = 100.0

        val basket = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        // A single card payment of 100.0 matching the 1 × 100.0 basket.
        val pays = arrayListOf(Payment(PaymentMethod.CARD.id, priceCheque))

        // chequeType is passed as the enum itself here, not as its id. The tax system in
        // ChequeClose is fixed to OSN.
        AqsiRMK.fiscalizeCheque(
            context = context,
            chequeType = ChequeType.INPUT,
            baseCheque = basket,
            chequeClose = ChequeClose(TaxSystem.OSN.id, pays),
            tCanSettlementAddress = settlementAddress,
            tCanSettlementPlace = settlementPlace,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }


    fun processCheckTestWithAddressAndPlace(context: Context) {
        val priceCheque = 100.0

        val items = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        val callback = object :
            AqsiDataResultReceiver.AqsiCallback<Cheque> {
            override fun onError(exception: Exception?) {
                showError(context, exception)
            }

            override fun onSuccess(
                result: Cheque?,
                errorList: ArrayList<Throwable>?
            ) {
                showResult(context, result, errorList)
            }
        }
        // Address and place travel inside ChequeProcessingParams rather than as separate call
        // arguments.
        val params = ChequeProcessingParams()
        params.settlementAddress = "Адрес расчётов"
        params.settlementPlace = "Место расчётов"
        AqsiRMK.processCheque(
            context = context,
            basket = items,
            callback = callback,
            params = params
        )
    }

    fun processCheckTestWithPSN(
        context: Context,
    ) {
        val priceCheque = 100.0

        val items = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        val callback = object :
            AqsiDataResultReceiver.AqsiCallback<Cheque> {
            override fun onError(exception: Exception?) {
                showError(context, exception)
            }

            override fun onSuccess(
                result: Cheque?,
                errorList: ArrayList<Throwable>?
            ) {
                showResult(context, result, errorList)
            }
        }
        val params = ChequeProcessingParams()

        // Для ПСН передайте систему налогообложения в параметрах
        params.taxSystem = TaxSystem.PATENT

        AqsiRMK.processCheque(
            context = context,
            basket = items,
            callback = callback,
            params = params
        )
    }

    fun processChequeAndMakeCopy(context: Context) {
        val priceCheque = 100.0

        val items = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        // withoutChange is set together with a contact for the electronic receipt.
        val params = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id
        params.paymentMethod = PaymentMethod.CASH.id
        // Contact for the electronic copy of the receipt.
        params.clientContactForElectroReceipt = "client@email.com"
        params.withoutChange = true

        AqsiRMK.processCheque(
            context = context,
            basket = items,
            callback = object :
                AqsiDataResultReceiver.AqsiCallback<Cheque> {
                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }

                override fun onSuccess(
                    result: Cheque?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)
                    // The copy is requested only from inside the success callback, after the
                    // cheque exists. `!!` needs a non-null result with a non-null id; otherwise a
                    // NullPointerException is thrown here and no copy print is started.
                    AqsiRMK.printCheckFromDatabaseById(
                        context = context,
                        id = result?.id!!,
                        callback = object :
                            AqsiResultReceiver.ResultReceiverCallBack {
                            override fun onError(exception: Exception?) {
                                Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                                Toast.makeText(
                                    context,
                                    "Ошибка при печати копии чека: ${exception?.message}",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }

                            override fun onSuccess(data: String) {
                                Log.e("AqsiRMKSamples", "onSuccess: ${result.toString()}")
                                Toast.makeText(
                                    context,
                                    "Копия чека напечатана успешно",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        },
                        extraDelayForPrintingMode = true
                    )

                }
            },
            params = params
        )
    }

    fun processChequeInBackground(
        context: Context,
        settlementAddress: String? = null,
        settlementPlace: String? = null,
        taxSystem: TaxSystem? = null
    ) {
        val priceCheque = 100.0

        val items = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        // A single card payment covering the whole 1 × 100.0 basket.
        val payments = arrayListOf(Payment(PaymentMethod.CARD.id, priceCheque))
        // Settlement address, place and tax system are passed straight through. Each is null
        // unless the caller supplies it.
        AqsiRMK.processChequeInBackground(
            context = context,
            basket = items,
            callback = object :
                AqsiDataResultReceiver.AqsiCallback<Cheque> {
                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }

                override fun onSuccess(
                    result: Cheque?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)
                }
            },
            additionalPayments = payments,
            tCanSettlementAddress = settlementAddress,
            tCanSettlementPlace = settlementPlace,
            tCanTaxSystem = taxSystem
        )
    }


    fun processChequeRefundById(context: Context) {
        val price = 100.0

        val basket = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = price,
                priceBrutto = price,
                text = "Тест",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        val callback = object :
            AqsiDataResultReceiver.AqsiCallback<Cheque> {
            override fun onError(exception: Exception?) {
                showError(context, exception)
            }

            override fun onSuccess(
                result: Cheque?,
                errorList: ArrayList<Throwable>?
            ) {
                showResult(context, result, errorList)

                // Возврат по идентификатору
                AqsiRMK.processChequeRefundById(
                    context = context,
                    id = result?.id!!,
                    cashierName = "Пупкин",
                    callback = object :
                        AqsiDataResultReceiver.AqsiCallback<Cheque> {
                        override fun onError(exception: Exception?) {
                            Toast.makeText(
                                context,
                                "Ошибка при возврате: ${exception?.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        override fun onSuccess(
                            cheque: Cheque?,
                            list: ArrayList<Throwable>?
                        ) {
                            Log.e("AqsiRMKSamples", cheque.toString())
                            Toast.makeText(context, cheque.toString(), Toast.LENGTH_LONG).show()
                        }
                    }
                )
            }
        }
        val params = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id

        AqsiRMK.processCheque(
            context = context,
            basket = basket,
            callback = callback,
            params = params
        )
    }


    fun processChequeRefundTestOld(context: Context) {
        val priceCheque = 100.0

        val sample = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )
        // Legacy refund built from a basket, with chequeType REFUND and the string callback.
        AqsiRMK.processChequeRefund(
            context = context,
            backet = sample,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            },
            chequeType = ChequeType.REFUND.id,
            paymentMethod = PaymentMethod.CASH.id,
            beforeTextPrint = "before",
            beforeQrCodeText = "qr_before",
            afterTextPrint = "after",
            afterQrCodeText = "qr_after"
        )
    }

    /**
     * payments is forwarded as additionalPayments and is null when the caller omits it.
     */
    fun processChequeTest(context: Context, payments: ArrayList<Payment>? = null) {
        val priceCheque = 100.0

        val pays = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        val beforePrinting = ArrayList<BasePrintingModel>()

        beforePrinting.add(
            StringPrintingModel(
                text = "Текст до",
                textSize = BasePrintingModel.SMALL_TEXT_SIZE
            )
        )

        val qrCodeBefore1 =
            QrShtrihCodePrintingModel("138015661812", qrType = QrShtrihCodeType.EAN_13)
        val qrCodeBefore2 = QrShtrihCodePrintingModel("59012344", qrType = QrShtrihCodeType.EAN_8)

        beforePrinting.add(qrCodeBefore1)
        beforePrinting.add(qrCodeBefore2)

        val afterPrinting = ArrayList<BasePrintingModel>()
        afterPrinting.add(
            StringPrintingModel(
                text = "Текст после",
                textSize = BasePrintingModel.SMALL_TEXT_SIZE
            )
        )

        val qrCodeAfter = QrShtrihCodePrintingModel("Текст в QR коде", "Текст около QR кода")
        afterPrinting.add(qrCodeAfter)
        // The callback type selects the overload that reports ParamsChequePrint. The printing
        // content is passed as model lists.
        AqsiRMK.processCheque(
            context = context,
            basket = pays,
            callback = object :
                AqsiDataResultReceiver.AqsiCallback<ParamsChequePrint> {
                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }

                override fun onSuccess(
                    result: ParamsChequePrint?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)
                }
            },
            chequeType = ChequeType.INPUT.id,
            paymentMethod = PaymentMethod.CASH.id,
            contact = "client@email.com",
            beforePrintingContent = beforePrinting,
            afterPrintingContent = afterPrinting,
            extraDelayForPrintMode = true,
            additionalPayments = payments
        )

    }

    fun processChequeTestOld(context: Context) {
        val priceCheque = 100.0

        val pays = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )
        // Legacy overload: the before/after content is plain text and QR text, and the result is a
        // string.
        AqsiRMK.processCheque(
            context = context,
            basket = pays,
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            },
            chequeType = ChequeType.INPUT.id,
            paymentMethod = PaymentMethod.CASH.id,
            beforeTextPrint = "before",
            beforeQrCodeText = "qr_before",
            afterTextPrint = "after",
            afterQrCodeText = "qr_after",
            contact = "client@email.com"
        )
    }

    fun processChequeWithCardTest(context: Context) {
        val price = 1.0  // Можно изменить при необходимости

        val basket = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = price,
                priceBrutto = price,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        val callback = object :
            AqsiDataResultReceiver.AqsiCallback<Cheque> {
            override fun onError(exception: Exception?) {
                showError(context, exception)
            }

            override fun onSuccess(
                result: Cheque?,
                errorList: ArrayList<Throwable>?
            ) {
                showResult(context, result, errorList)
            }
        }

        val paymentMethod = PaymentMethod.CARD

        // Card sale of a single 1.0 position; withoutChange is set to true.
        val params: ChequeProcessingParams = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id
        params.paymentMethod = paymentMethod.id
        params.withoutChange = true
        AqsiRMK.processCheque(
            context = context,
            basket = basket,
            callback = callback,
            params = params
        )
    }


    fun processChequeWithModifiers(context: Context) {
        val price = 100.0

        val basket: ArrayList<ChequePosition> = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = price,
                priceBrutto = price,
                text = "Тестовый товар",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id,
                modifierId = listOf(
                    ModifierId(
                        id = "123",
                        type = 2,
                        name = "dummyName",
                        priceBrutto = 10.0
                    )
                )
            )
        )

        val callback = object :
            AqsiDataResultReceiver.AqsiCallback<Cheque> {
            override fun onError(exception: Exception?) {
                showError(context, exception)
            }

            override fun onSuccess(
                result: Cheque?,
                errorList: ArrayList<Throwable>?
            ) {
                showResult(context, result, errorList)
            }
        }

        // Cash sale with withoutChange set to true.
        val params: ChequeProcessingParams = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id
        params.paymentMethod = PaymentMethod.CASH.id
        params.withoutChange = true
        AqsiRMK.processCheque(
            context = context,
            basket = basket,
            callback = callback,
            params = params
        )
    }

    fun processDividePaymentsReceipt(context: Context) {

        val priceCheque = 100.0

        val basket = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тест",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        val callback = object :
            AqsiDataResultReceiver.AqsiCallback<Cheque> {
            override fun onError(exception: Exception?) {
                showError(context, exception)
            }

            override fun onSuccess(
                result: Cheque?,
                errorList: ArrayList<Throwable>?
            ) {
                showResult(context, result, errorList)
            }
        }

        // Пример чека
        // разделяем оплату на две части

        val params: ChequeProcessingParams = ChequeProcessingParams()
        params.chequeType = ChequeType.INPUT.id
        params.paymentMethod = PaymentMethod.CASH.id
        // The payment is split into two card entries. Both are passed through params.payments
        // alongside the CASH paymentMethod set above.
        params.payments = arrayListOf(
            Payment(PaymentMethod.CARD.id, 22.0),
            Payment(PaymentMethod.CARD.id, 70.0)
        )
        AqsiRMK.processCheque(
            context = context,
            basket = basket,
            callback = callback,
            params = params
        )
    }

    fun saveChequeInFnTest(context: Context) {
        val priceCheque = 100.0

        val basket = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id
            )
        )

        // Payment sum equals the basket total of 1 × 100.0.
        val payments = arrayListOf(Payment(PaymentMethod.CASH.id, priceCheque))

        // Closed under OSN with the cash payment above. The result comes back as a string through
        // ResultReceiverCallBack.
        AqsiRMK.fiscalizeCheque(
            context = context,
            chequeType = ChequeType.INPUT,
            baseCheque = basket,
            chequeClose = ChequeClose(
                close = TaxSystem.OSN.id,
                pays = payments
            ),
            callback = object : AqsiResultReceiver.ResultReceiverCallBack {
                override fun onError(exception: Exception?) {
                    Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
                    Toast.makeText(context, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess(data: String) {
                    Log.e("AqsiRMKSamples", "onSuccess: $data")
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    fun saveChequeTest(context: Context) {
        val priceCheque = 100.0
        // Only basket and callback are passed, so every other processCheque argument keeps its
        // default.
        AqsiRMK.processCheque(
            context = context,
            basket = arrayListOf(
                ChequePosition(
                    quantity = 1.0,
                    price = priceCheque,
                    priceBrutto = priceCheque,
                    text = "Тестовый т",
                    tax = TaxType.TAX_20.id,
                    paymentType = PaymentType.FULL_PAYMENT.id,
                    paymentSubjectType = BargainSubject.GOODS.id
                )
            ),
            callback = object :
                AqsiDataResultReceiver.AqsiCallback<Cheque> {
                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }

                override fun onSuccess(
                    result: Cheque?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)
                }
            },
        )
    }


    fun testCardPay(context: Context) {

        val price = 1.0  // изменить при необходимости

        val basket: ArrayList<ChequePosition> = arrayListOf(
            ChequePosition(
                quantity = 1.0,
                price = price,
                priceBrutto = price,
                text = "Тестовый т",
                tax = TaxType.TAX_20.id,
                paymentType = PaymentType.FULL_PAYMENT.id,
                paymentSubjectType = BargainSubject.GOODS.id,
            )
        )

        val addParamLinkedList = ArrayList<Any>()
        val addParamAgentList = ArrayList<Any>()

        val p: ChequeProcessingParams = ChequeProcessingParams()
        p.chequeType = ChequeType.INPUT.id
        p.paymentMethod = PaymentMethod.CARD.id
        // The electronic-receipt contact here is a phone number instead of an email.
        p.clientContactForElectroReceipt = "+70000000000"
        AqsiRMK.processCheque(
            context = context, basket = basket, callback = object :
                AqsiDataResultReceiver.AqsiCallback<Cheque> {
                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }

                override fun onSuccess(
                    result: Cheque?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)
                }

            }, params = p
        )
    }

    fun testRMK1841(context: Context) {
        val priceCheque = 100.0
        val tax = TaxType.TAX_20
        val paymentType = PaymentType.FULL_PAYMENT
        val paymentSubjectType = BargainSubject.GOODS

        // Two positions share the same name, price and tax and differ only in quantity. They give
        // 5 × 100 = 500 and 4 × 100 = 400, 900 in all.
        val positions = arrayOf(
            ChequePosition(
                quantity = 5.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Мороженое клубничное",
                tax = tax.id,
                paymentType = paymentType.id,
                paymentSubjectType = paymentSubjectType.id
            ),
            ChequePosition(
                quantity = 4.0,
                price = priceCheque,
                priceBrutto = priceCheque,
                text = "Мороженое клубничное",
                tax = tax.id,
                paymentType = paymentType.id,
                paymentSubjectType = paymentSubjectType.id
            )
        )

        // The spread operator copies the array elements into a new ArrayList; processCheque is
        // called positionally here.
        AqsiRMK.processCheque(context, arrayListOf(*positions),
            object :
                AqsiDataResultReceiver.AqsiCallback<Cheque> {
                override fun onError(exception: Exception?) {
                    showError(context, exception)
                }

                override fun onSuccess(
                    result: Cheque?,
                    errorList: ArrayList<Throwable>?
                ) {
                    showResult(context, result, errorList)

                }
            })
    }

    // region дополнительные методы для отрисовки результатов и ошибок


    private fun <T> showResult(context: Context, result: T?, errorList: ArrayList<Throwable>?) {
        Log.e("AqsiRMKSamples", "onSuccess: $result")

        // Any non-null errorList, even an empty one, takes the warnings branch. Only a null list
        // produces the plain success message.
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
        // When the exception is null, `${exception?.message}` renders as the text "null" in both
        // the log and the toast. The toast blames the fiscal storage whatever the exception
        // actually was.
        Log.e("AqsiRMKSamples", "onError: ${exception?.message}")
        Toast.makeText(
            context,
            "Не удалось сделать запись в ФН. Проверьте состояние ФН.: ${exception?.message}",
            Toast.LENGTH_LONG
        ).show()
    }


    // endregion


}
