/*
 * Supplies the texts that an app shows for card payments, refunds, receipts and terminal shifts,
 * each with an int id and a built-in Russian or English text. An implementing class turns an id
 * into text through getString. getString first looks in a localization map held by the Dict that
 * the implementer's _dict() returns, using the key name that sgetName gives for the id. It falls
 * back to the built-in constant when no map is loaded, the map lacks the key, or the id is
 * unknown. initDict installs the map once, and the varargs getString uses the chosen text as a
 * String.format pattern.
 */
package ru.welrozo.rkmobwaiter4.interfaces;

import com.google.gson.internal.LinkedTreeMap;

/**
 * Implementing classes must provide only _dict(); all other behaviour comes from the default and
 * static methods here. Every field is implicitly a public static final constant.
 */
public interface IPayTermMessages {
    /**
     * Built-in texts, used whenever the dictionary gives no entry. Each has a matching STR_ id
     * below, and sgetName returns the field's name without its leading underscore as the
     * dictionary key.
     */
    String _SB_AVAILABEL = "Сервисы Сбербанка доступны";
    String _SB_UNAVAILABEL = "Сервисы Сбербанка не доступны";
    String _SB_CONLOST = "Соединение с сервисами Сбербанка прервано";
    String _tillShiftEndLess5Minutes = "До конца смены терминала осталось меньше 5-и минут";
    /**
     * Empty built-in header and footer texts. getString has no case for their ids, so only a
     * dictionary entry can give them non-empty text.
     */
    String _checkHeader = "";
    String _checkFotter = "";
    String _wrongFastCheckData = "Неверные данные быстрого чека";
    String _wrongFastCheckData_NullOrderList = "Неверные данные быстрого чека: список заказов пуст";
    /**
     * The %s placeholders need the varargs getString with two arguments. The single-argument
     * overload returns the text with %s left in place.
     */
    String _startReturnPrinting = "Начать возврат для rrn %s на сумму %s";
    String _returnPrinting = "Печать возврат для %s на сумму %s";
    String _returnStarted = "Начат возврат на сумму %s";
    String _connetionWithTermWasLost = "Связь приложения с терминалом потеряна";
    String _checkCreatedButNotPrinted = "Чек сформирован, но при печати произошла ошибка";
    String _rejectToReturnOnCard = "ОТКАЗ возврата денег на карту";
    String _rejectToPayWithCard = "ОТКАЗ оплаты картой фискального чека";
    String _SB_UNAVAILABELJUSTNOW = "В настоящий момент сервисы Сбербанка недоступны.";
    String _paySumNotFound = "Сумма оплаты не указана.";
    String _paySumToNumberConversioError = "Сумма оплаты не может быть преобразована в число.";
    String _paySumCanNotBeLessOrderSum = "Сумма оплаты не может быть меньше суммы к оплате заказа.";
    String _paymentDataWasNotRead = "Данные об оплате не были прочитаны.";
    String _wrongPhoneFormat = "Неправильный формат телефона.";
    String _wrongEmailFormat = "Неправильный формат e-mail.";
    String _errorSetCashierCode_CashierPassword = "Ошибка установки CashierCode и/или CashierPassword";
    String _termStateReadingError = "Ошибка чтения состояния терминала";
    String _cashRecvBefore = "Деньги ранее получены.";
    String _cardTransactionAlreadyPassed = "Транзакция по карте уже проведена.";
    String _cardTransactionAlreadyCanceled = "Транзакция по карте уже отменена.";
    String _noDataForRepeatPrinting = "Нет данных для повтроной печати";
    String _rrnWasNotFound = "rrn визита %s не задан";
    String _noOrdersInPaymentProcess = "Нет заказов в процессе оплаты";
    String _orderWasNotFound = "Заказ не найден.";
    String _fastOrderWasNotFound = "Заказ быстрого чека не найден.";
    String _visitInOrderStorageNotFound = "Информация о визите %s в хранилище заказов в процессе оплаты не найдена";
    String _notInitializedOrderStorage = "Хранилище заказов в процессе оплаты не инициализировано.";
    String _closeShiftNoRights = "У Вас нет права закрывать терминальную смену.";
    String _closeShiftTitle = "Закрытие смены";
    String _closeShiftQuery = "Смена превысила 24 часа. Для продолжения работы необходимо закрыть текущую смену. Закрыть?";
    String _docNumMustBeInt = "Номер документа должен быть целочисленным";
    String _refundAlreadyDone = "Возврат по данному документу уже сделан";
    String _slipNumNotFound = "Заказ с указнным номером слипа не найден";
    String _emptyLocalStorage = "В локальном хранилище нет оплаченных заказов";
    String _chekNumNotFound = "Заказ с указнным номером чека не найден";
    /**
     * Compile-time concatenation with an embedded newline, so the message is shown on two lines.
     */
    String _foundSeveralBankSystems = "Обнаружено несколько систем от различных банков эквайеров: Сбер банк, ВТБ." +
            "\nДля корректной работоспособности оставьте единственную и перезапустите кассу.";
    String _preCheckHeader = "";
    String _preCheckFotter = "";
    String _paperForwardError = "Была обнаружена проблема с печатью/принтером, произведена печать последнего чека/буфера, ниже распечатана копия слипа и фискал.чек";
    String _preCheckPrintError = "Ошибка печати пречека";
    String _wrongRK7OrderJSON = "Не корректиный JSON заказа RK7";
    String _saveOrderInfoError = "Ошибка: информация заказа не была сохранена";
    String _errorNoTMSConnection = "Нет соединения с TMS. Обратитесь к администратору.";
    String _errorNoRK7Connection = "Нет соединения с RK7. Обратитесь к администратору.";
    String _errorRK7ReceiveError = "Ошбка обмена данными с RK7";
    String _errorRK7WrongJSON = "Wrong JSON was read from RK7";
    String _errorNoDataForPMOrder = "Source Data for PMOrder was not read";
    String _errorWrongFastCheckData = "Wrong Fast Check Data";
    String _errorWrongCommandCallData = "Wrong command call Data";
    String _errorTerminalDataProcessError = "Ошбка работы с данными на терминале";
    String _warningTitle = "Внимание";
    String _smgUnfinishedOrderWasNotFound = "Незавершенный заказ не был найден";
    String _smgUnfinishedOrderWasChanged = "Незавершенный заказ был изменен";
    String _errorOrderPayment = "Ошибка оплаты незавершенного заказа";
    String _tillRK7ShiftEndLess5Minutes = "До конца смены кассового сервера r_keeper осталось меньше 5-и минут. Необходимо закрыть общую смену r_keeper";
    String _noCloseCheckRight = "Для вызова оплаты необходимо право закрыть чек";
    String _termShiftAlreadyClosed = "Смена терминала уже закрыта";
    String _noRightToBeOrderWaiter = "У Вас нет права на операцию:\"Быть официантом заказа\".";
    /**
     * %d needs an integer argument and %% yields a literal percent sign, so
     * getString(STR_batteryLow, 15) gives the text ending in "15 %". A String argument makes
     * String.format throw, and the varargs overload then returns its error text instead.
     */
    String _batteryLow = "Низкий заряд батареи: %d %%";
    /**
     * Takes two %s arguments, filled in call order.
     */
    String _tmsVer = "Обнаружена %s версия TMS. Минимально допустимая версия %s. Необходимо обновить TMS.";
    String _noOrderToDelete = "Нет чеков для удаления";
    String _checkWasPrinted = "Чек был распечатан?";
    String _printCheckAgain = "Печатать";
    String _checkPrinted = "Чек уже был распечатан";
    String _calcOrderDataWasNotFound = "Данные расчета чека не найдены";
    String _calcOrderDataNullPayments = "Нет доступных карт для оплаты";
    String _calcOrderDataCardNotAvailable = "Карта не найдена среди доступных для оплаты";
    String _shiftWasNotClosedMoreThan24Hours = "Смена терминала открыта больше 24-ех часов";
    String _orderShiftDifferentFromCurShift = "Смена заказа отличается от текущей смены кассового сервера. Заказ отменен быть не может";
    String _cardDifferentFromUsedCard = "Для возврата к чеку должна использоваться карта, которой оплачивали заказ. Транзакция отменена.";
    /**
     * %d needs an integer argument, such as a count of seconds like 30.
     */
    String _tillShiftEndLessXSeconds = "До конца смены терминала осталось меньше %d секунд";
    String _unsupportedQR = "Неподдерживаемый QR";

