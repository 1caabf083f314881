package ru.welrozo.rkmobwaiter4.terminals.paymob.controllers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Array;
import java.util.ArrayList;

import ru.sberbank.uposdroidclient.UposClientAidlInterface;
import ru.sberbank.uposdroidclient.UposClientCallbackListener;
import ru.welrozo.rkmobwaiter4.App;
import ru.welrozo.rkmobwaiter4.Config;
import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.PaymentSettings;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.interfaces.IShowInformation;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.CallPayData;
import ru.welrozo.rkmobwaiter4.models.DevState;
import ru.welrozo.rkmobwaiter4.models.FastCheckData;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginExtInfo;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.models.PayQueue;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.models.PreCheckDoc;
import ru.welrozo.rkmobwaiter4.models.RKOrder;
import ru.welrozo.rkmobwaiter4.models.TmpOrderStoreData;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.seconddatastream.controllers.DataController;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PMAOpenPayForm;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PMAction;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PMActions;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PayMobActivity;
import ru.welrozo.rkmobwaiter4.terminals.paymob.handlers.CloseShiftCommandHandler;
import ru.welrozo.rkmobwaiter4.terminals.paymob.handlers.PayMobSDK;
import ru.welrozo.rkmobwaiter4.terminals.paymob.handlers.PrintFiscalCommandHandler;
import ru.welrozo.rkmobwaiter4.terminals.paymob.handlers.ReprintLastCheckCommandHandler;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CashBoxStatusPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CycleCloseProblems;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CycleCloseProblemsStorage;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.FiscalDocPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.PMCmdResult;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.PrintTextPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.XReportPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CyclereportPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.sber.CheckRes;
import ru.welrozo.rkmobwaiter4.utilities.ItemStorage;
import ru.welrozo.rkmobwaiter4.utilities.ParamsStorage;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

/**
 * The constructor stores itself in _Instance, so getInstance returns the most recently built
 * controller and null before the first one; the static helpers such as refundOrder, finishPayment
 * and startTerminalShiftCloseThread reach the controller only through it.
 */
public class PayMobController extends PayMobSDK implements IFiscRegComproller {

    /**
     * One text per transport state bit, used by getOFDInfo: _OFD_Bit_1 for bit 1, _OFD_Bit_2 for
     * bit 2, _OFD_Bit_3 for bit 4, _OFD_Bit_4 for bit 8 and _OFD_Bit_5 for bit 0x10.
     */
    private static final String _OFD_Bit_1 = "есть сообщение для передачи в ОФД";
    private static final String _OFD_Bit_2 = "ожидание ответного сообщения (квитанции) от ОФД";
    private static final String _OFD_Bit_3 = "есть команда от ОФД";
    private static final String _OFD_Bit_4 = "изменились настройки соединения с ОФД";
    private static final String _OFD_Bit_5 = "ожидание ответа на команду от ОФД";

    private static final String TAG = "PayMobController";

    /**
     * Holds the visit, order, waiter (Who) and seat of the order being paid; setRK7OrderInfo
     * writes it, and fiscPrintOk, confirmCheckPrinted, printCheckAgain and orderPayedOff read the
     * visit or seat back to find the OrderInProcess record.
     */
    class RK7OrderInfo {
        long Visit = 0;
        int Order = 0;
        int Who = 0;
        int Seat = 0;
    }

    private RK7OrderInfo _RK7OrderInfo = new RK7OrderInfo();

    private static volatile PayMobController _Instance;

    /**
     * Identify the order being refunded; both callRefund overloads set them first, and
     * cancelCheckRestaurant and callDeleteCheck read them later, so in restaurant mode a refund
     * has to pass through callRefund before cancelCheck runs. Visit and seat must hold numbers, as
     * they go through Long.parseLong and Integer.parseInt.
     */
    private String _refundOrderID;
    private String _refundSeat;
    private String _refundVisitID;
    /**
     * Seat of the last callPayOrder; finishFiscPrintOk pays off the whole order when it is 0 and
     * only that seat otherwise.
     */
    private int _seat;
    public static PayMobController getInstance() {
        return _Instance;
    }

    public OrderInProcessStorage getOrderInProcessStorage() { return _OrdersInProcess; }

    private PaymentSettings _settings;
    public PaymentSettings getSettings() { return _settings; }

    /**
     * Receives the numbered and text messages, and supplies the Activity used to bind the bank
     * service and host dialogs.
     */
    private volatile IShowInformation _activity;

    private final OrderInProcessStorage _OrdersInProcess = new OrderInProcessStorage();

    /**
     * Seconds left in the terminal shift, written by the background query in
     * checkShiftIsAboutToBeClosed while the caller polls it; -100 marks that no answer has arrived
     * yet, and volatile makes the other thread's write visible to the poll.
     */
    private volatile long _sec;

    /**
     * Mirrors whether the bank service is connected; changed through _setSberServicesAvailable
     * from the connection callbacks.
     */
    boolean _SberServicesAvailable = false;
    void setSberServicesAvailable(final boolean bAvailable) {
        _SberServicesAvailable = bAvailable;
    }
    public boolean getSberServicesAvailable() {
        return _SberServicesAvailable;
    }

    /**
     * A Handler built with no Looper argument is tied to the constructing thread's Looper, so the
     * controller must be constructed on a thread that has one, such as the main thread;
     * completeTransaction and the dialog helpers post work here to leave the binder and worker
     * threads.
     */
    private final Handler _Handler = new Handler();

    /**
     * RRN of the last completed card transaction; payWithCard resets it to empty and
     * completeTransaction copies it into the OrderInProcess record.
     */
    private String _rrn = "";

    private boolean _voidinprocess = false;
    /**
     * Passed as the last argument of deleteReceipt in refundOrder.
     */
    private boolean _bDeleteAfter = true;

    /**
     * Outcome of the last failed PMActions run, copied in by getRes; openPayForm resets them
     * first, while printFiscCheck, rePrintLastCheck and closeTermShift write them only on failure,
     * so callers read result and errorText only after a false return, for example to tell
     * SHIFT_HAS_TO_BE_CLOSED from other errors.
     */
    public PMAction.enActionType action = PMAction.enActionType.UNDEF;
    public PMAction.enActionResult result = PMAction.enActionResult.OK;
    public String errorText = "";