    /**
     * Message ids used as case labels in both sgetName and getString, so they must stay distinct
     * compile-time constants; a duplicate value would not compile in those switches. The numbering
     * runs from 1 to 80 but does not follow the order of the strings above. For example,
     * STR_returnPrinting is 1 although its text is not declared first.
     */
    int STR_returnPrinting = 1;
    int STR_SB_AVAILABEL = 2;
    int STR_SB_UNAVAILABEL = 3;
    int STR_SB_CONLOST = 4;
    int STR_tillShiftEndLess5Minutes = 5;
    int STR_wrongFastCheckData = 6;
    int STR_wrongFastCheckData_NullOrderList = 7;
    int STR_startReturnPrinting = 8;
    int STR_connetionWithTermWasLost = 9;
    int STR_checkCreatedButNotPrinted = 10;
    int STR_rejectToReturnOnCard = 11;
    int STR_rejectToPayWithCard = 12;
    int STR_SB_UNAVAILABELJUSTNOW = 13;
    int STR_paySumNotFound = 14;
    int STR_paySumToNumberConversioError = 15;
    int STR_paySumCanNotBeLessOrderSum = 16;
    int STR_paymentDataWasNotRead = 17;
    int STR_wrongPhoneFormat = 18;
    int STR_wrongEmailFormat = 19;
    int STR_errorSetCashierCode_CashierPassword = 20;
    int STR_termStateReadingError = 21;
    int STR_cashRecvBefore = 22;
    int STR_cardTransactionAlreadyPassed = 23;
    int STR_cardTransactionAlreadyCanceled = 24;
    int STR_noDataForRepeatPrinting = 25;
    /**
     * Its text, _zeroLengthToPrint, is declared near the end of the interface. Because it is a
     * constant, getString can use it wherever it is declared.
     */
    int STR_zeroLengthToPrint = 26;
    int STR_rrnWasNotFound = 27;
    int STR_noOrdersInPaymentProcess = 28;
    int STR_orderWasNotFound = 29;
    int STR_fastOrderWasNotFound = 30;
    int STR_visitInOrderStorageNotFound = 31;
    int STR_notInitializedOrderStorage = 32;
    int STR_closeShiftNoRights = 33;
    int STR_closeShiftTitle = 34;
    int STR_closeShiftQuery = 35;
    int STR_docNumMustBeInt = 36;
    int STR_refundAlreadyDone = 37;
    int STR_slipNumNotFound = 38;
    int STR_emptyLocalStorage = 39;
    int STR_chekNumNotFound = 40;
    int STR_foundSeveralBankSystems = 41;
    /**
     * Ids 42 to 45 list the footer before the header. Only the numeric values, not this order,
     * link them to the switch cases.
     */
    int STR_checkFotter = 42;
    int STR_checkHeader = 43;
    int STR_preCheckFotter = 44;
    int STR_preCheckHeader = 45;
    int STR_paperForwardError = 46;
    int STR_preCheckPrintError = 47;
    int STR_wrongRK7OrderJSON = 48;
    int STR_saveOrderInfoError = 49;
    int STR_errorNoTMSConnection = 50;
    int STR_errorNoRK7Connection = 51;
    int STR_errorRK7ReceiveError = 52;
    int STR_errorRK7WrongJSON = 53;
    int STR_errorNoDataForPMOrder = 54;
    int STR_errorWrongFastCheckData = 55;
    int STR_errorWrongCommandCallData = 56;
    int STR_errorTerminalDataProcessError = 57;
    int STR_warningTitle = 58;
    int STR_smgUnfinishedOrderWasNotFound = 59;
    int STR_smgUnfinishedOrderWasChanged = 60;
    int STR_errorOrderPayment = 61;
    int STR_tillRK7ShiftEndLess5Minutes = 62;
    int STR_noCloseCheckRight = 63;
    int STR_termShiftAlreadyClosed = 64;
    int STR_noRightToBeOrderWaiter = 65;
    int STR_batteryLow = 66;
    int STR_tmsVer = 67;
    int STR_noOrderToDelete = 68;
    int STR_checkWasPrinted = 69;
    int STR_printCheckAgain = 70;
    int STR_checkPrinted = 71;
    int STR_calcOrderDataWasNotFound = 72;
    int STR_calcOrderDataNullPayments = 73;
    int STR_calcOrderDataCardNotAvailable = 74;
    int STR_shiftWasNotClosedMoreThan24Hours = 75;
    int STR_orderShiftDifferentFromCurShift = 76;
    int STR_cardDifferentFromUsedCard = 77;
    int STR_tillShiftEndLessXSeconds = 78;
    int STR_returnStarted = 79;
    int STR_unsupportedQR = 80;


    /**
     * Maps an id to its dictionary key, the constant's name without the STR_ prefix; for example,
     * 66 (STR_batteryLow) gives "batteryLow". Because it is static, it is called as
     * IPayTermMessages.sgetName(id) and is not inherited by implementers. A dictionary built for
     * getString must use exactly these key strings, including their spelling.
     */
    static String sgetName(int id) {
        switch (id) {
            case STR_returnPrinting:
                return "returnPrinting";
            case STR_SB_AVAILABEL:
                return "SB_AVAILABEL";
            case STR_SB_UNAVAILABEL:
                return "SB_UNAVAILABEL";
            case STR_SB_CONLOST:
                return "SB_CONLOST";
            case STR_tillShiftEndLess5Minutes:
                return "tillShiftEndLess5Minutes";
            case STR_wrongFastCheckData:
                return "wrongFastCheckData";
            case STR_wrongFastCheckData_NullOrderList:
                return "wrongFastCheckData_NullOrderList";
            case STR_startReturnPrinting:
                return "startReturnPrinting";
            case STR_connetionWithTermWasLost:
                return "connetionWithTermWasLost";
            case STR_checkCreatedButNotPrinted:
                return "checkCreatedButNotPrinted";
            case STR_rejectToReturnOnCard:
                return "rejectToReturnOnCard";
            case STR_rejectToPayWithCard:
                return "rejectToPayWithCard";
            case STR_SB_UNAVAILABELJUSTNOW:
                return "SB_UNAVAILABELJUSTNOW";
            case STR_paySumNotFound:
                return "paySumNotFound";
            case STR_paySumToNumberConversioError:
                return "paySumToNumberConversioError";
            case STR_paySumCanNotBeLessOrderSum:
                return "paySumCanNotBeLessOrderSum";
            case STR_paymentDataWasNotRead:
                return "paymentDataWasNotRead";
            case STR_wrongPhoneFormat:
                return "wrongPhoneFormat";
            case STR_wrongEmailFormat:
                return "wrongEmailFormat";
            case STR_errorSetCashierCode_CashierPassword:
                return "errorSetCashierCode_CashierPassword";
            case STR_termStateReadingError:
                return "termStateReadingError";
            case STR_cashRecvBefore:
                return "cashRecvBefore";
            case STR_cardTransactionAlreadyPassed:
                return "cardTransactionAlreadyPassed";
            case STR_cardTransactionAlreadyCanceled:
                return "cardTransactionAlreadyCanceled";
            case STR_noDataForRepeatPrinting:
                return "noDataForRepeatPrinting";
            case STR_zeroLengthToPrint:
                return "zeroLengthToPrint";
            case STR_rrnWasNotFound:
                return "rrnWasNotFound";
            case STR_noOrdersInPaymentProcess:
                return "noOrdersInPaymentProcess";
            case STR_orderWasNotFound:
                return "orderWasNotFound";
            case STR_fastOrderWasNotFound:
                return "fastOrderWasNotFound";
            case STR_visitInOrderStorageNotFound:
                return "visitInOrderStorageNotFound";
            case STR_notInitializedOrderStorage:
                return "notInitializedOrderStorage";
            case STR_closeShiftNoRights:
                return "closeShiftNoRights";
            case STR_closeShiftTitle:
                return "closeShiftTitle";
            case STR_closeShiftQuery:
                return "closeShiftQuery";
            case STR_docNumMustBeInt:
                return "docNumMustBeInt";
            case STR_refundAlreadyDone:
                return "refundAlreadyDone";
            case STR_slipNumNotFound:
                return "slipNumNotFound";
            case STR_emptyLocalStorage:
                return "emptyLocalStorage";
            case STR_chekNumNotFound:
                return "chekNumNotFound";
            case STR_foundSeveralBankSystems:
                return "foundSeveralBankSystems";
            case STR_checkFotter:
                return "checkFotter";
            case STR_checkHeader:
                return "checkHeader";
            case STR_preCheckFotter:
                return "preCheckFotter";
            case STR_preCheckHeader:
                return "preCheckHeader";
            case STR_paperForwardError:
                return "paperForwardError";
            case STR_preCheckPrintError:
                return "preCheckPrintError";
            case STR_wrongRK7OrderJSON:
                return "wrongRK7OrderJSON";
            case STR_saveOrderInfoError:
                return "saveOrderInfoError";
            case STR_errorNoTMSConnection:
                return "errorNoTMSConnection";
            case STR_errorNoRK7Connection:
                return "errorNoRK7Connection";
            case STR_errorRK7ReceiveError:
                return "errorRK7ReceiveError";
            case STR_errorRK7WrongJSON:
                return "errorRK7WrongJSON";
            case STR_errorNoDataForPMOrder:
                return "errorNoDataForPMOrder";
            case STR_errorWrongFastCheckData:
                return "errorWrongFastCheckData";
            case STR_errorWrongCommandCallData:
                return "errorWrongCommandCallData";
            case STR_errorTerminalDataProcessError:
                return "errorTerminalDataProcessError";
            case STR_warningTitle:
                return "warningTitle";
            case STR_smgUnfinishedOrderWasNotFound:
                return "smgUnfinishedOrderWasNotFound";
            case STR_smgUnfinishedOrderWasChanged:
                return "smgUnfinishedOrderWasChanged";
            case STR_errorOrderPayment:
                return "errorOrderPayment";
            case STR_tillRK7ShiftEndLess5Minutes:
                return "tillRK7ShiftEndLess5Minutes";
            case STR_noCloseCheckRight:
                return "noCloseCheckRight";
            case STR_termShiftAlreadyClosed:
                return "termShiftAlreadyClosed";
            case STR_noRightToBeOrderWaiter:
                return "noRightToBeOrderWaiter";
            case STR_batteryLow:
                return "batteryLow";
            case STR_tmsVer:
                return "tmsVer";
            case STR_noOrderToDelete:
                return "noOrderToDelete";
            case STR_checkWasPrinted:
                return "checkWasPrinted";
            case STR_printCheckAgain:
                return "printCheckAgain";
            case STR_checkPrinted:
                return "checkPrinted";
            case STR_calcOrderDataWasNotFound:
                return "calcOrderDataWasNotFound";
            case STR_calcOrderDataNullPayments:
                return "calcOrderDataNullPayments";
            case STR_calcOrderDataCardNotAvailable:
                return "calcOrderDataCardNotAvailable";
            case STR_shiftWasNotClosedMoreThan24Hours:
                return "shiftWasNotClosedMoreThan24Hours";
            case STR_orderShiftDifferentFromCurShift:
                return "orderShiftDifferentFromCurShift";
            case STR_cardDifferentFromUsedCard:
                return "cardDifferentFromUsedCard";
            case STR_tillShiftEndLessXSeconds:
                return "tillShiftEndLessXSeconds";
            case STR_returnStarted:
                return "returnStarted";
            case STR_unsupportedQR:
                return "unsupportedQR";

            // Any id outside 1 to 80, including 0 and negative values, gets an empty key, and
            // getString then skips the dictionary.
            default:
                return "";
        }
    }