    /**
     * Loads saved settings and in-process order records, then connects to the bank service when
     * checkSberInstalled is true and checkVTBInstalled is false.
     */
    public PayMobController(IShowInformation activity)
    {
        _activity = activity;
        _Instance = this;

        // SettingsStorage reads paymobsettings.dat; when it gives null a default PaymentSettings
        // is used, so getSettings does not return null.
        SettingsStorage settingsStorage = new SettingsStorage();
        PaymentSettings sets = settingsStorage.load();
        if (sets == null)
            sets = new PaymentSettings();
        _settings = sets;

        _OrdersInProcess.load();

        // When the stored format version does not match, the stored records are deleted rather
        // than read.
        if (_OrdersInProcess.checkFormatVer() == false){
            _OrdersInProcess.delete();
        }

        // SberInit has to run before bindService because it creates the ServiceConnection passed
        // there; BIND_AUTO_CREATE starts the service if needed and the connection callback arrives
        // later, so the bank interface is still null right after construction.
        if ((Config.checkSberInstalled(activity.getActivity())) && (!Config.checkVTBInstalled(activity.getActivity()))) {
            SberInit();
            Intent intent = new Intent("ru.sberbank.uposdroidclient.UposClientAidlInterface");
            intent.setComponent(new ComponentName("ru.sberbank.uposdroidclient",
                    "ru.sberbank.uposdroidclient.aidl.UposClientAidlService"));
            _activity.getActivity().bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * _uposClientAidlInterface is null until onServiceConnected and again after
     * onServiceDisconnected; callers test it before calling the service, and several of them show
     * message 3 when it is missing.
     */
    volatile ServiceConnection _serviceConnection = null;
    volatile UposClientAidlInterface _uposClientAidlInterface = null;

    /**
     * Parsed result of the latest bank slip; _onPrintCheck clears and refills it and
     * completeTransaction adds the RRN, so the payment, refund and fiscal printing paths all read
     * this one object.
     */
    volatile CheckRes _checkRes = new CheckRes();

    CheckRes getCheckRes() { return _checkRes; }

    /**
     * Name of the payment type: "CASH" for cash, otherwise the card label from the slip without
     * its colon, or empty while a card payment is running; copied into the record as curTitle.
     */
    volatile String _payCurTitle = "";

    public String getPayCurTitle() {
        return _payCurTitle;
    }
    public void setPayCurTitle(String sTitle) {  _payCurTitle = sTitle; }

    /**
     * Updates the flag, shows message 2 on connect or 4 on disconnect only when showToasts is set,
     * and passes the state on to the activity in both cases.
     */
    public void _setSberServicesAvailable(boolean bAvailable) {
        setSberServicesAvailable(bAvailable);

        if (getSettings().showToasts) {
            if (bAvailable)
                _activity.showInformation(2);
            else
                _activity.showInformation(4);
        }

        _activity.setSberServicesAvailable(bAvailable);
    }

    /**
     * Only builds the connection object; the binding itself is made in the constructor.
     */
    void SberInit() {
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The interface has to be assigned before registerAdapter, which registers the
                // callback listener through it; only after that is the service reported as
                // available.
                _uposClientAidlInterface = UposClientAidlInterface.Stub.asInterface(service);
                registerAdapter();

                _setSberServicesAvailable(true);

                DevState.setParam(DevState.enParamType.SBERSERVICESATET, "true");

                if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                        (LoginInfo.getInstance().settings.LOG.sberconnection)) {
                    LocalLog.append(BaseLogItem.enEventType.LLOG_SBER_CONNECTIONSET);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Dropping the reference makes payWithCard, callRefund and startReconciliation
                // refuse to start until the service reconnects.
                _uposClientAidlInterface = null;
                _setSberServicesAvailable(false);

                DevState.setParam(DevState.enParamType.SBERSERVICESATET, "false");

                if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                        (LoginInfo.getInstance().settings.LOG.sberconnection)) {
                    LocalLog.append(BaseLogItem.enEventType.LLOG_SBER_CONNECTIONCLOSED);
                }
                // The remote log event is sent on its own thread so the connection callback
                // returns without waiting for it.
                new Thread(() -> {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_CONNECTIONLOST, "Sber connection lost"));
                }).start();
            }
        };
    }


    /**
     * Registers one listener whose four callbacks forward to _onPrintCheck,
     * _onTransactionCompleted, _onReconciliationCompleted and _onTransactionError; as incoming
     * remote calls they run on binder threads, not the main thread. Exceptions are only printed,
     * which leaves the service connected but with no callbacks.
     */
    void registerAdapter() {
        try {
            _uposClientAidlInterface.registerUposClientCallbackListener(
                    new UposClientCallbackListener.Stub() {
                        @Override
                        public void onPrintCheck(final String check, final int copies) {
                            _onPrintCheck(check, copies);
                        }

                        @Override
                        public void onTransactionCompleted(final String rrn) {
                            _onTransactionCompleted(rrn);
                        }

                        @Override
                        public void onReconciliationCompleted() {
                            _onReconciliationCompleted();
                        }

                        @Override
                        public void onTransactionError(final int errorCode, final String error) {
                            // Transaction errors go to the local log when sbertransactions logging
                            // is on, whether or not the call came from the pay form.
                            if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                                    (LoginInfo.getInstance().settings.LOG.sbertransactions)) {
                                LocalLog.append(BaseLogItem.enEventType.LLOG_SBER_TRANSACTIONERROR, error);
                            }
                            _onTransactionError(errorCode, error);
                        }
                    }
            );

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the slip text from the start of the line holding "Чек" (receipt), or "Сверка итогов"
     * (reconciliation) when there is no receipt, stores it in _checkRes and sets the payment title
     * from it. For "HEAD\nNo. Чек 12\n..." the match is at "Ч", the loop walks back to the
     * character after "\n", and the document becomes "No. Чек 12\n...". When neither word is found
     * nothing is stored.
     */
    void setSberResDoc(final String check) {
        int i = check.indexOf("Чек");
        if (i<0)
            i = check.indexOf("Сверка итогов");

        if (i >= 0) {
            // отступаем к началу строки
            while ((i > 0) && (check.charAt(i - 1) != '\n'))
                i--;

            String doc = check.substring(i);

            _checkRes.setDocument(doc);

            setPayCurTitleFromCheckRes(_checkRes);
        }
    }
    /**
     * Checks the card keys in a fixed order, Maestro, Visa Credit, MIR Classic CRD, MasterCard,
     * then Unknown Card, and takes the first present; each substring drops the trailing colon, so
     * "Maestro:".substring(0,7) gives "Maestro". When no key matches the title is left unchanged.
     */
    void setPayCurTitleFromCheckRes(final CheckRes res) {
        if (res.getParam("Maestro:") != null) {
            setPayCurTitle("Maestro:"
                    .substring(0,7));
        }
        else if (res.getParam("Visa Credit:") != null) {
            setPayCurTitle("Visa Credit:"
                    .substring(0,11));
        }
        else
        if (res.getParam("MIR Classic CRD:") != null) {
            setPayCurTitle("MIR Classic CRD:"
                    .substring(0,15));
        }
        else
        if (res.getParam("MasterCard:") != null) {
            setPayCurTitle("MasterCard:"
                    .substring(0,10));
        }
        else if (res.getParam("Unknown Card:") != null) {
            setPayCurTitle("Unknown Card:"
                    .substring(0,12));
        }
    }
    /**
     * Stores the RRN in _checkRes; completeTransaction calls it for each completed transaction.
     */
    void setSberResRRN(final String rrn) {
        _checkRes.setRRN(rrn);
    }

    /**
     * Adds an "Unknown Card:" key when none of the four known card keys is in the slip, so a
     * following setPayCurTitleFromCheckRes finds a title; returns whether it added the key.
     */
    boolean setUnknownCardInSberResDoc() {
        boolean bSet = false;
        if (_checkRes.getParam("Maestro:") == null && _checkRes.getParam("Visa Credit:")==null &&
                _checkRes.getParam("MIR Classic CRD:") == null && _checkRes.getParam("MasterCard:")==null)
        {
            _checkRes.getKeys().put("Unknown Card:", " ");
            bSet = true;
        }

        return bSet;
    }

    /**
     * Returns the first card key found, in the order Maestro, Visa Credit, MIR Classic CRD,
     * MasterCard, without its colon; the fifth pass sets "Unknown Card" unconditionally, so a slip
     * with none of the four keys yields "Unknown Card". The result only feeds the error text in
     * _payment.
     */
    private String _getCardNameCheck(final CheckRes res) {
        String s = null;

        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0: {
                    s = res.getParam("Maestro:");
                    break;
                }
                case 1: {
                    s = res.getParam("Visa Credit:");
                    break;
                }
                case 2: {
                    s = res.getParam("MIR Classic CRD:");
                    break;
                }
                case 3: {
                    s = res.getParam("MasterCard:");
                    break;
                }
                case 4: {
                    s = "Unknown Card";
                    break;
                }
            }
            if (s != null) {
                if (i < 4) {
                    switch (i) {
                        case 0: {
                            s = "Maestro:";
                            break;
                        }
                        case 1: {
                            s = "Visa Credit:";
                            break;
                        }
                        case 2: {
                            s = "MIR Classic CRD:";
                            break;
                        }
                        case 3: {
                            s = "MasterCard:";
                            break;
                        }
                    }
                    s = s.substring(0, s.length() - 1);
                }
                break;
            }
        }
        if (s == null)
            s = "undefiend";

        return s;
    }
    /**
     * Chooses the card name the same way as _getCardNameCheck and then requires it among the
     * order's CalcOrder2 payments. For a slip with a "Visa Credit:" key the name is "Visa Credit",
     * so the check passes only if some payment has exactly that name; a slip with no known key
     * must match a payment named "Unknown Card".
     */
    private boolean _getCardFromCheck(final CheckRes res, final CalcOrder2Data co) {
        String s = null;

        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0: {
                    s = res.getParam("Maestro:");
                    break;
                }
                case 1: {
                    s = res.getParam("Visa Credit:");
                    break;
                }
                case 2: {
                    s = res.getParam("MIR Classic CRD:");
                    break;
                }
                case 3: {
                    s = res.getParam("MasterCard:");
                    break;
                }
                case 4: {
                    s = "Unknown Card";
                    break;
                }
            }
            if (s != null) {
                if (i < 4) {
                    switch (i) {
                        case 0: {
                            s = "Maestro:";
                            break;
                        }
                        case 1: {
                            s = "Visa Credit:";
                            break;
                        }
                        case 2: {
                            s = "MIR Classic CRD:";
                            break;
                        }
                        case 3: {
                            s = "MasterCard:";
                            break;
                        }
                    }
                    s = s.substring(0, s.length() - 1);
                }
                break;
            }
        }
        if (s == null)
            return false;

        // co.payments is not null-checked here; _payment calls this only after rejecting a null or
        // empty payments array.
        for (CalcOrder2Data.Payment p : co.payments) {
            if (p.name.equals(s))
                return true;
        }

        return false;
    }

    /**
     * Handles a printed bank slip. Slips not started from the pay form are answered with
     * printCompleted(false) and otherwise ignored; the rest bring the activity forward, are parsed
     * into _checkRes and go to reconciliation printing, to _payment, or to _cancellation when
     * there is no payment line.
     */
    public void _onPrintCheck(final String check, int copies) {

        if (!getCallFromForm()) {
            if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                    (LoginInfo.getInstance().settings.LOG.sbertransactions)) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_SBER_NONFARMCALL, "onPrintCheck");
            }

            try {
                if (_uposClientAidlInterface != null) {
                    _uposClientAidlInterface.printCompleted(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        _activity.showActivity();

        _voidinprocess = false;

        // Blocks this binder thread until PayMobActivity is no longer open, so parsing starts only
        // after the pay form has closed; the callback does not return while the form stays open.
        while (PayMobActivity.getOpened()) {
            IFiscRegComproller.sleep(100);
        }

        // Clearing first keeps parameters of an earlier slip out of this one.
        getCheckRes().Clear();
        setSberResDoc(check);

        CheckRes res = getCheckRes();

        if (getSettings().showDebugToasts) {
            if (res.getDocument() != null)
                _activity.showInformation("FiskDoc: " + res.getDocument());
        }

        // A reconciliation slip is only printed on the fiscal printer and cleared; no order record
        // is touched.
        if (res.getParam("Сверка итогов") != null) {
            if (res.getDocument() != null)
                callPrintDoc(res.getDocument());

            res.Clear();
            return;
        }

        // _payment returns false only when the slip has no "Оплата" (payment) line, and only then
        // is it read as a cancellation or refund; _cancellation's result is not used.
        if (!_payment(res)) {
            if (!_cancellation(res)) {
            }
        }
    }

    /**
     * Processes a payment slip. A declined payment, missing calculation data, an order with no
     * payments, or a card type not among those payments ends the payment and, in fast-check mode,
     * voids the order in the background; a good slip fills the order record with card data and
     * starts fiscal printing through printCheck. Returns true whenever a payment line exists.
     */
    private boolean _payment(final CheckRes res) {
        String PaymentStr = res.getParam("Оплата");
        if (PaymentStr == null)
            return false;
        // "ОТКАЗ" (refusal) in the payment line means the bank declined; no record is changed and
        // printCompleted is not called on this path.
        if (PaymentStr.contains("ОТКАЗ")) {
            if (getSettings().showToasts) {
                _activity.showInformation(12);
            }
            _voidinprocess = true;

            String errorText = PayTermMessages.getInscance().getString(12);

            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_PAYMENTCANCEL, errorText));
            }).start();

            // The declined fast-check order is voided on a worker thread with voidOrder(true,
            // false).
            if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
                new Thread(() -> {
                    PayMobDataExecutor.getInstance().voidOrder(true, false);
                }).start();
            }

            return true;
        }

        new Thread(() -> {
            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_OK, 0, "SBERSERVICES_OK"));
        }).start();

        // Without a current PMOrder only a remote log entry is written and the slip is otherwise
        // ignored.
        PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
        if (order != null) {
            CalcOrder2Data co = PayMobDataExecutor.getInstance().getCalcOrder2();
            // The failures below log message 72, 73 or 74 remotely and answer
            // printCompleted(false), telling the service the slip was not accepted.
            if (co == null) {
                _activity.showInformation(72);

                _voidinprocess = true;

                String errorText = PayTermMessages.getInscance().getString(72);

                new Thread(() -> {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_PAYMENTCANCEL, errorText));
                }).start();

                if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
                    new Thread(() -> {
                        PayMobDataExecutor.getInstance().voidOrder(true, false);
                    }).start();
                }
                try {
                    if (_uposClientAidlInterface != null) {
                        _uposClientAidlInterface.printCompleted(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            if ((co.payments == null) || (co.payments.length == 0)) {
                _activity.showInformation(73);

                _voidinprocess = true;

                String errorText = PayTermMessages.getInscance().getString(73);

                new Thread(() -> {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_PAYMENTCANCEL, errorText));
                }).start();

                if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
                    new Thread(() -> {
                        PayMobDataExecutor.getInstance().voidOrder(true, false);
                    }).start();
                }

                try {
                    if (_uposClientAidlInterface != null) {
                        _uposClientAidlInterface.printCompleted(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // The error text joins message 74 with the card name, for example message 74 followed
            // by "( Visa Credit )", and is also shown in a dialog posted to the main thread.
            if (!_getCardFromCheck(_checkRes, co)) {
                String s = PayTermMessages.getInscance().getString(74) + "( " + _getCardNameCheck(_checkRes) + " )";

                _voidinprocess = true;

                String errorText = s;
                new Thread(() -> {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_PAYMENTCANCEL, errorText));
                }).start();

                if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
                    new Thread(() -> {
                        PayMobDataExecutor.getInstance().voidOrder(true, false);
                    }).start();
                }

                try {
                    if (_uposClientAidlInterface != null) {
                        _uposClientAidlInterface.printCompleted(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showErrorWarningDialog(s);

                return true;
            }

            // The card key is read with both literals in turn and defaults to "Unknown Card"; the
            // value is stored as cardnum and later sent with the pay-off in finishFiscPrintOk.
            String cardname = _checkRes.getParam("Карта(E):");
            if (cardname == null) {
                cardname = _checkRes.getParam("Карта(Е):");
            }
            if (cardname == null)
                cardname = "Unknown Card";

            // When the slip has no known card key one is added, so the title becomes "Unknown
            // Card" instead of staying empty.
            if (setUnknownCardInSberResDoc())
                setPayCurTitleFromCheckRes(getCheckRes());

            // The record is found by the order's visit and seat; authtype is fixed at "3", and
            // cardTail keeps the "Карта(" value that _cancellation later compares to refuse a
            // refund with a different card. update persists the changes.
            OrderInProcess opInfo = getOrderInProcessStorage().getInfo(order.getVisit(), order.getSeat());
            if (opInfo != null) {
                opInfo.owner = getPayCurTitle();
                opInfo.authcode = res.getParam("Код авторизации:");
                opInfo.authtype = "3";
                opInfo.cardTail = res.getParam("Карта(");
                opInfo.accountident = _checkRes.getParam("Терминал:");
                opInfo.amount = order.getAmount();
                opInfo.cardnum = cardname;

                getOrderInProcessStorage().update();
            }

            // printCheck acknowledges the slip to the service and then starts fiscal printing.
            printCheck();
        } else {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_OK, 0, "order was not found"));
            }).start();
        }

        return true;
    }

    /**
     * Handles a cancellation or refund slip, reading the "Отмена" line or, if that is missing or
     * empty, the "Возврат" line. A refusal returns true only when showToasts is on; a good refund
     * whose card matches the stored cardTail marks the record CARD_TRANSACTION_CANCELD and runs
     * cancelCheck(true) to print the return receipt. Returns false when neither line is present.
     */
    private boolean _cancellation(final CheckRes res) {
        String Cancellation = res.getParam("Отмена");
        if ((Cancellation == null) || (Cancellation.length() == 0)) {
            Cancellation = res.getParam("Возврат");
        }
        if ((Cancellation != null) && (Cancellation.length() > 0)) {
            if (Cancellation.contains("ОТКАЗ")) {
                if (getSettings().showToasts) {
                    _activity.showInformation(11);

                    String errorText = PayTermMessages.getInscance().getString(11);
                    new Thread(() -> {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_REFUNDCANCEL, errorText));
                    }).start();

                    return true;
                }

                return false;
            }

            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_REFUND_OK, "Sber refund OK"));
            }).start();

            PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
            if (order != null) {
                OrderInProcess opInfo = getOrderInProcessStorage().getInfo(order.getVisit(), order.getSeat());
                if (opInfo != null) {
                    String CardName = res.getParam("Карта(");
                    // A card on the refund slip that differs from the card stored at payment time
                    // rejects the refund: the service gets printCompleted(false), message 77 is
                    // shown and the record keeps its state. When the slip has no card line the
                    // comparison is skipped.
                    if ((CardName != null) && (!CardName.equals(opInfo.cardTail))) {
                        try {
                            if (_uposClientAidlInterface != null) {
                                _uposClientAidlInterface.printCompleted(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        _activity.showInformation(77);

                        String errorText = PayTermMessages.getInscance().getString(12);
                        new Thread(() -> {
                            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_REFUNDCANCEL, errorText));
                        }).start();

                        return true;
                    }

                    // The state is saved before cancelCheck because cancelCheckRestaurant and
                    // cancelCheckFastCheck choose their path from it.
                    opInfo.state = TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD;
                    getOrderInProcessStorage().update();
                }
            }

            cancelCheck(true);
            return true;
        }

        return false;
    }

    /**
     * Prints a reconciliation slip framed by blank lines and a 32-dash rule on a worker thread.
     */
    private void callPrintDoc(final String doc) {
        new Thread(() -> {
            ArrayList<String> listtowrite = new ArrayList<>();
            listtowrite.add("\n\n");
            listtowrite.add("--------------------------------");
            listtowrite.add(doc);
            listtowrite.add("\n\n");

            new PrintTextPMCmd(listtowrite);
        }).start();
    }

    /**
     * Prints the fiscal receipt for the current PMOrder on a worker thread. It picks the payment
     * title, makes sure an OrderInProcess record exists, attaches the bank slip for card payments,
     * records the slip number and CARD_USED or CASH_RECEIVED on the first pass, then prints, or
     * reprints when a fiscal document number already exists, and marks the record
     * FISC_CHECK_PRINTED on success. A shift that must be closed ends the flow with the
     * shift-close dialog.
     */
    public void callPrintFiscCheck() {

        new Thread(() -> {
            PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();
            PMOrder order = dataexecutor.getPMOrder();
            if (order == null)
                return;

            CheckRes res = getCheckRes();

            if (getSettings().showDebugToasts) {
                if (res.getDocument() != null)
                    _activity.showInformation("FiskDoc: " + res.getDocument());
            }

            // Cash payments are titled "CASH"; for card payments the title is taken from the slip
            // only when a slip document exists.
            if (order.getPayCash())
                setPayCurTitle("CASH");
            else {
                if (res.getDocument() != null) {
                    setPayCurTitleFromCheckRes(res);
                }
            }

            // The record is added with the order's seq number parsed as an int, which is why
            // payWithCard sets it to "0" in restaurant mode; a failed add stops printing.
            if (getOrderInProcessStorage().getInfo(order.getVisit(), order.getSeat()) == null) {
                boolean binfoadded = getOrderInProcessStorage().add(order.getVisit(), order.getOrder(), 0, order.getSeat(), order.getWaiter(),Integer.parseInt(order.getSeqNum()), null,
                        res, dataexecutor.getCalcOrder2(), dataexecutor.getBindings());
                if (!binfoadded) {
                    _activity.showInformation("Error: order information was not saved ");
                    return;
                }
            }

            OrderInProcess opInfo = getOrderInProcessStorage().getInfo(order.getVisit(), order.getSeat());

            // Only a card payment with both a record and a parsed slip gets the slip attached;
            // cash payments and card payments without a slip get an empty one.
            if (!order.getPayCash()) {
                if ((opInfo != null) && (res.getDocument() != null)) {
                    order.setSlip(res.getDocument());
                } else {
                    order.setSlip("");
                }
            } else {
                order.setSlip("");
            }

            if (opInfo != null) {
                // docNumber stays 0 until a fiscal document is made, so this block runs only on
                // the first attempt: slipNum comes from the slip's "Чек" value, 0 when absent, and
                // refundOrder later finds the record by it.
                if (opInfo.docNumber == 0) {
                    String s = res.getParam("Чек");
                    opInfo.slipNum = Integer.parseInt(((s == null) ? "0" : s));
                    opInfo.state = (order.getPayCash() ? TerminalOrderInProcess.enOrderState.CASH_RECEIVED : TerminalOrderInProcess.enOrderState.CARD_USED);
                    opInfo.curTitle = getPayCurTitle();
                    getOrderInProcessStorage().update();
                }
            }

            MainActivity.mainactivity.runOnUiThread(() -> {
                MainActivity.mainactivity.showLoading();
            });

            // A record that already has a fiscal document number goes through rePrintLastCheck
            // rather than printFiscCheck.
            if ((opInfo != null) && (opInfo.docNumber > 0)) {
                if (!rePrintLastCheck(order, false)) {
                    if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                        MainActivity.mainactivity.runOnUiThread(() -> {
                            MainActivity.mainactivity.hideLoading();
                        });
                        showShiftCloseDialog();
                        return;
                    } else {
                        // COMMAND_HTTP_NOTCONNECTED with no text shows message 9, other failures
                        // show errorText; setting opInfo to null then skips the FISC_CHECK_PRINTED
                        // step below, so the record keeps its earlier state for a retry.
                        if ((result == PMAction.enActionResult.COMMAND_HTTP_NOTCONNECTED) && (errorText.length() == 0))
                            showErrorWarningDialog(PayTermMessages.getInscance().getString(9));
                        else
                            showErrorWarningDialog(errorText);
                        opInfo = null;
                    }
                }
            } else {
                if (!printFiscCheck(order, false)) {
                    if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                        MainActivity.mainactivity.runOnUiThread(() -> {
                            MainActivity.mainactivity.hideLoading();
                        });
                        showShiftCloseDialog();
                        return;
                    } else {
                        if ((result == PMAction.enActionResult.COMMAND_HTTP_NOTCONNECTED) && (errorText.length() == 0))
                            showErrorWarningDialog(PayTermMessages.getInscance().getString(9));
                        else
                            showErrorWarningDialog(errorText);
                        opInfo = null;
                    }
                }
            }

            // A CARD_SLIP_CANCELD record only shows message 10; others advance to
            // FISC_CHECK_PRINTED, the state callPayOrder, callFFPayOrder and confirmCheckPrinted
            // look for.
            if (opInfo != null) {
                if (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD) {
                    _activity.showInformation(10);
                } else {
                    opInfo.state = TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED;
                    getOrderInProcessStorage().update();
                }
            }

            MainActivity.mainactivity.runOnUiThread(() -> {
                MainActivity.mainactivity.hideLoading();
            });
        }).start();
    }


    /**
     * Both helpers post to _Handler because they are called from worker threads, and an
     * AlertDialog has to be shown from a thread with a Looper.
     */
    private void showShiftCloseDialog()
    {
        _Handler.post(() -> {
            showShiftCloseDialog(_activity.getActivity(), _activity);
        });
    }

    private void showErrorWarningDialog(final String msg)
    {
        _Handler.post(() -> {
            IFiscRegComproller.showErrorMessageDialog(msg, _activity.getActivity(), _activity);
        });
    }

    /**
     * printCompleted(true) tells the service the slip was accepted; the title is then copied into
     * the record before callPrintFiscCheck continues in the background. Exceptions are only
     * printed.
     */
    private void printCheck() {
        try {
            if (_uposClientAidlInterface != null)
                _uposClientAidlInterface.printCompleted(true);

            PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
            if (order != null) {
                OrderInProcessStorage opis = getOrderInProcessStorage();
                if (opis != null) {
                    OrderInProcess opInfo = opis.getInfo(order.getVisit(), order.getSeat());
                    if (opInfo != null)
                        opInfo.curTitle = getPayCurTitle();
                }
            }

            callPrintFiscCheck();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the app's task to the front, then, for calls made from the pay form, stores the RRN
     * through completeTransaction; other calls are only logged.
     */
    public void _onTransactionCompleted(String rrn) {
        try {
            ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(MainActivity.mainactivity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!getCallFromForm()) {
            if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                    (LoginInfo.getInstance().settings.LOG.sbertransactions)) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_SBER_NONFARMCALL, "onTransactionCompleted");
            }
            return;
        }

        completeTransaction("onTransactionCompleted", rrn, true);
    }

    /**
     * Reconciliation completion only brings the task back; completeTransaction is called with bOK
     * false and returns at once.
     */
    public void _onReconciliationCompleted() {
        try {
            ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(MainActivity.mainactivity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!getCallFromForm()) {
            if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                    (LoginInfo.getInstance().settings.LOG.sbertransactions)) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_SBER_NONFARMCALL, "onReconciliationCompleted");
            }

            return;
        }

        completeTransaction("onReconciliationCompleted", null, false);
    }


    /**
     * The error code and text are shown even for calls not started from the pay form, but only
     * form calls are logged remotely and change order state.
     */
    public void _onTransactionError(int errorCode, String error) {
        try {
            ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(MainActivity.mainactivity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        _activity.showActivity();
        _activity.showInformation("errorcode:" + errorCode + " - error: " + error);

        if (!getCallFromForm()) {
            if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                    (LoginInfo.getInstance().settings.LOG.sbertransactions)) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_SBER_NONFARMCALL, "onTransactionError");
            }

            return;
        }


        new Thread(() -> {
            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_TRANSACTIONERROR, errorCode, error));
        }).start();

        PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

        PMOrder order = dataexecutor.getPMOrder();
        OrderInProcess opInfo = (order == null) ? null : getOrderInProcessStorage().getInfo(order.getVisit(), order.getSeat());

        // In fast-check mode a record still in NONE has its order voided, and one in
        // RK7_TOSEND_PAYD_CANCEL goes back to NONE; other states and restaurant mode are left as
        // they are.
        if ((dataexecutor.getMode() == PaymentDataController.enWorkMode.FastCheck) && (opInfo != null)) {
            if (opInfo.state == TerminalOrderInProcess.enOrderState.NONE)
                new Thread(() -> {
                    dataexecutor.voidOrder(false, false);
                }).start();
            else if (opInfo.state == TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL)
                new Thread(() -> {
                    opInfo.state = TerminalOrderInProcess.enOrderState.NONE;
                    getOrderInProcessStorage().update();
                }).start();
        }
    }

    /**
     * Prints the return receipt for the restaurant order named by _refundVisitID and _refundSeat,
     * using the CalcOrder2 and Bindings saved in its record; a successful print marks the record
     * FINISHED.
     */
    private void cancelCheckRestaurant(boolean bFromCardRefund){


        OrderInProcessStorage opis = getOrderInProcessStorage();
        PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

        long rk7visit = Long.parseLong(_refundVisitID);
        OrderInProcess opInfo = opis.getInfo(rk7visit, Integer.parseInt(_refundSeat));
        if (opInfo == null) {
            _activity.showInformation(PayTermMessages.getInscance().getString(31, _refundVisitID));
            return;
        }

        // Card records need an RRN; "CASH" records may be returned without one.
        if ((opInfo.rrn == null) && (!opInfo.curTitle.equals("CASH"))) {
            _activity.showInformation(PayTermMessages.getInscance().getString(27, _refundVisitID));
            return;
        }

        dataexecutor.setCalcOrder2AndBindings(Integer.parseInt(_refundSeat), opInfo.CalcOrder2, opInfo.Bindings);
        PMOrder order = dataexecutor.getPMOrder();

        CheckRes res = getCheckRes();

        // The refund slip is attached only for a card refund on a CARD_TRANSACTION_CANCELD or
        // FISC_CHECK_PRINTED record, and only when a slip was parsed.
        if (bFromCardRefund) {
            if ((res.getDocument() != null) &&
                    ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD) || (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED))) {
                order.setSlip(res.getDocument());
            }
        }

        if (!printFiscCheck(order, true)) {
            if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                showShiftCloseDialog();
                return;
            } else {
                Utilities.ShowToast(errorText);
            }
        } else {
            opInfo.state = TerminalOrderInProcess.enOrderState.FINISHED;
            getOrderInProcessStorage().update();
        }
    }

    /**
     * Finishes a fast-check return for the executor's current order, whose record sits under seat
     * 0. The path depends on bFromCardRefund and the record state: a return receipt for an already
     * printed sale, a return after a card refund, a sale left at CARD_TRANSACTION_PASSED, a
     * cancelled card sale, or a plain void. On the later paths a non-zero retDocNumber selects
     * rePrintLastCheck over printFiscCheck; successful paths remove, queue or void the order,
     * start a new order in the web view and clear the executor.
     */
    private void cancelCheckFastCheck(boolean bFromCardRefund){


        OrderInProcessStorage opis = getOrderInProcessStorage();
        PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

        LoginInfo li = LoginInfo.getInstance();

        PMOrder order = dataexecutor.getPMOrder();
        if (order == null) {
            _activity.showInformation(PayTermMessages.getInscance().getString(30));
            return;
        }
        long rk7visit = order.getVisit();
        OrderInProcess opInfo = opis.getInfo(rk7visit, 0);
        if (opInfo == null) {
            _activity.showInformation(PayTermMessages.getInscance().getString(31, order.getVisit()));
            return;
        }
        if (bFromCardRefund) {
            // A card refund cannot continue without the RRN saved at payment time.
            if (opInfo.rrn == null) {
                _activity.showInformation(PayTermMessages.getInscance().getString(27, order.getVisit()));
                return;
            }
        }

        // Not a card refund and the sale receipt already exists (docNumber and sessionId set):
        // message 1 shows the document number and amount, then the return receipt is printed.
        if ((!bFromCardRefund) &&
                ((opInfo.state == TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD) ||
                 (opInfo.state == TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL) ||
                 (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED)) &&
                (opInfo.docNumber != 0) && (opInfo.sessionId.length()>0)) {
            // The amount is kept in hundredths: 12345 is formatted by %.2f as 123.45, with the
            // default locale's decimal separator.
            _activity.showInformation(1, opInfo.docNumber, String.format("%.2f", (order.getAmount() / 100.0)));

            if (!printFiscCheck(order, true)) {
                if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                    showShiftCloseDialog();
                    return;
                } else {
                    Utilities.ShowToast(errorText);
                }
            } else {
                // With getUseQueueForReturn the voids go through the DelReceitesVoidOrders queue,
                // which is marked as sent first; otherwise the record is removed and the order
                // voided directly.
                if (Config.getUseQueueForReturn()) {
                    ArrayList<PayMobDataExecutor.DelReceiteVoidOrder>
                            Orderstovoid = getOrderInProcessStorage().getDelReceitesVoidOrders();
                    if (Orderstovoid != null) {
                        getOrderInProcessStorage().setDelReceitesVoidOrdersGo(Orderstovoid);
                        dataexecutor.DelReceitesVoidOrders(Orderstovoid, li.waiter.id, "");
                    }
                } else {
                    getOrderInProcessStorage().removeOrder(opInfo.visit, opInfo.order, false);
                    dataexecutor.voidOrder(true, true);
                }
                callFFNewOrder();
                dataexecutor.Clear();
                MainActivity.mainactivity.showActivity();
            }
            return;
        }

        CheckRes res = getCheckRes();

        if (getSettings().showDebugToasts) {
            if (res.getDocument() != null)
                _activity.showInformation("FiskDoc: " + res.getDocument());
        }

        // After a card refund on a CARD_TRANSACTION_CANCELD or CARD_SLIP_CANCELD record: attach
        // the slip, then print the return receipt, or reprint it when retDocNumber shows it was
        // already made.
        if ((bFromCardRefund) &&
                ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD) ||
                 (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD))
                ) {
            if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD) ||
                    (opInfo.state == TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL)) {
                if (res.getDocument() != null) {
                    order.setSlip(res.getDocument());
                }
            }

            if (opInfo.retDocNumber == 0) {
                if (!printFiscCheck(order, true)) {
                    if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                        showShiftCloseDialog();
                        return;
                    } else {
                        Utilities.ShowToast(errorText);
                    }
                } else {
                    if (Config.getUseQueueForReturn()) {
                        opInfo.state = TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL;
                        getOrderInProcessStorage().update();
                        ArrayList<PayMobDataExecutor.DelReceiteVoidOrder>
                                Orderstovoid = getOrderInProcessStorage().getDelReceitesVoidOrders();
                        if (Orderstovoid != null) {
                            getOrderInProcessStorage().setDelReceitesVoidOrdersGo(Orderstovoid);
                            dataexecutor.DelReceitesVoidOrders(Orderstovoid, li.waiter.id, "");
                        }
                    } else {
                        getOrderInProcessStorage().removeOrder(opInfo.visit, opInfo.order, false);
                        dataexecutor.voidOrder(true, true);
                    }
                    callFFNewOrder();
                    dataexecutor.Clear();
                }
            } else {
                if (!rePrintLastCheck(order, true)) {
                    if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                        showShiftCloseDialog();
                        return;
                    } else {
                        Utilities.ShowToast(errorText);
                    }
                } else {
                    if (Config.getUseQueueForReturn()) {
                        opInfo.state = TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL;
                        getOrderInProcessStorage().update();
                        ArrayList<PayMobDataExecutor.DelReceiteVoidOrder>
                                Orderstovoid = getOrderInProcessStorage().getDelReceitesVoidOrders();
                        if (Orderstovoid != null) {
                            getOrderInProcessStorage().setDelReceitesVoidOrdersGo(Orderstovoid);
                            dataexecutor.DelReceitesVoidOrders(Orderstovoid, li.waiter.id, "");
                        }
                    } else {
                        getOrderInProcessStorage().removeOrder(opInfo.visit, opInfo.order, false);
                        dataexecutor.voidOrder(true, true);
                    }
                    callFFNewOrder();
                    dataexecutor.Clear();
                }
            }
            return;
        }

        // For card payments the slip comes from the refund just parsed, or, outside a card refund,
        // from retSberDoc saved with a cancelled record.
        if (!order.getPayCash()) {
            if (bFromCardRefund) {
                if (res.getDocument() != null)
                    order.setSlip(res.getDocument());
                setPayCurTitleFromCheckRes(res);
            } else {
                if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD) ||
                        (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD)) {
                    order.setSlip(opInfo.retSberDoc);
                }
            }
        }

        // The card charge went through but the sale ended here: the return receipt is printed, or
        // reprinted when retDocNumber and sessionId show it exists, then the record is removed.
        if (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_PASSED) {
            // печатаем чек
            if ((opInfo.retDocNumber != 0) && (opInfo.sessionId.length()>0)) {
                // повторная печать
                if (!rePrintLastCheck(order, false)) {
                    if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                        showShiftCloseDialog();
                        return;
                    } else {
                        Utilities.ShowToast(errorText);
                    }
                } else {
                    getOrderInProcessStorage().removeOrder(opInfo.visit, opInfo.order, false);
                    dataexecutor.Clear();
                    callFFNewOrder();
                }
            } else {
                if (!printFiscCheck(order, true)) {
                    if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                        showShiftCloseDialog();
                        return;
                    } else {
                        Utilities.ShowToast(errorText);
                    }
                } else {
                    getOrderInProcessStorage().removeOrder(opInfo.visit, opInfo.order, false);
                    callFFNewOrder();
                    dataexecutor.Clear();
                }
            }
            return;
        }

        // Reached outside a card refund: print or reprint the return receipt for a cancelled card
        // transaction or slip, then remove the record.
        if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD) ||
                (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD)) {

            if (opInfo.retDocNumber == 0) {
                if (!printFiscCheck(order, true)) {
                    if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                        showShiftCloseDialog();
                        return;
                    } else {
                        Utilities.ShowToast(errorText);
                    }
                } else {
                    getOrderInProcessStorage().removeOrder(opInfo.visit, opInfo.order, false);
                    callFFNewOrder();
                    dataexecutor.Clear();
                }
            } else {
                if (!rePrintLastCheck(order, true)) {
                    if (result == PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED) {
                        showShiftCloseDialog();
                        return;
                    } else {
                        Utilities.ShowToast(errorText);
                    }
                } else {
                    getOrderInProcessStorage().removeOrder(opInfo.visit, opInfo.order, false);
                    callFFNewOrder();
                    dataexecutor.Clear();
                }
            }

            return;
        }
        else {
            // Any other state only voids the order and starts a new one, with no receipt printed.
            dataexecutor.voidOrder(false, true);
            callFFNewOrder();
            dataexecutor.Clear();
        }


    }

    /**
     * For a card refund the service is told the slip was accepted, then the mode-specific return
     * runs on a worker thread; in Undef mode neither branch runs.
     */
    private void cancelCheck(boolean bFromCardRefund){

        try {
            if (bFromCardRefund && _uposClientAidlInterface != null)
                _uposClientAidlInterface.printCompleted(true);

            new Thread(() -> {
                OrderInProcessStorage opis = getOrderInProcessStorage();
                if (opis == null) {
                    _activity.showInformation(PayTermMessages.getInscance().getString(32));
                    return;
                }
                PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

                if (dataexecutor.getMode() == PaymentDataController.enWorkMode.Restaurant){
                    cancelCheckRestaurant(bFromCardRefund);
                }
                else if (dataexecutor.getMode() == PaymentDataController.enWorkMode.FastCheck) {

                    cancelCheckFastCheck(bFromCardRefund);
                }

            }).start();

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves the RRN on the main-thread Handler: restaurant mode copies it to the record as given,
     * even null, while fast-check mode keeps the stored RRN unless the new one is non-empty. bOK
     * false makes the call a no-op.
     */
    private void completeTransaction(final String message, final String rrn, boolean bOK) {

        if (!bOK)
            return;


        _Handler.post(() -> {
            _rrn = rrn;

            setSberResRRN(rrn);

            PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

            PMOrder order = dataexecutor.getPMOrder();
            OrderInProcess opInfo = (order == null) ? null : getOrderInProcessStorage().getInfo(order.getVisit(), order.getSeat());
            if (dataexecutor.getMode() == PaymentDataController.enWorkMode.Restaurant) {
                if (opInfo != null) {
                    opInfo.rrn = _rrn;
                    getOrderInProcessStorage().update();
                }
            } else if (dataexecutor.getMode() == PaymentDataController.enWorkMode.FastCheck) {
                if ((opInfo != null) && (_rrn != null) && (_rrn.length()>0)) {
                    opInfo.rrn = _rrn;
                    getOrderInProcessStorage().update();
                }
            }

            if (getSettings().showDebugToasts) {
                if (rrn != null) {
                    _activity.showInformation(message + "\n" + rrn);
                } else {
                    _activity.showInformation(message);
                }
            }
        });
    }

    /**
     * Starts a card payment for the current PMOrder. Returns false only when the service is not
     * connected or there is no order; a record already at CARD_USED skips the terminal and goes
     * straight to fiscal printing, so a paid order is not charged again. Remote errors are printed
     * and still return true.
     */
    @Override
    public boolean payWithCard() {
        if (_uposClientAidlInterface == null) {
            if (getSettings().showToasts) {
                _activity.showInformation(3);
            }
            return false;
        }
        _rrn = "";

        PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
        if (order == null)
            return false;

        if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant) {
            // callPrintFiscCheck parses the seq number with Integer.parseInt, so restaurant orders
            // get "0".
            order.setSeqNum("0");
        }

        try {
            OrderInProcessStorage sp = getOrderInProcessStorage();
            if (sp != null) {
                OrderInProcess opInfo = sp.getInfo(order.getVisit(), order.getSeat());
                if ((opInfo != null) && (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED)) {
                    callPrintFiscCheck();

                    return true;
                }
            }

            order.setPayCash(false);

            setPayCurTitle("");

            // The amount goes to the service as its decimal string, 12345 as "12345"; the outcome
            // arrives later through the registered callbacks.
            if (_uposClientAidlInterface != null)
                _uposClientAidlInterface.startPayment(String.valueOf(order.getAmount()), "643", true);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Starts a restaurant payment for one visit and seat. An existing record at CARD_USED or
     * CASH_RECEIVED skips the pay form and prints the fiscal receipt, one at FISC_CHECK_PRINTED
     * goes straight to the pay-off, and a new record is created only after both shift checks pass;
     * records in other states reopen the pay form without the shift checks.
     */
    @Override
    public void callPayOrder(String Visit, final String Order, final String waiter, int seat) {

        // The shared executor is cleared and set to Restaurant mode first; finishFiscPrintOk,
        // callRefund and cancelCheck later branch on this mode.
        PayMobDataExecutor.getInstance().Clear();
        PayMobDataExecutor.getInstance().setMode(PaymentDataController.enWorkMode.Restaurant);

        _seat = seat;

        setRK7OrderInfo(Long.parseLong(Visit), Integer.parseInt(Order),
                Integer.parseInt(waiter), seat);

        long rk7visit = Long.parseLong(Visit);

        OrderInProcessStorage opis = getOrderInProcessStorage();

        if (opis != null) {
            OrderInProcess opInfo = opis.getInfo(rk7visit, seat);
            if (opInfo != null) {
                // Unpaid sum from the saved calculation, 0 when none is stored; it is passed on as
                // a string, so 150000 becomes "150000".
                int Summ2Pay = (opInfo.CalcOrder2 != null) ? opInfo.CalcOrder2.unpaidSum : 0;
                if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED) || (opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED)) {
                    if (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED)
                        _activity.showInformation(PayTermMessages.getInscance().getString(23));
                    else
                        _activity.showInformation(PayTermMessages.getInscance().getString(22));

                    setPayCurTitle(opInfo.curTitle);

                    // When the executor has no order it is rebuilt from the record's saved
                    // CalcOrder2 and Bindings, and a null or "CASH" title marks it as cash; if it
                    // still cannot be built, the flow drops through to the pay form.
                    PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
                    if (order == null) {
                        PayMobDataExecutor.getInstance().errorClear();
                        PayMobDataExecutor.getInstance().setCalcOrder2AndBindings(_seat, opInfo.CalcOrder2, opInfo.Bindings);
                        order = PayMobDataExecutor.getInstance().getPMOrder();
                        if (order != null) {
                            order.useCalcOrder2AndBindings(seat, opInfo.CalcOrder2, opInfo.Bindings);
                            order.setPayCash((opInfo.curTitle == null) || (opInfo.curTitle.equals("CASH")));
                        }
                    }
                    if (order != null) {
                        callPrintFiscCheck();

                        return;
                    }
                }

                if (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) {
                    setPayCurTitle(opInfo.curTitle);
                    final int Summ2 = Summ2Pay;
                    MainActivity.mainactivity.runOnUiThread(() -> {
                        finishFiscPrintOk(String.valueOf(Summ2));
                    });
                    return;
                }
            } else {

                // The two checks have opposite senses: checkShiftIsAboutToBeClosed returns true to
                // stop, checkRK7ShiftIsAboutToBeClosed returns false to stop.
                if (checkShiftIsAboutToBeClosed())
                    return;

                if (!checkRK7ShiftIsAboutToBeClosed())
                    return;

                // A new record starts with currency "CASH" and no calculation data.
                opis.add("CASH", rk7visit,
                        Integer.parseInt(Order), 0,
                        seat,Integer.parseInt(waiter),
                        0,null, null,  null, null);
            }
        }
        else {
            if (checkShiftIsAboutToBeClosed())
                return;

            if (!checkRK7ShiftIsAboutToBeClosed())
                return;
        }

        openPayForm(new CallPayData(getRK7OrderInfo_Waiter(),getRK7OrderInfo_Visit(), getRK7OrderInfo_Order(), getRK7OrderInfo_Seat()), 0);
    }

    /**
     * Frames the text with a header, footer and 30-dash rules and prints it through
     * simplePrintTextOnPaper; header and footer are messages 43 and 42, or the RK7CashHeader and
     * RK7CashFooter settings when those messages are empty, and stay empty unless PAYMOB.Use is
     * on.
     */
    @Override
    public void printTextOnPaper(String textPrint) {

        if ((textPrint == null) || (textPrint.length() == 0)) {
            return;
        }

        LoginInfo li = LoginInfo.getInstance();
        String CashFooter = "", CashHeader="";
        if (li.settings != null && li.settings.PAYMOB != null && li.settings.PAYMOB.Use) {
            CashFooter = PayTermMessages.getInscance().getString(42);
            if ((CashFooter.length() == 0) && (li.settings.PAYMOB.RK7CashFooter != null) && (li.settings.PAYMOB.RK7CashFooter.length()>0))
                CashFooter = li.settings.PAYMOB.RK7CashFooter;

            CashHeader = PayTermMessages.getInscance().getString(43);
            if ((CashHeader.length() == 0) && (li.settings.PAYMOB.RK7CashHeader != null) && (li.settings.PAYMOB.RK7CashHeader.length()>0))
                CashHeader = li.settings.PAYMOB.RK7CashHeader;

        }

        // Utilities.str2strings gets 30, the length of the dash lines around the text; an empty
        // result shows message 26 with the original text instead of printing.
        String sPrint = Utilities.str2strings(textPrint, 30);

        if (sPrint.length() > 0) {
            PayMobController.getInstance().simplePrintTextOnPaper(
                    CashHeader + "\n" +
                    "------------------------------\n" +
                    sPrint +
                    "------------------------------" + CashFooter);
        } else {
            MainActivity.mainactivity.runOnUiThread(() -> {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(26, textPrint));
            });
        }


    }

    /**
     * Starts a fast-check payment from JSON command data. A visit left unfinished at login
     * replaces the new order's visit; with no order in the executor the command either prints the
     * seq number for payOnRK7Cash orders or sets up the executor and a seat-0 record before
     * opening the pay form; with an order loaded, an existing record may skip the form. Every
     * return that does not reach openPayForm calls PayMobActivity.turnOffOpenStarted, releasing
     * the guard set in callFFPayOffForm.
     */
    @Override
    public void callFFPayOrder(final String data, int checkRights) {

        FastCheckData.CMDData cmddata;


        OrderInProcessStorage opis = getOrderInProcessStorage();
        PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

        cmddata = FastCheckData.fromJSON(data);

        // The order just created for this command is removed in the background and the command is
        // pointed at _unfinishedVisit, taking the saved title, type, Bindings and CalcOrder2 from
        // its record.
        if (_unfinishedVisit > 0) {
            if ((cmddata != null) && (cmddata.orders.length >= 1) && (cmddata.orders[0].visit != 0)) {
                long visit = cmddata.orders[0].visit;
                int order = cmddata.orders[0].order;
                new Thread(() -> {
                    dataexecutor.removeOrder(visit, order);
                }).start();

                cmddata.orders[0].visit = _unfinishedVisit;

                OrderInProcess opInfo = getOrderInProcessStorage().getInfo(_unfinishedVisit, 0);
                if (opInfo != null) {
                    opInfo.title = FastCheckData.getOrderTitle(cmddata);
                    opInfo.ordertype = FastCheckData.getOrderType(cmddata);
                    cmddata.orders[0].Bindings = opInfo.Bindings;
                    cmddata.orders[0].CalcOrder2 = opInfo.CalcOrder2;
                }
                dataexecutor.setRK7OrderInfoFromFastCheckData(cmddata);
            }
        }

        // getVisit 0 means no fast-check order is loaded in the executor yet.
        if (dataexecutor.getVisit() == 0) {

            if (cmddata == null) {
                PayMobActivity.turnOffOpenStarted();

                _activity.showInformation(6);
                return;
            }

            // Orders paid at the RK7 cash desk are not charged here: the seq number from the
            // loaded calculation is printed between 32-dash rules, or the executor's error is
            // shown, and a new order is started.
            if ((cmddata.orders.length >= 1) && (cmddata.orders[0].payOnRK7Cash)) {

                CalcOrder2Data co2 = dataexecutor.loadRK7CalcOrder2(cmddata.orders[0].visit,
                        cmddata.orders[0].order, 0);

                if (co2 != null) {
                    new Thread(() -> {
                        String seqnum = co2.seqnum;

                        if ((seqnum != null) && (seqnum.length() != 0)) {
                            String s = Utilities.str2strings(seqnum, 32);
                            if (s.length() > 0) {
                                ArrayList<String> listtowrite = new ArrayList<>();
                                listtowrite.add("\n\n");
                                listtowrite.add("--------------------------------");
                                listtowrite.add(s);
                                listtowrite.add("--------------------------------");

                                new PrintTextPMCmd(listtowrite);
                            } else {
                                MainActivity.mainactivity.runOnUiThread(() -> {
                                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(26, seqnum));
                                });
                            }
                        }
                    }).start();
                } else {
                    MainActivity.mainactivity.runOnUiThread(() -> {
                        MainActivity.mainactivity.showInformation(dataexecutor.getErrorMsg());
                    });
                }

                PayMobActivity.turnOffOpenStarted();

                MainActivity.mainactivity.callFFNewOrder();
                return;
            }

            if (checkShiftIsAboutToBeClosed())
            {
                PayMobActivity.turnOffOpenStarted();

                return;
            }

            if (!checkRK7ShiftIsAboutToBeClosed())
            {
                PayMobActivity.turnOffOpenStarted();

                return;
            }

            dataexecutor.Clear();
            dataexecutor.setMode(PaymentDataController.enWorkMode.FastCheck);
            setRK7OrderInfo(cmddata);

            if (opis != null) {
                FastCheckData.CMDOrder cmdorder = null;
                if (cmddata.orders.length > 0)
                    cmdorder = cmddata.orders[0];

                // An empty orders array shows message 7 and stops.
                if (cmdorder == null) {
                    PayMobActivity.turnOffOpenStarted();

                    _activity.showInformation(7);
                    return;
                }

                // A seat-0 record is added only when the visit is known and has none yet, so a
                // retried command reuses its record.
                if ((cmdorder.visit != 0) && (getOrderInProcessStorage().getInfo(cmdorder.visit, 0) == null)) {
                    opis.add("",
                            cmdorder.visit, cmdorder.order, FastCheckData.getOrderType(cmddata), 0,
                            cmdorder.waiter, 0, FastCheckData.getOrderTitles(cmddata), null, cmdorder.CalcOrder2, cmdorder.Bindings);
                }
            }

            openPayForm(new CallPayData(cmddata), checkRights);

            return;
        }

        OrderInProcess opInfo = getOrderInProcessStorage().getInfo(dataexecutor.getVisit(), 0);

        if (opInfo != null){

            int Summ2Pay = (opInfo.CalcOrder2 != null) ? opInfo.CalcOrder2.unpaidSum : 0;
            if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED) || (opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED)) {
                if (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED)
                    _activity.showInformation(PayTermMessages.getInscance().getString(23));
                else
                    _activity.showInformation(PayTermMessages.getInscance().getString(22));

                setPayCurTitle( opInfo.curTitle);

                PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
                if (order == null)
                {
                    PayMobDataExecutor.getInstance().errorClear();
                    PayMobDataExecutor.getInstance().setCalcOrder2AndBindings(0, opInfo.CalcOrder2, opInfo.Bindings);
                    order = PayMobDataExecutor.getInstance().getPMOrder();
                    if (order != null) {
                        order.useCalcOrder2AndBindings(0, opInfo.CalcOrder2, opInfo.Bindings);
                        order.setPayCash((opInfo.curTitle == null) || (opInfo.curTitle.equals("CASH")));
                    }
                }
                // The cash flag is set again from the title after any rebuild, so a title other
                // than "CASH" prints as a card payment.
                if (order != null) {
                    order.setPayCash(opInfo.curTitle.equals("CASH"));

                    callPrintFiscCheck();

                    PayMobActivity.turnOffOpenStarted();

                    return;
                }
            }


            // An already printed receipt goes to fiscPrintOk on the UI thread with the unpaid sum,
            // skipping the form.
            if (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) {
                setPayCurTitle( opInfo.curTitle);
                final int Summ2 = Summ2Pay;
                MainActivity.mainactivity.runOnUiThread(() -> {
                    fiscPrintOk(String.valueOf(Summ2));
                });

                PayMobActivity.turnOffOpenStarted();

                return;
            }
        } else {

            if (checkShiftIsAboutToBeClosed())
            {
                PayMobActivity.turnOffOpenStarted();

                return;
            }

            if (!checkRK7ShiftIsAboutToBeClosed())
            {
                PayMobActivity.turnOffOpenStarted();

                return;
            }


            // A new record takes its visit, order, waiter, CalcOrder2 and Bindings from the
            // executor.
            opis.add("", dataexecutor.getVisit(),
                    dataexecutor.getOrder(), FastCheckData.getOrderType(cmddata),
                    0,dataexecutor.getWaiter(), 0,
                    FastCheckData.getOrderTitles(cmddata),
                    null,  dataexecutor.getCalcOrder2(), dataexecutor.getBindings());
        }
        openPayForm(new CallPayData(dataexecutor.getWaiter(),dataexecutor.getVisit(), dataexecutor.getOrder(), 0), checkRights);
    }

    /**
     * This helper and the two after it forward to the JavaScript interface on the UI thread, so
     * they can be called from any thread.
     */
    private void callFFNewOrder() {
        MainActivity.mainactivity.runOnUiThread(() -> {
            MainActivity.mainactivity.javaScriptIntarface.newFFOrder();
        });
    }

    public void callFFReturnToOrder() {
        MainActivity.mainactivity.runOnUiThread(() -> {
            MainActivity.mainactivity.javaScriptIntarface.newFFReturnToOrder();
        });
    }

    public void callPayOffFFError(final String sMsg) {
        MainActivity.mainactivity.runOnUiThread(() -> {
            MainActivity.mainactivity.javaScriptIntarface.payoffFFError(sMsg);
        });
    }

    @Override
    public void callDeleteCheck() {
        MainActivity.mainactivity.runOnUiThread(() -> {
            MainActivity.mainactivity.javaScriptIntarface.deleteCheck(_refundVisitID,
                    _refundOrderID, _refundSeat);
        });
    }

    /**
     * Reports the paid order to the web side. Restaurant mode calls payOff for seat 0 and
     * payOffSeat otherwise; fast-check mode sends the record's card data (owner, cardnum,
     * accountident, authcode, authtype, fiscal document number and RRN, gathered in _payment,
     * callPrintFiscCheck and completeTransaction) through fastcheckPayOffOrder on a worker thread,
     * then starts a new order or shows the executor's error.
     */
    private void finishFiscPrintOk(final String sum) {

        PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

        OrderInProcessStorage opis = getOrderInProcessStorage();
        LoginInfo li = LoginInfo.getInstance();


        if (dataexecutor.getMode() == PaymentDataController.enWorkMode.Restaurant) {

            if (_seat == 0)
                MainActivity.mainactivity.javaScriptIntarface.payOff(sum);
            else
                MainActivity.mainactivity.javaScriptIntarface.payOffSeat(_seat, sum);
        } else {
            PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
            if (order == null) {
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(28));
                return;
            }

            OrderInProcess opInfo = opis.getInfo(order.getVisit(), 0);
            if (opInfo == null) {
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(31, order.getVisit()));
                return;
            }
            new Thread(() -> {

                if (dataexecutor.fastcheckPayOffOrder(li.waiter.code, li.waiter.id, opInfo.waiter, 0,
                        order.getAmount(), opInfo.curTitle, Config.getShift(), opInfo.owner,
                        opInfo.cardnum, opInfo.accountident,
                        opInfo.authcode, opInfo.authtype, String.valueOf(opInfo.docNumber), opInfo.rrn)
                ) {
                    MainActivity.mainactivity.callFFNewOrder();
                }
                else {
                    final String errtxt = dataexecutor.getErrorMsg();
                    MainActivity.mainactivity.callPayOffFFError(errtxt);
                }
            }).start();
        }
    }

    /**
     * Called once the receipt has printed: clears the unfinished visit, closes the pay form, sets
     * an Undef mode from the login mode ("Fastfood" gives FastCheck) and asks, through
     * confirmCheckPrinted on a worker thread, whether the receipt came out.
     */
    @Override
    public void fiscPrintOk(final String sum) {

        _unfinishedVisit = 0;
        PayMobActivity.ClosePayMobActivity();

        PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();


        OrderInProcessStorage opis = getOrderInProcessStorage();

        if (opis == null) {
            MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(32));
            return;
        }

        LoginInfo li = LoginInfo.getInstance();

        if (dataexecutor.getMode() == PaymentDataController.enWorkMode.Undef) {
            dataexecutor.setMode((li.mode.equals("Fastfood")?PaymentDataController.enWorkMode.FastCheck:PaymentDataController.enWorkMode.Restaurant));
        }

        if (dataexecutor.getMode() == PaymentDataController.enWorkMode.Restaurant) {

            OrderInProcess opInfo = opis.getInfo(getRK7OrderInfo_Visit(), getRK7OrderInfo_Seat());

            if (opInfo == null) {
                _activity.showInformation(PayTermMessages.getInscance().getString(31, getRK7OrderInfo_Visit()));
                return;
            }
            // The record's visit is passed so confirmCheckPrinted can find it even when the
            // executor has no visit.
            new Thread(() -> {
                confirmCheckPrinted(sum, "", opInfo.visit);
            }).start();

        } else if (dataexecutor.getMode() == PaymentDataController.enWorkMode.FastCheck) {

            PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();

            if (order == null) {
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(28));
                return;
            }
            if (opis.getInfo(order.getVisit(), 0) == null) {
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(31, order.getVisit()));
                return;
            }
            // Visit 0 is passed, so confirmCheckPrinted finds the record only through the
            // executor's current visit.
            new Thread(() -> {
                confirmCheckPrinted("", "", 0);
            }).start();

        }
    }

    /**
     * Starts a refund for a visit, order and seat on a worker thread. Cash sales, installs where
     * only checkVTBInstalled holds, and card transactions already cancelled go straight to
     * cancelCheck(false) for a return receipt; other card sales need an RRN and then start a bank
     * refund for the stored amount, whose slip comes back through _onPrintCheck and _cancellation.
     */
    @Override
    public void callRefund(final String visitID, final String orderID, final String seat) {

        _refundVisitID = visitID;
        _refundOrderID = orderID;
        _refundSeat = seat;

        new Thread(() -> {

            OrderInProcessStorage opis = getOrderInProcessStorage();
            if (opis == null) {
                _activity.showInformation(PayTermMessages.getInscance().getString(32));
                return;
            }

            PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

            String RRN = "", Summ = "";

            if (dataexecutor.getMode() == PaymentDataController.enWorkMode.Restaurant) {

                long rk7visit = Long.parseLong(visitID);

                OrderInProcess opInfo = opis.getInfo(rk7visit, Integer.parseInt(seat));
                if (opInfo == null) {
                    _activity.showInformation(PayTermMessages.getInscance().getString(31, visitID));
                    return;
                }

                // The refunded record's own order is loaded, as refundOrder does, not the last paid.
                dataexecutor.Clear();
                dataexecutor.setMode(PaymentDataController.enWorkMode.Restaurant);
                dataexecutor.setCalcOrder2AndBindings(opInfo.seat, opInfo.CalcOrder2, opInfo.Bindings);
                PMOrder order = dataexecutor.getPMOrder();

                if (order == null) {
                    _activity.showInformation(PayTermMessages.getInscance().getString(29));
                    return;
                }
                order.setPayCash(opInfo.curTitle.equals("CASH"));

                // With checkVTBInstalled true and checkSberInstalled false, no bank refund is made
                // here and only the return receipt is printed.
                if (Config.checkVTBInstalled() && !Config.checkSberInstalled()) {

                    cancelCheck(false);

                    return;
                }

                // && binds tighter than ||, so this reads CASH_RECEIVED, or an RK7 cancel state
                // with a "CASH" title; a card sale in an RK7 cancel state falls through to the
                // bank refund.
                if ((opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) ||
                        ((opInfo.state == TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD) || (opInfo.state == TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL))  &&
                         (opInfo.curTitle.equals("CASH"))) {
                    cancelCheck(false);

                    return;
                }

                if (opInfo.rrn == null) {
                    _activity.showInformation(PayTermMessages.getInscance().getString(27, order.getVisit()));
                    return;
                }

                // The card money was already returned, so message 24 is shown and only the fiscal
                // return is printed.
                if (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD) {
                    _activity.showInformation(PayTermMessages.getInscance().getString(24));
                    cancelCheck(false);

                    return;
                }

                // Restaurant refunds use CalcOrder2.orderSum as the amount; with no CalcOrder2 the
                // empty Summ stops the refund below.
                RRN = opInfo.rrn;
                if (opInfo.CalcOrder2 != null)
                    Summ = String.valueOf(opInfo.CalcOrder2.orderSum);
            }
            else if (dataexecutor.getMode() == PaymentDataController.enWorkMode.FastCheck) {
                PMOrder order = dataexecutor.getPMOrder();
                if (order == null) {
                    _activity.showInformation(PayTermMessages.getInscance().getString(30));
                    return;
                }

                // In fast-check mode the visitID argument is not used; the record comes from the
                // executor's current order under seat 0.
                OrderInProcess opInfo = opis.getInfo(order.getVisit(), 0);
                if (opInfo == null) {
                    _activity.showInformation(PayTermMessages.getInscance().getString(31, order.getVisit()));
                    return;
                }

                if (Config.checkVTBInstalled() && !Config.checkSberInstalled()) {

                    cancelCheck(false);

                    return;
                }

                // Grouped by precedence: CASH_RECEIVED, or FISC_CHECK_PRINTED with a "CASH" title,
                // or an RK7 cancel state with a "CASH" title.
                if ((opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) ||
                        ((opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) && (opInfo.curTitle.equals("CASH"))) ||
                        ((opInfo.state == TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD) || (opInfo.state == TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL))  &&
                                (opInfo.curTitle.equals("CASH"))) {
                    cancelCheck(false);

                    return;
                }

                if ((opInfo.rrn == null) && (!opInfo.curTitle.equals("CASH"))) {
                    _activity.showInformation(PayTermMessages.getInscance().getString(27, order.getVisit()));
                    return;
                }
                if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD) || (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD)) {
                    _activity.showInformation(PayTermMessages.getInscance().getString(24));
                    cancelCheck(false);

                    return;
                }

                RRN = opInfo.rrn;
                // Fast-check refunds use the order amount rather than the calculation's orderSum.
                Summ = String.valueOf(order.getAmount());
            }


            // A missing RRN or amount ends the refund without a message.
            if ((RRN == null) || (RRN.length() == 0) || (Summ.length() == 0))
                return;

            try {
                if (_uposClientAidlInterface == null) {
                    if (getSettings().showToasts) {
                        _activity.showInformation(3);
                    }
                    return;
                }

            } catch (Exception e) {
                _activity.showInformation(e.toString());
                return;
            }

            // Message 8 shows the RRN and amount, and the thread then sleeps one second before
            // starting the refund.
            MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(8, RRN, Summ));

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final String RRNE = RRN, SummE = Summ;
            // startRefund is called on the UI thread, testing the interface again because it may
            // have been dropped during the wait.
            MainActivity.mainactivity.runOnUiThread(() -> {
                try {
                    if (_uposClientAidlInterface != null)
                        _uposClientAidlInterface.startRefund(SummE, "643", true, RRNE);

                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }).start();


    }

    /**
     * Returns false, after logging and showing message 62, when the RK7 shift is about to close,
     * and true when the payment may go on.
     */
    private boolean checkRK7ShiftIsAboutToBeClosed() {
        if (IFiscRegComproller.checkRK7ShiftIsAboutToBeClosed()) {
            if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                    (LoginInfo.getInstance().settings.LOG.rk7termshift)) {
                LocalLog.append(BaseLogItem.enEventType.TMS_SHIFTISABOUTTOBECLOSED);
            }

            _activity.showInformation(62);
            return false;
        }

        return true;
    }

    // проверяет, не подходит ли к концу смена терминала
    public boolean checkShiftIsAboutToBeClosed(){
        // Asks the terminal for the seconds left in its shift on a separate thread and polls for
        // up to 50 × 200 ms = 10 s, blocking the caller. Returns true (stop) on timeout with
        // message 21, or with message 78 when fewer than CheckSecBeforeShiftEnd seconds remain
        // (300 unless MOBCASSA settings give another value); with 250 seconds left and the
        // default, 250 < 300 stops the payment. A failed status query yields 0 and so also stops
        // it.
        _sec = -100;

        new Thread(() -> {
            _sec = PayMobController.getInstance().getSecUpToShiftEnd();
        }).start();

        for (int i=0; i<50; i++){
            if (_sec != -100)
                break;

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (_sec == -100){

            _activity.showInformation(21);

            if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                    (LoginInfo.getInstance().settings.LOG.termshift)) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_READTERMSTATE);
            }

            return true;
        }

        int CheckSecBeforeShiftEnd = 300;
        if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.MOBCASSA != null)) {
            CheckSecBeforeShiftEnd = LoginInfo.getInstance().settings.MOBCASSA.CheckSecBeforeShiftEnd;
        }

        if (_sec < CheckSecBeforeShiftEnd){
            if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                    (LoginInfo.getInstance().settings.LOG.termshift)) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_TERM_SHIFTISABOUTTOBECLOSED);
            }

            String s = String.format(PayTermMessages.getInscance().getString(78), CheckSecBeforeShiftEnd);

            _activity.showInformation(s);
            return true;
        }

        return false;
    }

    /**
     * The remote call runs on a worker thread; the outcome comes back through
     * onReconciliationCompleted and, for its slip, onPrintCheck.
     */
    @Override
    public void startReconciliation(){

        if (_uposClientAidlInterface == null) {
            if (getSettings().showToasts) {
                _activity.showInformation(3);
            }
            return;
        }

        new Thread(() -> {
            try {
                _uposClientAidlInterface.startReconciliation(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Seconds left in the terminal shift from a CashBoxStatusPMCmd query; 0 when the query fails,
     * which checkShiftIsAboutToBeClosed treats as too close to the end.
     */
    public long getSecUpToShiftEnd(){

        CashBoxStatusPMCmd cashboxstatus = new CashBoxStatusPMCmd();
        if (cashboxstatus.OK()){
            return cashboxstatus.timeShiftRemained;
        }

        return 0;
    }
    /**
     * Prints the X report on a worker thread. Result 0 is silent, 136 is logged as a close-shift
     * request and its description shown, -10 shows a fixed debug text and any other result shows
     * the command's description.
     */
    public static void printXReport(){

        new Thread(() -> {

            XReportPMCmd xrpc = new XReportPMCmd();
            if (xrpc.OK()) {
                PMCmdResult res = xrpc.getDocument();
                if (res != null) {
                    if (res.getDocument().result == 0) {
                        return;
                    }

                    if (res.getDocument().result == 136) {

                        if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                                (LoginInfo.getInstance().settings.LOG.navigation)) {
                            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_CLOSETERMSHIFTREQUEST);
                        }
                        MainActivity.mainactivity.showInformation(res.getDocument().message.resultDescription);

                        return;
                    }
                    else if (res.getDocument().result == -10) {
                        MainActivity.mainactivity.showInformation("Fiscal printing error generated for debugging");
                    }
                    else
                        MainActivity.mainactivity.showInformation(res.getDocument().message.resultDescription);
                }
            }
        }).start();
    }

    /**
     * RK7 order whose pre-check has not printed yet; printPrecheck keeps it until a print succeeds
     * so a later call can retry it.
     */
    private RKOrder _unprintedRK7Order = null;
    public RKOrder getUnprintedRK7Order() {

        LoginInfo li = LoginInfo.getInstance();
        // Returns null when loaded PAYMOB settings have UseCashReturn off or the controller's
        // settings are not in use.
        if ((li != null) && (li.settings != null) && (li.settings.PAYMOB != null) && (!li.settings.PAYMOB.UseCashReturn))
            return null;

        if (!getInstance().getSettings().use)
            return null;

        return _unprintedRK7Order;
    }

    /**
     * Prints a pre-check for an RK7 order given as JSON. While an earlier order is still
     * unprinted, new JSON is ignored and the stored order is printed instead; a failed connection
     * or print keeps it for the next call, and only a successful print clears it.
     */
    public void printPrecheck(String preCheckJSON) {

        LoginInfo li = LoginInfo.getInstance();
        if ((li == null) || (li.settings == null) || (li.settings.PAYMOB == null) || (!li.settings.PAYMOB.Use))
                return;

        if (_unprintedRK7Order == null) {
            if ((preCheckJSON == null) || (preCheckJSON.length() == 0))
                return;

            RKOrder rkor = RKOrder.fromJSON(preCheckJSON);
            if (rkor == null) {
                MainActivity.mainactivity.showInformation("Не корректиный JSON заказа RK7");
                return;
            }
            _unprintedRK7Order = rkor;
        }

        PreCheckDoc preCheckDoc = new PreCheckDoc(_unprintedRK7Order);

        PrintTextPMCmd printtextpmcmd = new PrintTextPMCmd(preCheckDoc.toListArray());
        if (!printtextpmcmd.OK()) {
            MainActivity.mainactivity.showInformation("Не связи с терминалом.");
            return;
        }

        if (!printtextpmcmd.printed()){
            String err = printtextpmcmd.getMessage();
            if (err.length() == 0)
                MainActivity.mainactivity.showInformation("Ошибка печати пречека.");
            else
                MainActivity.mainactivity.showInformation(err);

            return;
        }

        _unprintedRK7Order = null;
    }

    /**
     * Same result handling as printXReport, for the cycle report.
     */
    public static void printCyclereport(){

        new Thread(() -> {

            CyclereportPMCmd XRpc = new CyclereportPMCmd();
            if (XRpc.OK()) {
                PMCmdResult res = XRpc.getDocument();
                if (res != null) {
                    if (res.getDocument().result == 0) {
                        return;
                    }

                    if (res.getDocument().result == 136) {

                        if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                                (LoginInfo.getInstance().settings.LOG.navigation)) {
                            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_CLOSETERMSHIFTREQUEST);
                        }
                        MainActivity.mainactivity.showInformation(res.getDocument().message.resultDescription);

                        return;
                    }
                    else if (res.getDocument().result == -10) {
                        MainActivity.mainactivity.showInformation("Fiscal printing error generated for debugging");
                    }
                    else
                        MainActivity.mainactivity.showInformation(res.getDocument().message.resultDescription);
                }
            }
        }).start();
    }

    /**
     * Prints text between 32-dash rules on a worker thread; null or empty text shows message 25
     * instead, and an empty str2strings result prints nothing.
     */
    public void simplePrintTextOnPaper(String textPrint) {

        new Thread(() -> {
            if ((textPrint != null) && (textPrint.length() != 0)) {
                String s = Utilities.str2strings(textPrint, 32);
                if (s.length() > 0) {
                    ArrayList<String> listtowrite = new ArrayList<>();
                    listtowrite.add("\n\n");
                    listtowrite.add("--------------------------------");
                    listtowrite.add(s);
                    listtowrite.add("--------------------------------");

                    new PrintTextPMCmd(listtowrite);
                }
                return;
            }

            MainActivity.mainactivity.runOnUiThread(() -> {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(25));
            });
        }).start();
    }

    /**
     * Reprints the seq number saved under the "seqNum" parameter between 32-dash rules; a value
     * that str2strings turns into nothing shows message 26, a missing one message 25.
     */
    public static void printSeqNumAgain() {

        new Thread(() -> {
            String seqnum = ParamsStorage.getParameter("seqNum");
            if ((seqnum != null) && (seqnum.length() != 0)) {
                String s = Utilities.str2strings(seqnum, 32);
                if (s.length() > 0) {
                    ArrayList<String> listtowrite = new ArrayList<>();
                    listtowrite.add("\n\n");
                    listtowrite.add("--------------------------------");
                    listtowrite.add(s);
                    listtowrite.add("--------------------------------");

                    new PrintTextPMCmd(listtowrite);
                } else {
                    MainActivity.mainactivity.runOnUiThread(() -> {
                        MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(26, seqnum));
                    });
                }
                return;
            }

            MainActivity.mainactivity.runOnUiThread(() -> {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(25));
            });
        }).start();
    }

    /**
     * Refund entry by visit, order and seat number; it does nothing when the controller's settings
     * are not in use, and in restaurant mode goes on only when a record for that visit and seat
     * exists. Fast-check mode always goes on to the three-argument callRefund.
     */
    public void callRefund(final String Visit, final String Order, final String waiter, int seat) {
        if (!getInstance().getSettings().use)
            return;

        _refundVisitID = Visit;
        _refundOrderID = Order;
        _refundSeat = String.valueOf(seat);

        OrderInProcessStorage opis = getOrderInProcessStorage();
        if (opis != null) {
            if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant) {
                if (opis.getInfo(Long.parseLong(Visit), seat) != null)
                    callRefund(Visit, Order, String.valueOf(seat));
            } else if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
                callRefund(Visit, Order, String.valueOf(seat));
            }
        }
    }

    /**
     * Refunds a paid order found by slip number (byWhat 1) or by fiscal document number (any other
     * value) on a worker thread. Records already FINISHED or with their RK7 cancel queued or sent
     * are refused with message 37, and records from another RK7 shift with message 76. With
     * UseCashReturn on and a waiter logged in, the receipt is first deleted on the RK7 side unless
     * the record is already cancelled or has a return document, then the executor is loaded with
     * the record's order and callRefund takes over.
     */
    public static void refundOrder(int byWhat, final String docNo, final String PWD) {

        new Thread(() -> {
            int docnum;
            try {
                // A non-numeric number shows message 36.
                docnum = Integer.parseInt(docNo);
            } catch (Exception e) {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(36));
                return;
            }

            OrderInProcessStorage opis = getInstance().getOrderInProcessStorage();
            if (opis == null) {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(39));
                return;
            }
            if (opis.Items.size() == 0) {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(39));
                return;
            }

            OrderInProcess opInfo;
            if (byWhat == 1)
                opInfo = opis.getBySlipNum(docnum);
            else
                opInfo = opis.getByDocNum(docnum);

            if (opInfo == null) {
                if (byWhat == 1)
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(38));
                else
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(40));
                return;
            }

            if ((opInfo.state != TerminalOrderInProcess.enOrderState.FINISHED) &&
                    (opInfo.state != TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL_GO) &&
                    (opInfo.state != TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCEL_SENT)) {

                // The record's RK7 shift number must equal the current one from DataController.
                if (opInfo.RK7shiftNumber != DataController.getInstance().getRK7ShiftNumber()) {
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(76));
                    return;
                }

                LoginInfo li = LoginInfo.getInstance();
                if ((li != null) && (li.settings != null) && (li.settings.PAYMOB != null) &&
                        (li.settings.PAYMOB.UseCashReturn) && (li.waiter != null)) {

                    PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

                    // deleteReceipt is skipped for a record that has a return document or is
                    // already RK7_PAYD_CANCELD, RK7_TOSEND_PAYD_CANCEL or CARD_SLIP_CANCELD; such
                    // records go straight to the refund.
                    if ((opInfo.retDocNumber == 0) &&
                            (opInfo.state != TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD) &&
                            (opInfo.state != TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL) &&
                            (opInfo.state != TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD)) {

                        if (dataexecutor.deleteReceipt(li.waiter.id, opInfo.visit, opInfo.order, PWD,
                                getInstance()._bDeleteAfter)) {

                            if (dataexecutor.getMode() == PaymentDataController.enWorkMode.Undef) {
                                dataexecutor.setMode((li.mode.equals("Fastfood") ? PaymentDataController.enWorkMode.FastCheck : PaymentDataController.enWorkMode.Restaurant));
                            }

                            dataexecutor.Clear();
                            dataexecutor.setMode((li.mode.equals("Fastfood") ? PaymentDataController.enWorkMode.FastCheck : PaymentDataController.enWorkMode.Restaurant));
                            dataexecutor.setCalcOrder2AndBindings(opInfo.seat, opInfo.CalcOrder2, opInfo.Bindings);

                            PMOrder order = dataexecutor.getPMOrder();
                            order.setPayCash(opInfo.curTitle.equals("CASH"));

                            if ((opInfo.state != TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD) &&
                                    (opInfo.state != TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL)) {
                                // The record is moved to RK7_PAYD_CANCELD and saved before the
                                // refund, which lets a later attempt skip deleteReceipt.
                                opInfo.state = TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD;
                                getInstance().getOrderInProcessStorage().update();
                            }

                            getInstance().callRefund(String.valueOf(order.getVisit()), String.valueOf(order.getOrder()),
                                    String.valueOf(li.waiter.id), opInfo.seat);
                        } else {
                            // On failure the executor's error is shown and cleared, and the record
                            // keeps its state.
                            MainActivity.mainactivity.showInformation(PayMobDataExecutor.getInstance().getErrorMsg());
                            PayMobDataExecutor.getInstance().errorClear();
                        }
                    } else {
                        dataexecutor.Clear();
                        dataexecutor.setMode((li.mode.equals("Fastfood") ? PaymentDataController.enWorkMode.FastCheck : PaymentDataController.enWorkMode.Restaurant));
                        dataexecutor.setCalcOrder2AndBindings(opInfo.seat, opInfo.CalcOrder2, opInfo.Bindings);

                        PMOrder order = dataexecutor.getPMOrder();
                        order.setPayCash(opInfo.curTitle.equals("CASH"));

                        getInstance().callRefund(String.valueOf(order.getVisit()), String.valueOf(order.getOrder()),
                                String.valueOf(li.waiter.id), opInfo.seat);
                    }
                }
                // With UseCashReturn off or no waiter the method returns without a message.
                return;
            }

            MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(37));
        }).start();
    }

    /**
     * True when saved temporary order data with at least one item is present.
     */
    public static boolean checkExistsUnfinishedCommonShiftOrder(){
        TmpOrderStoreData ords = TmpOrderStoreData.get();
        return ((ords != null) && (ords.items != null) && (ords.items.length > 0));
    }

    /**
     * Returns the saved temporary orders as JSON and deletes them, so a second call gives ""; the
     * in-memory copy is tried before the stored one.
     */
    public static String getUnfinishedOrder(){

        TmpOrderStoreData orders = TmpOrderStoreData.get();
        if (orders == null)
            orders = TmpOrderStoreData.load();
        if ((orders != null) &&  (orders.items != null) && (orders.items.length > 0)) {
            TmpOrderStoreData.delete();
            return orders.toJSON();
        }

       return "";
    }



    /**
     * Starts the bank reconciliation, then on a worker thread replaces the saved temporary orders
     * with the given JSON (only when it has items), deletes the in-process order storage and
     * closes the terminal shift.
     */
    public static void startCommonShiftCloseThread(IShowInformation inf, String orders){

        MainActivity.mainactivity.startReconciliation();

        try {
            new Thread(()-> {
                TmpOrderStoreData.delete();

                TmpOrderStoreData tmpdata = TmpOrderStoreData.fromJSON(orders);
                if ((tmpdata != null) && (tmpdata.items.length > 0)) {
                    tmpdata.save();
                }

                try {
                    getInstance().getOrderInProcessStorage().delete();
                } catch (Exception e) {
                    inf.showInformation(e.toString());
                }

               PayMobController.startTerminalShiftCloseThread(inf);

            }).start();
        } catch (Exception e) {
            inf.showInformation(e.toString());
        }
    }

    /**
     * Asks whether to close the shift; Yes closes the terminal shift only for a user whose
     * closecommonshift is 1, and otherwise shows message 33 in a second dialog. Returns "" once
     * shown, or the exception text if building the dialog failed.
     */
    public static String showShiftCloseDialog(final Activity activity, final IShowInformation inf){
        try {
            AlertDialog.Builder m_bld = new AlertDialog.Builder(activity);
            m_bld.setTitle(PayTermMessages.getInscance().getString(34))
                    .setMessage(PayTermMessages.getInscance().getString(35));
            m_bld.setPositiveButton("Да", (dialog, which) -> {
                LoginInfo li = LoginInfo.getInstance();
                if (li != null && li.cando != null && li.cando.closecommonshift == 1) {
                    startTerminalShiftCloseThread(inf);
                } else {
                    AlertDialog.Builder m_bld2 = new AlertDialog.Builder(activity);
                    m_bld2.setTitle(PayTermMessages.getInscance().getString(34))
                            .setMessage(PayTermMessages.getInscance().getString(33));
                    m_bld2.setPositiveButton("Да", (dialog2, which2) -> {
                    });
                    m_bld2.show();
                }

                dialog.dismiss();

            });
            m_bld.setNegativeButton("Нет", (dialog, which) -> {
                dialog.dismiss();
            });
            m_bld.setCancelable(false);
            m_bld.show();

            return "";
        } catch (Exception e) {
            return e.toString();
        }
    }
    /**
     * Closes the terminal shift on a worker thread and maps a failure result to a message;
     * CLOSE_SHIFT_COMMAND_ERROR prefers the command's own errorText when it is not empty.
     */
    public static void startTerminalShiftCloseThread(final IShowInformation inf){
        try {
            new Thread(()-> {
                if (!PayMobController.getInstance().closeTermShift()) {
                    switch (PayMobController.getInstance().result) {
                        case REGIME_COMMAND_INCOMPATIBLE:
                            inf.showInformation("Команда не реализуется в данном режиме ККТ");
                            break;
                        case COMMAND_RESULT_JSON_PARSE_ERROR:
                            inf.showInformation("Ошибка распарсивания JSON-а ответа команды закрытия смены");
                            break;
                        case CLOSE_SHIFT_COMMAND_ERROR:
                            inf.showInformation(PayMobController.getInstance().errorText != null &&
                                    PayMobController.getInstance().errorText.length() > 0 ? PayMobController.getInstance().errorText :
                                    "Ошибка команды закрытия смены");
                            break;
                        case TERMINAT_RESOURCE_EXHASTED_ERROR:
                            inf.showInformation("Исчерпан ресурс хранения ФН");
                            break;
                        case REPRINTLASTCHECK_COMMAND_ERROR:
                            inf.showInformation("Ошибка повторной печати чека");
                            break;
                        default:
                            inf.showInformation("Ошибка команды закрытия смены: " + PayMobController.getInstance().result);
                            break;
                    }
                }
            }).start();

        } catch (Exception e) {
            inf.showInformation(e.toString());
        }
    }


    /**
     * Marks the record for the visit and seat RK7_PAYD and clears the executor; a missing record
     * or one already RK7_PAYD is left alone. Both arguments are parsed on the calling thread, so
     * non-numeric values throw there.
     */
    public static void finishPayment(String sVisit, String sSeat){

        final long fvisit = Long.parseLong(sVisit);
        final int seat = Integer.parseInt(sSeat);

        new Thread(() -> {

            OrderInProcess opInfo = PayMobController.getInstance().getOrderInProcessStorage().getInfo(fvisit, seat);
            if (opInfo == null) {
                return;
            }
            if (opInfo.state == TerminalOrderInProcess.enOrderState.RK7_PAYD)
                return;

            opInfo.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;

            PayMobController.getInstance().getOrderInProcessStorage().update();
            PayMobDataExecutor.getInstance().Clear();

        }).start();
    }

    /**
     * Returns the text saved by CycleCloseProblemsStorage, "" when there is none, or the exception
     * text if loading throws.
     */
    public static String getPayMobTerminalProblems() {
        String problems = "";
        try {
            CycleCloseProblemsStorage ccpstor = new CycleCloseProblemsStorage();
            CycleCloseProblems ccp = ccpstor.load();
            if ((ccp == null) || (ccp.text == null))
                problems = "";
            else
                problems = ccp.text;
        } catch (Exception e) {
            problems = e.toString();
        }


        return problems;
    }

    /**
     * Queries the cash box on a worker thread and, when its OFD transport state is non-zero,
     * builds a small JSON object for showOFDState: a title, OK false, the first unsent document
     * date, the unsent document count when above 0, and a message listing the set state bits.
     */
    public static void getOFDInfo() {

        new Thread(() -> {
            CashBoxStatusPMCmd cashboxstatus = new CashBoxStatusPMCmd();
            if (!cashboxstatus.OK())
                return;

            CashBoxStatusPMCmd.transport transport = cashboxstatus.getTransport();
            if ((transport == null) || (transport.state == 0))
                return;

            StringBuilder builder = new StringBuilder("{\"ofdstate\":{\"title\":\"<b>Состояние ОФД:</b>\",\"OK\":false,");

            if (transport.firstDocDt != null) {
                if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                        (LoginInfo.getInstance().settings.LOG.termstate)) {
                    LocalLog.append(BaseLogItem.enEventType.LLOG_TERM_OFDLASTSEND, transport.firstDocDt);
                }
                builder.append("\"lastSave\":\"<u>последний документ отправлен:</u><br>");
                builder.append(transport.firstDocDt);
                builder.append("\",");
            }

            if (transport.offlineDocsCount > 0) {
                if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                        (LoginInfo.getInstance().settings.LOG.termstate)) {
                    LocalLog.append(BaseLogItem.enEventType.LLOG_TERM_OFDUNSENTDOCNUMBER, transport.offlineDocsCount);
                }
                builder.append("\"offlineDocsCount\":\"<u>не отправленных документов:</u><br>");
                builder.append(transport.offlineDocsCount);
                builder.append("\",");
            }

            builder.append("\"message\":\"<u>возможные проблемы:</u><br>");

            // биты состояния транспорта ОФД через запятую
            boolean bSep = false;
            // Each set bit adds its text with ", " between entries: a state of 6 (bits 2 and 4)
            // gives _OFD_Bit_2, ", ", _OFD_Bit_3; bits above 0x10 add nothing.
            if ((transport.state & 1) > 0) {
                builder.append(_OFD_Bit_1);
                bSep = true;
            }
            if ((transport.state & 2) > 0) {
                if (bSep)
                    builder.append(", ");
                builder.append(_OFD_Bit_2);
                bSep = true;
            }
            if ((transport.state & 4) > 0) {
                if (bSep)
                    builder.append(", ");
                builder.append(_OFD_Bit_3);
                bSep = true;
            }
            if ((transport.state & 8) > 0) {
                if (bSep)
                    builder.append(", ");
                builder.append(_OFD_Bit_4);
                bSep = true;
            }
            if ((transport.state & 0x10) > 0) {
                if (bSep)
                    builder.append(", ");
                builder.append(_OFD_Bit_5);
            }

            // Closes the message string and both objects.
            String s = builder.append("\"").append("}}").toString();

            MainActivity.mainactivity.runOnUiThread(() -> {
                MainActivity.mainactivity.showOFDState(s);
            });
        }).start();
    }

    /**
     * Persists PaymentSettings in paymobsettings.dat through ItemStorage.
     */
    private class SettingsStorage extends ItemStorage<PaymentSettings> {

        SettingsStorage() {
            super();
            _FileName = "paymobsettings.dat";
        }

    }

    /**
     * In restaurant mode marks the record for the visit and the current RK7 seat RK7_PAYD on a
     * worker thread; other modes and unused settings do nothing.
     */
    public void orderPayedOff(String VisitID, final String OrderID){
        if (!getInstance().getSettings().use)
            return;


        final long visit = Long.parseLong(VisitID);
        Integer.parseInt(OrderID);

        if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant) {

            new Thread(() -> {
                OrderInProcessStorage opis = getOrderInProcessStorage();
                OrderInProcess opInfo = opis.getInfo(visit, getRK7OrderInfo_Seat());
                if (opInfo != null) {
                    opInfo.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
                    opis.update();
                }
            }).start();
        }
    }

    /**
     * Refuses a second open while one is starting or the pay form is open; the early returns in
     * callFFPayOrder release the flag through turnOffOpenStarted.
     */
    public void callFFPayOffForm(String data, int checkRights) {
        if ((PayMobActivity.getOpenStarted()) || (PayMobActivity.getOpened()))
            return;

        PayMobActivity.setOpenStarted();

        new Thread(() -> {
            MainActivity.mainactivity.callFFPayOrder(data, checkRights);
        }).start();

    }

    /**
     * Runs the main activity's callPayOrder on a worker thread, so the shift checks it can reach,
     * which may block for about 10 s, stay off the caller's thread.
     */
    public void callPayOffForm(String Visit,  String Order, String waiter, int seat){

        new Thread(() -> {
            MainActivity.mainactivity.callPayOrder(Visit, Order, waiter, seat);
        }).start();
    }

    /**
     * True only in fast-check mode when the loaded order's record is CARD_USED,
     * CARD_TRANSACTION_PASSED, CASH_RECEIVED or FISC_CHECK_PRINTED; restaurant mode, UseCashReturn
     * off and unused settings give false.
     */
    public boolean checkCardTransactionExists(String Visit,  String Order, String waiter, int seat) {

        LoginInfo li = LoginInfo.getInstance();
        if ((li != null) && (li.settings != null) && (li.settings.PAYMOB != null) && (!li.settings.PAYMOB.UseCashReturn))
            return false;

        if (!getInstance().getSettings().use)
            return false;

        OrderInProcessStorage opis = getOrderInProcessStorage();
        if (opis != null) {
            if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant) {
                return false;
            } else if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {

                PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();
                if (dataexecutor.getVisit() != 0) {
                    OrderInProcess opInfo = opis.getInfo(dataexecutor.getVisit(), 0);
                    if (opInfo != null) {
                        if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED)
                                || (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_PASSED) ||
                                (opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) ||
                                (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED))
                            return true;
                    }
                }
            }
        }

        return false;

    }

    /**
     * Returns 0 when nothing is pending or the record is RK7_PAYD, 2 when a fiscal document number
     * and session exist, and 1 for a payment taken but not finished (CARD_USED,
     * CARD_TRANSACTION_PASSED, CASH_RECEIVED, FISC_CHECK_PRINTED); the checks run in that order,
     * so a FISC_CHECK_PRINTED record with a document number gives 2.
     */
    public int checkIncompleteOperationExists() {
        LoginInfo li = LoginInfo.getInstance();
        if ((li != null) && (li.settings != null) && (li.settings.PAYMOB != null) && (!li.settings.PAYMOB.UseCashReturn))
            return 0;

        if (!getInstance().getSettings().use)
            return 0;

        OrderInProcessStorage opis = getOrderInProcessStorage();
        if (opis != null) {

            PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();
            if (dataexecutor.getVisit() != 0) {
                OrderInProcess opInfo = opis.getInfo(dataexecutor.getVisit(), 0);
                if (opInfo != null) {
                    if (opInfo.state == TerminalOrderInProcess.enOrderState.RK7_PAYD)
                        return 0;
                    if ((opInfo.docNumber>0) && (opInfo.sessionId.length()>0))
                        return 2;
                    if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED)
                            || (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_PASSED) ||
                            (opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) ||
                            (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED))
                        return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Same ranking as checkIncompleteOperationExists, for the given visit under seat 0 instead of
     * the executor's current visit.
     */
    public int checkIncompleteOrderOperationExists(int visitID) {
        LoginInfo li = LoginInfo.getInstance();
        if ((li != null) && (li.settings != null) && (li.settings.PAYMOB != null) && (!li.settings.PAYMOB.UseCashReturn))
            return 0;

        if (!getInstance().getSettings().use)
            return 0;

        OrderInProcessStorage opis = getOrderInProcessStorage();
        if (opis != null) {

            PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();
            if (visitID != 0) {
                OrderInProcess opInfo = opis.getInfo((long)visitID, 0);
                if (opInfo != null) {
                    if (opInfo.state == TerminalOrderInProcess.enOrderState.RK7_PAYD)
                        return 0;
                    if ((opInfo.docNumber>0) && (opInfo.sessionId.length()>0))
                        return 2;
                    if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED)
                            || (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_PASSED) ||
                            (opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) ||
                            (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED))
                        return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Used by restaurant payments; the fast-check overload below changes only the seat.
     */
    public void setRK7OrderInfo(long Visit, int Order, int Who, int Seat) {
        _RK7OrderInfo.Visit = Visit;
        _RK7OrderInfo.Order = Order;
        _RK7OrderInfo.Who = Who;
        _RK7OrderInfo.Seat = Seat;
    }
    public long getRK7OrderInfo_Visit(){
        return _RK7OrderInfo.Visit;
    }
    public int getRK7OrderInfo_Order(){
        return _RK7OrderInfo.Order;
    }
    public int getRK7OrderInfo_Waiter(){
        return _RK7OrderInfo.Who;
    }
    public int getRK7OrderInfo_Seat(){
        return _RK7OrderInfo.Seat;
    }

    private FastCheckData.CMDData _FastCheckData = null;
    /**
     * Keeps the whole fast-check command; visit, order and waiter in _RK7OrderInfo stay as they
     * were.
     */
    public void setRK7OrderInfo(final FastCheckData.CMDData FastCheckData) {
        _FastCheckData = FastCheckData;
        // a fast check is stored and looked up under seat 0
        _RK7OrderInfo.Seat = 0;
    }
    public FastCheckData.CMDData getRK7OrderInfo_FastCheckData(){
        return _FastCheckData;
    }

    /**
     * Prefers the base class's receipt number and falls back to the current RK7 visit as a string.
     */
    @Override
    public String getReceiptNumber() {
        if (super.getReceiptNumber() != null)
            return super.getReceiptNumber();

        return String.valueOf(_RK7OrderInfo.Visit);
    }

    /**
     * Creates the print, close-shift and reprint handlers that printFiscCheck, closeTermShift and
     * rePrintLastCheck use, so it must run before any of them. A worker thread then sets the
     * device ID from the cached serial file or, when that is empty, from the cash box, caching
     * what it gets, and takes the shift number from the box.
     */
    @Override
    public void init(IShowInformation activity) {
        _printFiscalCommandHandler = new PrintFiscalCommandHandler();
        _closeShiftCommandHandler = new CloseShiftCommandHandler();
        _reprintLastCheckCommandHandler = new ReprintLastCheckCommandHandler();

        new Thread(() -> {
            try {
                String serial;
                if ((serial = Utilities.LoadString("_s_e_r_.txt")) != null)
                    if (serial.length()>0)
                        Config.setDevID(serial);

                CashBoxStatusPMCmd cashboxstatus = new CashBoxStatusPMCmd();
                if (cashboxstatus.OK()) {
                    if ((serial == null) || (serial.length() == 0)) {
                        serial = CashBoxStatusPMCmd.getSerial();
                        if ((serial != null) && (serial.length() > 0)) {
                            Config.setDevID(serial);
                            Utilities.SaveString(serial, "_s_e_r_.txt");
                        }
                    }

                    // The shift number is refreshed on each successful status query, while the
                    // serial is fetched only when none was cached.
                    Config.setShift(cashboxstatus.getShiftNumbrer());
                } else {
                    if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                            (LoginInfo.getInstance().settings.LOG.termshift)) {
                        LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_READTERMSTATE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();
    }

    /**
     * Replaces the loaded settings with ones built from the server address and credentials before
     * the common init.
     */
    @Override
    public void init(MainActivity mainactivity, String serverAddress, String login, String pwd) {
        _settings = new PaymentSettings(serverAddress, login, pwd);
        init(mainactivity);
    }

    /**
     * getRes copies the outcome of a failed run; clearRes below resets it to UNDEF, OK and empty
     * text.
     */
    private void getRes(PMActions actions) {

        action = actions.action;
        result = actions.result;
        errorText = actions.errorText;
    }
    private void clearRes() {

        action = PMAction.enActionType.UNDEF;
        result = PMAction.enActionResult.OK;
        errorText = "";
    }

    /**
     * Opens the pay form through a one-action PMActions run; result and errorText are reset first
     * and set only on failure.
     */
    public boolean openPayForm(CallPayData callpaydata, int checkRights) {

        if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                (LoginInfo.getInstance().settings.LOG.navigation)) {
            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_OPENPAYFORM);
        }

        clearRes();

        PMActions actions = new PMActions();
        actions.addAction(PMAction.enActionType.OPENPAYFORM, new PMAOpenPayForm(checkRights), callpaydata);

        if (!actions.Execute()) {
            getRes(actions);

            return false;
        }

        return true;
    }

    private PrintFiscalCommandHandler _printFiscalCommandHandler = null;
    private CloseShiftCommandHandler _closeShiftCommandHandler = null;
    private ReprintLastCheckCommandHandler _reprintLastCheckCommandHandler = null;

    /**
     * printFiscCheck and printVTBFiscCheck set the return flag on the shared handler created in
     * init before each run, so a sale and a return use one handler with a different flag; a false
     * return leaves the outcome in result and errorText.
     */
    public boolean printFiscCheck(PMOrder order, boolean bReturn) {
        PMActions actions = new PMActions();
        _printFiscalCommandHandler.setReturn(bReturn);
        actions.addAction(PMAction.enActionType.PRINTFISKCHECKCOMMAND, _printFiscalCommandHandler, order);

        if (!actions.Execute()) {
            getRes(actions);

            return false;
        }

        return true;
    }


    public boolean printVTBFiscCheck(PMOrder order, boolean bReturn) {
        PMActions actions = new PMActions();
        _printFiscalCommandHandler.setReturn(bReturn);
        actions.addAction(PMAction.enActionType.PRINTFISKCHECKCOMMAND, _printFiscalCommandHandler, order);

        if (!actions.Execute()) {
            getRes(actions);

            return false;
        }

        return true;
    }

    /**
     * Uses the reprint handler from init; bReturn selects a return receipt in the same way.
     */
    public boolean rePrintLastCheck(PMOrder order, boolean bReturn) {

        PMActions actions = new PMActions();
        _reprintLastCheckCommandHandler.setReturn(bReturn);
        actions.addAction(PMAction.enActionType.REPRINTLASTCHECK, _reprintLastCheckCommandHandler, order);

        if (!actions.Execute()) {
            getRes(actions);

            return false;
        }

        return true;
    }

    /**
     * Closes the terminal shift through the handler from init, logging the call, a failure or the
     * closed shift when termshift logging is on.
     */
    public boolean closeTermShift() {

        if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                (LoginInfo.getInstance().settings.LOG.termshift)) {
            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_CALLCLOSETERMSHIFT);
        }

        PMActions actions = new PMActions();
        actions.addAction(PMAction.enActionType.CLOSESHIFT, _closeShiftCommandHandler);

        if (!actions.Execute()) {

            if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                    (LoginInfo.getInstance().settings.LOG.termshift)) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_CLOSETERMSHIFT);
            }

            getRes(actions);

            return false;
        }

        if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) &&
                (LoginInfo.getInstance().settings.LOG.termshift)) {
            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_TERMSHIFTCLOSED);
        }

        return true;
    }


    @Override
    public void CloseActivity() {
        PayMobActivity.ClosePayMobActivity();
    }

    /**
     * Visit of an order left at FISC_CHECK_PRINTED, CARD_USED or CASH_RECEIVED, found by
     * getLoginExtInfo; callFFPayOrder applies it to the next command, and fiscPrintOk and
     * unfinishedFinished clear it.
     */
    private long _unfinishedVisit = 0;

    /**
     * Reads the visit before clearing it, then marks its seat-0 record RK7_PAYD on a worker
     * thread.
     */
    public void unfinishedFinished() {
        new Thread(() -> {
            OrderInProcess opInfo = getOrderInProcessStorage().getInfo(_unfinishedVisit, 0);
            _unfinishedVisit = 0;
            if (opInfo == null) {
                return;
            }

            opInfo.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
            getOrderInProcessStorage().update();
        }).start();
    }

    /**
     * Builds the login reply with the optional log page and any unfinished order. A record printed
     * but not paid (state 2) is reported directly; one with money taken but no receipt (state 1)
     * either defers to saved ffPayData.json data when that parses, reported without an unfinished
     * order, or is rebuilt into temporary order data from its CalcOrder2 so the order can be
     * resumed.
     */
    @Override
    public String getLoginExtInfo(boolean _bLog) {

        _unfinishedVisit = 0;
        OrderInProcess opInfo = getOrderInProcessStorage().getUnfinished();
        if (opInfo == null) {
            return (new LoginExtInfo((_bLog) ? LocalLog.getLogPage() : null)).toJSON();
        }

        int state = -1;

        if (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED)
            state = 2;  // - чек напечатан но не оплачен
        else if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED) || (opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED))
            state = 1;  // - непроведнные заказы

        if (state == -1)
            return (new LoginExtInfo((_bLog) ? LocalLog.getLogPage() : null)).toJSON();

        // Only this case and the rebuilt case below set _unfinishedVisit; the other returns leave
        // it at 0.
        if (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) {
            _unfinishedVisit = opInfo.visit;
            LoginExtInfo.UnfinishedOrder uo = new LoginExtInfo.UnfinishedOrder();
            uo.visit = opInfo.visit;
            uo.order = opInfo.order;
            uo.state = state;
            uo.useCalcOrder2(opInfo.CalcOrder2);

            return (new LoginExtInfo(uo, (_bLog) ? LocalLog.getLogPage() : null)).toJSON();
        }

        // When the saved pay data parses with items, it is rewritten to the temporary order store,
        // which is left empty when there are none, and no unfinished order is reported.
        String tmpdata = Utilities.LoadString("ffPayData.json");
        if ((tmpdata != null)){
            TmpOrderStoreData tmpdataobj = TmpOrderStoreData.fromJSON(tmpdata);
            if ((tmpdataobj != null) && (tmpdataobj.items != null)) {
                TmpOrderStoreData.delete();
                if (tmpdataobj.items.length > 0) {
                    tmpdataobj.save();
                }
                return (new LoginExtInfo((_bLog) ? LocalLog.getLogPage() : null)).toJSON();
            }
        }

        if (opInfo.CalcOrder2 == null)
            return (new LoginExtInfo((_bLog) ? LocalLog.getLogPage() : null)).toJSON();

        TmpOrderStoreData tmpdataobj = new TmpOrderStoreData();
        tmpdataobj.visit = opInfo.visit;
        tmpdataobj.order = opInfo.order;
        tmpdataobj.name = "";
        tmpdataobj.comment = "";
        tmpdataobj.guests = 1;
        tmpdataobj.sumtopay = opInfo.CalcOrder2.unpaidSum;
        tmpdataobj.gueststype = 0;
        tmpdataobj.printprecheck = 0;
        tmpdataobj.precheckseat = 0;
        tmpdataobj.lock = 1;
        // Each calculated item becomes a temporary item with flag "c" when its what is 2 and "d"
        // otherwise, its nested items are copied with flag "m", and all are marked unsaved.
        tmpdataobj.items = new TmpOrderStoreData.Item[opInfo.CalcOrder2.items.length];

        int arrayidx = 0;
        for (CalcOrder2Data.Item i2data : opInfo.CalcOrder2.items) {

            Array.set(tmpdataobj.items, arrayidx, new TmpOrderStoreData.Item());

            TmpOrderStoreData.Item itmpdataobj = tmpdataobj.items[arrayidx++];
            itmpdataobj.ident = i2data.id;
            itmpdataobj.flag = "d";
            if (i2data.what == 1)
                itmpdataobj.flag = "d";
            else if (i2data.what == 2)
                itmpdataobj.flag = "c";
            itmpdataobj.name = i2data.name;
            itmpdataobj.qnt = i2data.qnt;
            itmpdataobj.price = i2data.price;
            itmpdataobj.dignum = i2data.dignum;
            itmpdataobj.seat = i2data.seat;
            itmpdataobj.saved = false;
            itmpdataobj.items = new TmpOrderStoreData.Item[i2data.items.length];

            int mi = 0;
            for (CalcOrder2Data.Item imodid : i2data.items) {

                Array.set(itmpdataobj.items, mi++, new TmpOrderStoreData.Item());

                TmpOrderStoreData.Item itmpoimodobj = itmpdataobj.items[mi - 1];

                itmpoimodobj.ident = imodid.id;
                itmpoimodobj.flag = "m";

                itmpoimodobj.name = imodid.name;
                itmpoimodobj.qnt = imodid.qnt;
                itmpoimodobj.price = imodid.price;
                itmpoimodobj.dignum = imodid.dignum;
                itmpoimodobj.seat = imodid.seat;
                itmpoimodobj.saved = false;
            }
        }
        // The old temporary data is deleted first and replaced only when there are items.
        TmpOrderStoreData.delete();
        if (tmpdataobj.items.length > 0) {
            tmpdataobj.save();
        }

        _unfinishedVisit = opInfo.visit;
        LoginExtInfo.UnfinishedOrder uo = new LoginExtInfo.UnfinishedOrder();
        uo.visit = opInfo.visit;
        uo.order = opInfo.order;
        uo.state = state;
        uo.useCalcOrder2(opInfo.CalcOrder2);

        return (new LoginExtInfo(uo, (_bLog) ? LocalLog.getLogPage() : null)).toJSON();
    }

    @Override
    public int getShift() {

        return Config.getShift();
    }

    /**
     * True when the seat-0 record for the given id is FISC_CHECK_PRINTED, CARD_USED or
     * CASH_RECEIVED; the order id is used as the visit key.
     */
    @Override
    public boolean checkOrderPayTermTransaction(String OrderID) {

        OrderInProcessStorage opis = getOrderInProcessStorage();
        long ordid = Long.parseLong(OrderID);
        OrderInProcess opInfo = opis.getInfo(ordid, 0);
        if (opInfo == null) {
            return false;
        }

        return ((opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) ||
                (opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED) ||
                (opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED));

    }


    /**
     * Builds an HTML status text: the bank core label chosen by checkSberInstalled, then
     * checkVTBInstalled, else the third label; then for an unfinished state-1 record either its
     * fiscal document number (cash) or its RRN with no document (card), returning early in those
     * two cases; otherwise the pay queue entry or a note that the queue is empty.
     */
    @Override
    public String getCurOrderState() {

        String s;

        if (Config.checkSberInstalled())
            s = "Банковское ядро: Сбербанк<br>";
        else if (Config.checkVTBInstalled())
            s = "Банковское ядро: VTB<br>";
        else
            s = "Банковское ядро: PayMob<br>";

        OrderInProcess opInfo = getOrderInProcessStorage().getUnfinished();
        if (opInfo != null) {

            int state = -1;

            if (opInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED)
                state = 2;  // - чек напечатан но не оплачен
            else if ((opInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED) || (opInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED))
                state = 1;  // - непроведнные заказы

            if (state == 1) {
                if (opInfo.currency.equals("CASH")) {
                    if (opInfo.docNumber > 0)
                        return s + "Фискальный документ: " + opInfo.docNumber;
                } else if ((opInfo.rrn != null) && (opInfo.rrn.length()>0)) {
                    if (opInfo.docNumber == 0) {
                        s += "Банковская транзакция: " + opInfo.rrn;
                        return s + "<br>Фискальный документ: нет";
                    }
                }
            }

        }

        PayQueue.ShowItemToPayInfo siti;
        siti = PayQueue.getShowItemToPayInfo();
        if (siti != null) {
            s += "В очереди на отправку на кассовый сервер<br>";
            s += "фискальный документ: " + siti.fisc;
            if ((opInfo != null) && (opInfo.rrn != null) && (opInfo.rrn.length()>0)) {
                s = s +  "<br>транзакция: " + opInfo.rrn;
            }
        } else
            s += "Очередь отправки на кассовый сервер пуста";

        return s;
    }

    /**
     * Set true while the pay form drives a payment; the bank callbacks drop events that arrive
     * while it is false.
     */
    public void setCallFromForm(boolean bMode) {
        _callFromForm = bMode;
    }

    private boolean _callFromForm = false;

    public boolean getCallFromForm() {
        return _callFromForm;
    }

    /**
     * Prints a bank slip with StrBeforeSlip and StrAfterSlip blank lines around it and a 32-dash
     * rule above; StrBeforeSlip 3 adds one entry " \n \n \n". Returns "0" after a successful print
     * command, and "" for an empty slip or a failed command, logging each outcome remotely.
     */
    protected String printSlip(String slip) {

        if ((slip == null) || (slip.length() == 0))
            return "";

        ArrayList<String> listtowrite = new ArrayList<>();

        LoginInfo li = LoginInfo.getInstance();


        String str = "";
        if ((li.settings != null) && (li.settings.PAYMOB != null) && (li.settings.PAYMOB.StrBeforeSlip != 0)) {
            for (int i=0; i< li.settings.PAYMOB.StrBeforeSlip; i++) {
                str += " \n";
            }
        }
        if (str.length() > 0)
            listtowrite.add(str);

        listtowrite.add("--------------------------------");
        listtowrite.add(slip);

        str = "";
        if ((li.settings != null) && (li.settings.PAYMOB != null) && (li.settings.PAYMOB.StrAfterSlip != 0)) {
            for (int i=0; i< li.settings.PAYMOB.StrAfterSlip; i++) {
                str += " \n";
            }
        }
        if (str.length() > 0)
            listtowrite.add(str);

        new Thread(() -> {
            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SLIP_CALL, 0, "PrintTextPMCmd"));
        }).start();


        PrintTextPMCmd printTextPMCmd = new PrintTextPMCmd(listtowrite);
        if (printTextPMCmd.OK() == false) {
            final int nres = printTextPMCmd.getResult();
            final String emsg = printTextPMCmd.getMessage();
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SLIP_ERROR, nres, emsg));
            }).start();

            return "";
        }
        new Thread(() -> {
            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SLIP_OK, 0, "PrintTextPMCmd"));
        }).start();

        return "0";
    }

    /**
     * Reprints a receipt reported as not printed, on a worker thread: an order type header or the
     * RK7 cash header, the dish titles (sent as text only in fast-check mode), the bank slip, then
     * the fiscal document again with the record's docNumber. The outcome goes back to
     * confirmCheckPrinted, which asks again.
     */
    private void printCheckAgain(final PMOrder order, final String sum){

        new Thread(() -> {
            PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();
            if (dataexecutor.getVisit() == 0)
                return;

            OrderInProcessStorage opis = getOrderInProcessStorage();
            OrderInProcess opInfo = opis.getInfo(dataexecutor.getVisit(), getRK7OrderInfo_Seat());
            if (opInfo == null)
                return;

            ArrayList<String> strings = new ArrayList<String>();
            LoginInfo li = LoginInfo.getInstance();
            boolean bheaderprinted = false;

            if (opInfo.ordertype > 0) {
                String typeheader = "";
                boolean bfindedtype = false;
                if ((li != null) && (li.settings != null) && (li.settings.MOBCASSA != null) &&
                        (li.settings.MOBCASSA.OrderTypeTitles != null) &&
                        (li.settings.MOBCASSA.OrderTypeTitles.length > 0)) {

                    for (int i = 0; i < li.settings.MOBCASSA.OrderTypeTitles.length; i++) {
                        if (li.settings.MOBCASSA.OrderTypeTitles[i].id == opInfo.ordertype) {
                            if (li.settings.MOBCASSA.OrderTypeTitles[i].rcpt) {
                                if (Utilities.checkReplaceBeforePrint(li.settings.MOBCASSA.OrderTypeTitles[i].ttl))
                                    typeheader = Utilities.replaceBeforePrint(li.settings.MOBCASSA.OrderTypeTitles[i].ttl);
                                else
                                    typeheader = li.settings.MOBCASSA.OrderTypeTitles[i].ttl;

                                bfindedtype = true;

                                LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_TYPEHEADER);
                            }

                            break;
                        }
                    }
                }
                if (bfindedtype) {
                    int ra = 0, ra2 = 0;

                    // заголовок типа заказа разбивается по <br>
                    ra2 = typeheader.indexOf("<br>");
                    // Splits the header at each "<br>" and skips the 4 characters of the tag;
                    // "Take<br>Away" gives "Take" and "Away". A last piece is added only when it
                    // starts before the final character, so "A<br>" adds just "A".
                    if (ra2 >= 0) {
                        while (ra2 >= 0) {
                            String slip = typeheader.substring(ra, ra2);
                            strings.add(slip);
                            ra = ra2 + 4;
                            ra2 = typeheader.indexOf("<br>", ra);
                        }
                        if (ra2 < 0) {
                            if (ra < typeheader.length() - 1) {
                                String slip = typeheader.substring(ra);
                                strings.add(slip);
                            }
                        }
                    } else {
                        strings.add(typeheader);
                    }
                }
                bheaderprinted = bfindedtype;
            }

            // Without a matching type header, the RK7 cash header from settings is used when
            // PAYMOB settings exist.
            if ((!bheaderprinted) && (li != null) && (li.settings != null) && (li.settings.PAYMOB != null)) {
                bheaderprinted = true;

                if ((li.settings.PAYMOB.RK7CashHeader != null) && (li.settings.PAYMOB.RK7CashHeader.length() > 0)) {
                    strings.add(li.settings.PAYMOB.RK7CashHeader);
                }
            }
            if ((opInfo.titles != null) && (opInfo.titles.size()>0)) {
                LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_DISHRECEIPTS);

                for (String str : opInfo.titles) {
                    strings.add(str);
                }
            }

            if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
                if (strings.size() > 0) {

                    LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_TEXT);
                    ArrayList<String> strings2 = new ArrayList<>();

                    for (String str : strings) {
                        int ra = str.indexOf("\"");
                        if (ra >= 0) {
                            // Each double quote gets a backslash before printing, so Table "5"
                            // becomes Table \"5\".
                            str = str.replaceAll("\"", "\\\\\"");
                        }
                        strings2.add(str);
                    }

                    new Thread(() -> {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_CALL, 0, "PrintTextPMCmd:title"));
                    }).start();

                    new PrintTextPMCmd(strings2);
                }
            }


            String slip = order.getSlip();
            if ((slip != null) && (slip.length() > 0)) {
                printSlip(slip);
            }

            // The fiscal document is requested with the record's docNumber and true as the last
            // argument; result 0 returns to the confirm dialog, 136 stops for the shift-close
            // dialog, and other results set errorText, with fixed texts for 103 and 105 when the
            // command gives no message, and return to the dialog with that text.
            FiscalDocPMCmd fiscaldoccmd = new FiscalDocPMCmd(order, opInfo.docNumber, order.getSlip(), true);
            if (fiscaldoccmd.OK()) {
                PMCmdResult res = fiscaldoccmd.getDocument();
                PMCmdResult.document doc = res.getDocument();
                if (doc.result == 0) {
                    confirmCheckPrinted(sum, "", opInfo.visit);
                    return;
                }

                if (doc.result == 136) {

                    MainActivity.mainactivity.runOnUiThread(() -> {
                        MainActivity.mainactivity.hideLoading();
                    });

                    showShiftCloseDialog();

                    return;
                }
                else if (doc.result == 105) {
                    errorText = doc.message != null ? doc.message.resultDescription : "Механическая ошибка";
                }
                else
                    errorText = doc.message != null ? doc.message.resultDescription :
                            doc.result == 103 ? "Нет бумаги при печати ФД: " + opInfo.docNumber:
                                    "Ошибка печати фискального чека ФД: " + opInfo.docNumber;

                confirmCheckPrinted(sum, errorText, opInfo.visit);
            } else {
                // A failed command shows message 9 and does not ask again.
                showErrorWarningDialog(PayTermMessages.getInscance().getString(9));
            }
        }).start();
    }

    /**
     * Asks whether the receipt printed, for the record of the executor's visit or, failing that,
     * _VisitID, both at the current RK7 seat. Only a FISC_CHECK_PRINTED record with a document
     * number is asked about. Yes finishes the pay-off; the other button reprints through
     * printCheckAgain, which comes back here after printing.
     */
    public void confirmCheckPrinted(final String sum, final String msg, long _VisitID) {

        OrderInProcessStorage opis = getOrderInProcessStorage();
        if (opis == null)
            return;

        PayMobDataExecutor dataexecutor = PayMobDataExecutor.getInstance();

        if ((dataexecutor.getVisit() == 0) && (_VisitID == 0))
            return;

        OrderInProcess opInfo = null;
        if (dataexecutor.getVisit() != 0) {
            opInfo = opis.getInfo(dataexecutor.getVisit(), getRK7OrderInfo_Seat());
        }

        if (opInfo == null) {
            opInfo = opis.getInfo(_VisitID, getRK7OrderInfo_Seat());
            if (opInfo == null) {
                return;
            }
        }

        if (opInfo.state != TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED)
            return;

        if (opInfo.docNumber == 0)
            return;

        try {

            // The builder is made on the calling worker thread and shown on the UI thread; a
            // non-empty msg is put above message 69.
            AlertDialog.Builder m_bld = new AlertDialog.Builder(MainActivity.mainactivity);

            String s = PayTermMessages.getInscance().getString(69) ;
            if ((msg != null) && (msg.length() > 0)) {
                s = msg + "\n" + s;
            }

            m_bld.setTitle(PayTermMessages.getInscance().getString(58)).setMessage(s);
            m_bld.setPositiveButton("Да", (dialog, which) -> {
                dialog.dismiss();
                finishFiscPrintOk(sum);
            });
            m_bld.setNegativeButton(PayTermMessages.getInscance().getString(70), (dialog, which) -> {
                dialog.dismiss();

                PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
                if (order == null) {
                    showErrorWarningDialog("Order was not found ");
                    return;
                }

                printCheckAgain(order, sum);
            });
            m_bld.setCancelable(false);

            MainActivity.mainactivity.runOnUiThread(() -> {
                m_bld.show();
            });
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public void callRefundLast(String visitID, String orderID, String seat) {
    }

    @Override
    public int getActivityID() {
        return 8888;
    }

}