    /**
     * Resolves an id in two stages, first the loaded dictionary and then the built-in constant.
     * Dictionary texts are returned as they are, so they can carry the format placeholders that
     * the varargs overload fills. Each check calls _dict() again, so the checks all see one
     * dictionary only if _dict() returns the same object each time.
     */
    default String getString(int id) {

        // a loaded localization dictionary takes precedence over the built-in texts
        if (_dict() != null) {
            // The dictionary is used only after a load has set upadated and the map holds at least
            // one entry. If a load ran with an empty or null map, control goes straight to the
            // built-in switch.
            if (_dict().upadated)
                if (_dict().dictTree != null && _dict().dictTree.size() > 0) {
                    // For example, id 66 yields the key "batteryLow".
                    String dictKey = sgetName(id);
                    // intern() returns the pooled instance and the literal "" is pooled, so this
                    // identity test is true exactly when the key is non-empty. That means the id
                    // is one that sgetName knows.
                    if (dictKey.intern() != "") {
                        try {
                            // A missing key makes get return null, and calling toString on null
                            // throws NullPointerException. The catch below handles it, and control
                            // falls through to the built-in text. Any non-null value is converted
                            // with toString, whatever its type.
                            String foundStr = _dict().dictTree.get(dictKey).toString();
                            // Returns the dictionary text without checking that it is non-empty,
                            // so an entry mapped to an empty string overrides the built-in text.
                            if (foundStr != null)
                                return foundStr;
                        } catch (Exception e) {
                            // Logs the failure, including the ordinary missing-key case, and
                            // continues to the fallback instead of returning.
                            e.printStackTrace();
                        }

                    }
                }
        }

        // Built-in fallback, reached when no dictionary is loaded, the map is empty, the key is
        // absent or the id is unknown.
        switch (id) {
            case STR_returnPrinting:
                return _returnPrinting;
            case STR_SB_AVAILABEL:
                return _SB_AVAILABEL;
            case STR_SB_UNAVAILABEL:
                return _SB_UNAVAILABEL;
            case STR_SB_CONLOST:
                return _SB_CONLOST;
            case STR_tillShiftEndLess5Minutes:
                return _tillShiftEndLess5Minutes;
            case STR_wrongFastCheckData:
                return _wrongFastCheckData;
            case STR_wrongFastCheckData_NullOrderList:
                return _wrongFastCheckData_NullOrderList;
            case STR_startReturnPrinting:
                return _startReturnPrinting;
            case STR_connetionWithTermWasLost:
                return _connetionWithTermWasLost;
            case STR_checkCreatedButNotPrinted:
                return _checkCreatedButNotPrinted;
            case STR_rejectToReturnOnCard:
                return _rejectToReturnOnCard;
            case STR_rejectToPayWithCard:
                return _rejectToPayWithCard;
            case STR_SB_UNAVAILABELJUSTNOW:
                return _SB_UNAVAILABELJUSTNOW;
            case STR_paySumNotFound:
                return _paySumNotFound;
            case STR_paySumToNumberConversioError:
                return _paySumToNumberConversioError;
            case STR_paySumCanNotBeLessOrderSum:
                return _paySumCanNotBeLessOrderSum;
            case STR_paymentDataWasNotRead:
                return _paymentDataWasNotRead;
            case STR_wrongPhoneFormat:
                return _wrongPhoneFormat;
            case STR_wrongEmailFormat:
                return _wrongEmailFormat;
            case STR_errorSetCashierCode_CashierPassword:
                return _errorSetCashierCode_CashierPassword;
            case STR_termStateReadingError:
                return _termStateReadingError;
            case STR_cashRecvBefore:
                return _cashRecvBefore;
            case STR_cardTransactionAlreadyPassed:
                return _cardTransactionAlreadyPassed;
            case STR_cardTransactionAlreadyCanceled:
                return _cardTransactionAlreadyCanceled;
            case STR_noDataForRepeatPrinting:
                return _noDataForRepeatPrinting;
            case STR_zeroLengthToPrint:
                return _zeroLengthToPrint;
            case STR_rrnWasNotFound:
                return _rrnWasNotFound;
            case STR_noOrdersInPaymentProcess:
                return _noOrdersInPaymentProcess;
            case STR_orderWasNotFound:
                return _orderWasNotFound;
            case STR_fastOrderWasNotFound:
                return _fastOrderWasNotFound;
            case STR_visitInOrderStorageNotFound:
                return _visitInOrderStorageNotFound;
            case STR_notInitializedOrderStorage:
                return _notInitializedOrderStorage;
            case STR_closeShiftNoRights:
                return _closeShiftNoRights;
            case STR_closeShiftTitle:
                return _closeShiftTitle;
            case STR_closeShiftQuery:
                return _closeShiftQuery;
            case STR_docNumMustBeInt:
                return _docNumMustBeInt;
            case STR_refundAlreadyDone:
                return _refundAlreadyDone;
            case STR_slipNumNotFound:
                return _slipNumNotFound;
            case STR_emptyLocalStorage:
                return _emptyLocalStorage;
            case STR_chekNumNotFound:
                return _chekNumNotFound;
            case STR_foundSeveralBankSystems:
                return _foundSeveralBankSystems;
            // Ids 42 to 45, the header and footer texts, have no case here and go to the default
            // branch.
            case STR_paperForwardError:
                return _paperForwardError;
            case STR_preCheckPrintError:
                return _preCheckPrintError;
            case STR_wrongRK7OrderJSON:
                return _wrongRK7OrderJSON;
            case STR_saveOrderInfoError:
                return _saveOrderInfoError;
            case STR_errorNoTMSConnection:
                return _errorNoTMSConnection;
            case STR_errorNoRK7Connection:
                return _errorNoRK7Connection;
            case STR_errorRK7ReceiveError:
                return _errorRK7ReceiveError;
            case STR_errorRK7WrongJSON:
                return _errorRK7WrongJSON;
            case STR_errorNoDataForPMOrder:
                return _errorNoDataForPMOrder;
            case STR_errorWrongFastCheckData:
                return _errorWrongFastCheckData;
            case STR_errorWrongCommandCallData:
                return _errorWrongCommandCallData;
            case STR_errorTerminalDataProcessError:
                return _errorTerminalDataProcessError;
            case STR_warningTitle:
                return _warningTitle;
            case STR_smgUnfinishedOrderWasNotFound:
                return _smgUnfinishedOrderWasNotFound;
            case STR_smgUnfinishedOrderWasChanged:
                return _smgUnfinishedOrderWasChanged;
            case STR_errorOrderPayment:
                return _errorOrderPayment;
            case STR_tillRK7ShiftEndLess5Minutes:
                return _tillRK7ShiftEndLess5Minutes;
            case STR_noCloseCheckRight:
                return _noCloseCheckRight;
            case STR_termShiftAlreadyClosed:
                return _termShiftAlreadyClosed;
            case STR_noRightToBeOrderWaiter:
                return _noRightToBeOrderWaiter;
            case STR_batteryLow:
                return _batteryLow;
            case STR_tmsVer:
                return _tmsVer;
            case STR_noOrderToDelete:
                return _noOrderToDelete;
            case STR_checkWasPrinted:
                return  _checkWasPrinted;
            case STR_printCheckAgain:
                return _printCheckAgain;
            case STR_checkPrinted:
                return _checkPrinted;
            case STR_calcOrderDataWasNotFound:
                return _calcOrderDataWasNotFound;
            case STR_calcOrderDataNullPayments:
                return _calcOrderDataNullPayments;
            case STR_calcOrderDataCardNotAvailable:
                return _calcOrderDataCardNotAvailable;
            case STR_shiftWasNotClosedMoreThan24Hours:
                return _shiftWasNotClosedMoreThan24Hours;
            case STR_orderShiftDifferentFromCurShift:
                return _orderShiftDifferentFromCurShift;
            case STR_cardDifferentFromUsedCard:
                return _cardDifferentFromUsedCard;
            case STR_tillShiftEndLessXSeconds:
                return _tillShiftEndLessXSeconds;
            case STR_returnStarted:
                return _returnStarted;
            case STR_unsupportedQR:
                return _unsupportedQR;

            // Unknown ids and ids 42 to 45 end here.
            default:
                return _emptyString;
        }
    }

    /**
     * Looks up the text for the id and formats it with args; for example,
     * STR_tillShiftEndLessXSeconds with 30 puts 30 in place of %d. A call with only an id resolves
     * to the single-argument overload, because Java prefers fixed arity over varargs. Such a call
     * therefore returns the pattern unformatted.
     */
    default String getString(int what, Object... args) {
        String formatStr = getString(what);
        try {
            // String.format ignores extra arguments. Too few arguments, or one of the wrong type
            // for its conversion, make it throw. An unknown id gives an empty pattern, which
            // formats to an empty string.
            return String.format(formatStr, args);
        }
        catch (Exception e)
        {
            // Prints the stack trace and returns a result instead of rethrowing, so a bad argument
            // never reaches the caller as an exception.
            e.printStackTrace();
            // Returns the raw pattern after a fixed English prefix. For example,
            // getString(STR_batteryLow, "x") ends here because %d cannot take a String. Both
            // branches return a non-null string.
            return "Wrong formant in string: " + formatStr;
        }
    }

    /**
     * Supplied by the implementing class, and the default methods read and fill this object.
     * getString tolerates null by skipping the dictionary, but initDict calls methods on the
     * result and needs it to be non-null.
     */
    Dict _dict();

    /**
     * Holds one loaded localization: a language label and a Gson LinkedTreeMap from key name to
     * text. Its fields and getFromTreeMap are package-private, so classes outside this package can
     * create a Dict but can load it only through initDict.
     */
    class Dict
    {
        /**
         * Language label stored at load time; getString does not consult it.
         */
        String name = "";
        /**
         * Set once a load has run. getString uses the map only while this is true, and
         * getFromTreeMap refuses any further load after it is set.
         */
        boolean upadated = false;
        /**
         * Map from sgetName keys such as "batteryLow" to localized text. It is a raw type, so
         * values are read as Object and converted with toString.
         */
        LinkedTreeMap dictTree = null;

        /**
         * Loads at most once per Dict. The first call stores lang and dict and sets upadated, even
         * when dict is null or empty, and every later call returns at once.
         */
        void getFromTreeMap(String lang, LinkedTreeMap dict)
        {
            if (upadated) return;
            // Stores the caller's map by reference, so later changes to that map show up in
            // lookups.
            name = lang; dictTree = dict;

            upadated = true;
        }

    }
    /**
     * Installs lang and dict into the implementer's Dict when nothing has been loaded yet. Until
     * it has run, getString returns only the built-in texts.
     */
    default void initDict(String lang, LinkedTreeMap dict)
    {
        // Once upadated is set, getFromTreeMap returns early, so the dictTree == null arm does not
        // lead to a second load. For example, a first call with a null map leaves dictTree null,
        // and later calls change nothing.
        if (_dict().dictTree == null || _dict().upadated == false)
            _dict().getFromTreeMap(lang, dict);
    }

    /**
     * Pattern for STR_zeroLengthToPrint (26), which takes one %s argument.
     */
    String _zeroLengthToPrint = "Форматированная строка для печати %s имеет нулевую длину";

    /**
     * Returned by getString for ids that have no built-in case.
     */
    String _emptyString = "";
}
