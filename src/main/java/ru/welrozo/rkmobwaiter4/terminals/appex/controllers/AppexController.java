/*
 * Carries out payments, text printing, shift reports and refunds through an external fiscal app
 * reached by intents with the action ru.appex.ExternalPayment, in Restaurant and FastCheck modes.
 * callPayOrder and callFFPayOrder register the order in AppexOrderInProcessStorage and open
 * AppexActivity, and payWith sends the order to the external app as Gson JSON. Each launch first
 * sets the static _action, which doIntentReturn reads when the result comes back to route it to
 * finishedPay or finishRefundOrder. finishedPay records the fiscal document on the stored order,
 * moves it to FISC_CHECK_PRINTED and triggers fiscPrintOk, which settles the payment with the web
 * layer. Much of the work runs on new threads.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.Gson;

import java.lang.reflect.Array;
import java.math.BigDecimal;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.PaymentSettings;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.interfaces.IShowInformation;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.CallPayData;
import ru.welrozo.rkmobwaiter4.models.FastCheckData;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginExtInfo;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.models.PreCheckDoc;
import ru.welrozo.rkmobwaiter4.models.RKOrder;
import ru.welrozo.rkmobwaiter4.models.TmpOrderStoreData;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.terminals.appex.AppexActivity;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.APPResult;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrder;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderItem;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.CallAppexMoney;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.CallAppexNdsType;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.CallAppexOrder;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.CallAppexPaymentType;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.CallAppexPosition;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.utilities.ItemStorage;
import ru.welrozo.rkmobwaiter4.utilities.ParamsStorage;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

/**
 * Used as one shared instance from _Instance. Per-order progress lives in
 * AppexOrderInProcessStorage and AppexDataController rather than in this object, so a payment can
 * be resumed from the stored record state.
 */
public class AppexController implements IFiscRegComproller {

    /**
     * Persists PaymentSettings under the file name appexsettings.dat. The constructor loads from
     * it once.
     */
    private class SettingsStorage extends ItemStorage<PaymentSettings> {
        SettingsStorage() {
            super();
            _FileName = "appexsettings.dat";
        }
    }

    /**
     * Visit, order, waiter and seat of the Restaurant order being paid. setRK7OrderInfo fills it
     * from callPayOrder, and the getRK7OrderInfo_* getters read it back for fiscPrintOk and for
     * the CallPayData passed to openPayForm.
     */
    class RK7OrderInfo {
        long Visit = 0;
        int Order = 0;
        int Who = 0;
        int Seat = 0;
    }

    /**
     * Static marker of which external-app operation is pending. Each launcher sets it before
     * startActivityForResult, and doIntentReturn resets it to OK. Only one value is held, so
     * starting a second operation before the first result arrives replaces it, and the first
     * result is then handled as the second kind.
     */
    private static enAction _action = enAction.OK;
    private static final String TAG = "AppexController";
    /**
     * Created when the class loads, so getInstance never returns null and the settings file is
     * read on first use of the class.
     */
    private static volatile AppexController _Instance = new AppexController();
    /**
     * Payment currency title shared statically. It is set from a stored record's curTitle when a
     * payment is resumed, and to CASH by callPrintFiscCheck for cash orders.
     */
    private static String _payCurTitle = "";

    private enum enAction {
        OK,
        PAYWITHCASH,
        PAYWITHCARD,
        PRINTTEXT,
        CLOSETERMSHIFT,
        REFUND,
        XREPORT,
        ZREPORT,
    }

    private static enAction getAction() {
        return _action;
    }


    /**
     * Visit and order of the record chosen in refundOrder, written there as strings; the seat is
     * always written as "0".
     */
    private String _refundOrderID;
    private String _refundSeat;
    private String _refundVisitID;

    /**
     * startTerminalShiftCloseThread shows and logs this text when closeTermShift reports failure.
     */
    public String getErrorText() {
        return _errorText;
    }

    private String _errorText = "";
    /**
     * Seat passed to callPayOrder. fiscPrintOk treats 0 as the whole order (payOff) and any other
     * value as a single seat to pay off (payOffSeat).
     */
    private int _seat;

    private RK7OrderInfo _RK7OrderInfo = new RK7OrderInfo();

    /**
     * Overwrites all four fields of the one RK7OrderInfo object in place; no new object is
     * created.
     */
    public void setRK7OrderInfo(long Visit, int Order, int Who, int Seat) {
        this._RK7OrderInfo.Visit = Visit;
        this._RK7OrderInfo.Order = Order;
        this._RK7OrderInfo.Who = Who;
        this._RK7OrderInfo.Seat = Seat;
    }

    public long getRK7OrderInfo_Visit() {
        return _RK7OrderInfo.Visit;
    }

    public int getRK7OrderInfo_Order() {
        return _RK7OrderInfo.Order;
    }

    public int getRK7OrderInfo_Waiter() {
        return _RK7OrderInfo.Who;
    }

    public int getRK7OrderInfo_Seat() {
        return _RK7OrderInfo.Seat;
    }


    /**
     * _activity is set by init and read from worker threads, for example in callPrintFiscCheck;
     * volatile makes a new assignment visible to those threads.
     */
    private volatile IShowInformation _activity;
    private volatile AppexActivity _paymentactivity;

    private PaymentSettings _settings;
    private SettingsStorage _SettingsStorage = new SettingsStorage();
    /**
     * FastCheck command kept by the CMDData overload of setRK7OrderInfo in callFFPayOrder. It
     * stays null until the first FastCheck payment.
     */
    private FastCheckData.CMDData _FastCheckData = null;

    /**
     * Builds the printable sequence-number block: the result of Utilities.str2strings(seqNum, 30)
     * placed between two dashed rules, with blank lines in between. When that result is empty the
     * method returns an empty string, so no rules are printed either.
     */
    private String strintToPrint4SeqNum(String seqNum) {

        StringBuilder sb = new StringBuilder();

        String sPrint = Utilities.str2strings(seqNum, 30);
        if (sPrint.length() != 0) {
            sb.append("------------------------------\n\n");
            sb.append(sPrint);
            sb.append("\n");
            sb.append("\n");
            sb.append("------------------------------");
        }

        return sb.toString();
    }

    /**
     * Normalizes the order's sequence number before framing it. "" and "0" give an empty footer. A
     * numeric string loses its leading zeros, e.g. "007" parses to 7 and prints "7". A non-numeric
     * string such as "A12" makes parseInt throw and is used unchanged.
     */
    private String utilSeqNoFromOrder(AppexOrder fromOrder) {
        String strNumber = fromOrder.getSeqNum();

        if (strNumber.length() == 0 || strNumber.equals("0"))
            return "";
        String seqNo = "";
        try {
            seqNo = String.valueOf(Integer.parseInt(strNumber));
        } catch (Exception ex) {
            seqNo = fromOrder.getSeqNum();
        }

        return strintToPrint4SeqNum(seqNo);
    }

    /**
     * Maps the RK7 NDS scheme code to CallAppexNdsType: 1→p0, 2→p10, 3→p20, 4→none, 5→p10_110,
     * 6→p20_120. Any other code, including 0, falls through to p20.
     */
    private CallAppexNdsType getTaxSceme(int emNDSScheme) {
        switch (emNDSScheme) {
            case 1:
                return CallAppexNdsType.p0;
            case 2:
                return CallAppexNdsType.p10;
            case 3:
                return CallAppexNdsType.p20;
            case 4:
                return CallAppexNdsType.none;
            case 5:
                return CallAppexNdsType.p10_110;
            case 6:
                return CallAppexNdsType.p20_120;
        }

        return CallAppexNdsType.p20;
    }

    /**
     * Converts an AppexOrder into the CallAppexOrder that payWith sends as ExternalOrder JSON. The
     * source keeps money in hundredths and quantities in thousandths: an order amount of 12345
     * becomes 123.45, an item quantity of 1500 becomes count 1.5, and an item amount of 25050
     * becomes price 250.5. bCash picks CASH or PINPAD as the payment type, and bPrintSeqNum adds
     * the sequence-number block as the footer.
     */
    private CallAppexOrder utilOrderToCallOrder(AppexOrder fromOrder, boolean bCash, boolean bPrintSeqNum) {

        LoginInfo.getInstance();

        CallAppexOrder co = new CallAppexOrder();
        // valueOf with scale 2 reads the integer as hundredths without passing through double, so
        // the total is exact.
        co.amount = BigDecimal.valueOf(fromOrder.getAmount(), 2);
        co.currencyCode = "RUB";
        // orderCode carries the visit number, and both customer contact fields get the same
        // phone-or-email string.
        co.orderCode = String.valueOf(fromOrder.getVisit());
        co.customerEmail = fromOrder.getPhoneEmail();
        co.customerPhone = fromOrder.getPhoneEmail();
        co.operationType = "income";

        co.Header = "";
        co.Footer = "";
        if (bPrintSeqNum)
            co.Footer = utilSeqNoFromOrder(fromOrder).toString();

        co.CashierNo = 1;
        // The order-level NdsType stays null; each position carries its own ndsType.
        co.NdsType = null;
        co.PaymentType = bCash ? CallAppexPaymentType.CASH : CallAppexPaymentType.PINPAD;
        // The array is sized from Items before the loop, and the loop fills it in iteration order.
        co.positions = new CallAppexPosition[fromOrder.Items.size()];

        int nIndex = 0;
        for (AppexOrderItem oi : fromOrder.Items) {

            CallAppexPosition cp = new CallAppexPosition();
            co.positions[nIndex] = cp;
            cp.name = oi.name;
            cp.description = "НДС " + oi.taxRate + "%";
            // The slot is written with the value before the increment, so the first item sits at
            // positions[0] with index 1, and index numbering starts at 1.
            cp.index = ++nIndex;
            cp.count = (double) oi.quantity / 1000d;
            cp.price = new CallAppexMoney();
            // Unlike the order total, the price is built from a double division: 25050 / 100 gives
            // 250.5.
            cp.price.amount = new BigDecimal((double) (oi.amount) / 100);
            cp.price.currencyCode = "RUB";
            cp.units = "шт.";

            // ndsType is derived from the description text just built. For example, taxRate 20
            // produces "НДС 20%", and that text is passed to fromRate.
            cp.ndsType = CallAppexNdsType.fromRate(cp.description);
        }

        return co;
    }

    static public AppexController getInstance() {
        return _Instance;
    }

    /**
     * Loads the saved settings once. When load returns null, a default PaymentSettings is used and
     * nothing is written back here.
     */
    private AppexController() {
        if ((_settings = _SettingsStorage.load()) == null)
            _settings = new PaymentSettings();
    }

    public void setPaymentActivity(AppexActivity activity) {
        _paymentactivity = activity;
    }

    @Override
    public void init(IShowInformation activity) {
        _activity = activity;
    }

    /**
     * RK7 order waiting for precheck printing. printPrecheck fills it from JSON only when it is
     * null, prints it and clears it, and getUnprintedRK7Order exposes it.
     */
    private RKOrder _unprintedRK7Order = null;

    /**
     * Final step once a fiscal receipt exists. It closes AppexActivity, checks that the order is
     * known to AppexOrderInProcessStorage, and hands on sum, the unpaid sum in cents as a string
     * (e.g. "15000"). In Restaurant mode it calls the web layer's payOff, or payOffSeat when _seat
     * is non-zero. In FastCheck mode it pays off through fastcheckPayOffOrder on a new thread,
     * then asks MainActivity for a new order or shows the error. A missing storage, order or
     * record ends the method with a message and no payment.
     */
    @Override
    public void fiscPrintOk(String sum) {

        AppexActivity.CloseaAppexActivity();

        AppexOrder oi = null;

        AppexDataController dc = AppexDataController.getInstance();
        AppexController ac = AppexController.getInstance();
        AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();
        if (sc == null) {
            MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(32));
            return;
        }
        AppexOrderInProcess info = null;

        if (dc.getMode() == PaymentDataController.enWorkMode.Restaurant) {

            // Restaurant records are looked up here by the visit in RK7OrderInfo and seat 0.
            info = sc.getInfo(ac.getRK7OrderInfo_Visit(), 0);
            if (info == null) {
                _activity.showInformation(PayTermMessages.getInscance().getString(31, getRK7OrderInfo_Visit()));
                return;
            }

            if (_seat == 0) {
                MainActivity.mainactivity.javaScriptIntarface.payOff(sum);
            } else {
                MainActivity.mainactivity.javaScriptIntarface.payOffSeat(_seat, sum);
            }

        } else if (dc.getMode() == PaymentDataController.enWorkMode.FastCheck) {

            oi = AppexDataController.getInstance().getAppexOrder();
            if (oi == null) {
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(28));
                return;
            }
            info = sc.getInfo(oi.getVisit(), 0);
            if (info == null) {
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(31, oi.getVisit()));
                return;
            }

            // Copied into final locals so the lambda can capture them. The pay-off combines the
            // logged-in waiter's code and id with the payment details stored on the record, and
            // passes the document number as a string.
            final AppexOrderInProcess fInfo = info;
            final int fAmount = oi.getAmount();
            new Thread(() -> {
                boolean b = false;
                LoginInfo linfo1 = LoginInfo.getInstance();
                b = dc.fastcheckPayOffOrder(linfo1.waiter.code, linfo1.waiter.id,
                        fInfo.waiter, 0,
                        fAmount,
                        fInfo.curTitle, fInfo.owner, fInfo.cardnum,
                        fInfo.accountident, fInfo.authcode, fInfo.authtype,
                        String.valueOf(fInfo.docNumber), "");

                if (b) {
                    MainActivity.mainactivity.callFFNewOrder();
                } else {
                    String errorText = dc.getErrorMsg();
                    MainActivity.mainactivity.callPayOffFFError(errorText);
                }
            }).start();
        }
    }

    /**
     * Sends the current AppexOrder to the external app for payment by cash (bCash true) or by
     * card. It converts the order, checks that a storage record exists for its visit at seat 0,
     * sets _action so that doIntentReturn routes the result to finishedPay, and launches the
     * intent from a short-lived thread. It returns true once the launch is scheduled. It returns
     * false when the storage, order or record is missing, or when the mode is neither Restaurant
     * nor FastCheck.
     */
    public boolean payWith(boolean bCash) {

        AppexDataController dc = AppexDataController.getInstance();
        AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();
        if (sc == null) {
            MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(32));
            return false;
        }

        if (dc.getMode() == PaymentDataController.enWorkMode.Restaurant) {

            AppexOrder oi = AppexDataController.getInstance().getAppexOrder();

            if (oi == null) {
                MainActivity.mainactivity.runOnUiThread(() -> MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(28)));
                return false;
            }

            CallAppexOrder coi = utilOrderToCallOrder(oi, bCash, false);

            Gson gson = new Gson();
            String callOrder = gson.toJson(coi);

            AppexOrderInProcess info = sc.getInfo(oi.getVisit(), 0);
            if (info == null) {
                MainActivity.mainactivity.runOnUiThread(() -> MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(31, oi.getVisit())));
                return false;
            }
            _action = bCash ? enAction.PAYWITHCASH : enAction.PAYWITHCARD;

            // Waits 200 ms off the UI thread, then starts the external activity on the UI thread
            // with request code getActivityID(). The method has already returned true by then.
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

                MainActivity.mainactivity.runOnUiThread(() -> {

                    LoginInfo linfo = LoginInfo.getInstance();
                    Intent intent = new Intent("ru.appex.ExternalPayment");
                    intent.putExtra("CashierCode", linfo.settings.APPEX.CashierCode);
                    intent.putExtra("CashierPassword", linfo.settings.APPEX.CashierPassword);
                    intent.putExtra("ExternalOrder", callOrder);
                    // Every intent sent by this class carries this same fixed ExternalApp value.
                    intent.putExtra("ExternalApp", "ru.welrozo.rkmobwaiter3");
                    MainActivity.mainactivity.startActivityForResult(intent, getActivityID());
                });
            }).start();

            return true;
        } else if (dc.getMode() == PaymentDataController.enWorkMode.FastCheck) {

            AppexOrder oi = AppexDataController.getInstance().getAppexOrder();
            if (oi == null) {
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(28));
                return false;
            }

            // Saves a usable sequence number under the seqNum parameter so printSeqNumAgain can
            // reprint it later. "" and "0" are not saved, and neither is a value for which
            // str2strings returns nothing.
            String sSeqNum = oi.getSeqNum();
            if (!(sSeqNum.length() == 0 || sSeqNum.equals("0")))
            {
                String sPrint = Utilities.str2strings(sSeqNum, 30);
                if (sPrint.length() != 0) {
                    ParamsStorage.setParameter("seqNum", sSeqNum);
                }
            }

            // FastCheck orders include the sequence-number footer; the Restaurant path above
            // passes false and sends none.
            CallAppexOrder coi = utilOrderToCallOrder(oi, bCash, true);

            Gson gson = new Gson();
            String callOrder = gson.toJson(coi);

            AppexOrderInProcess info = sc.getInfo(oi.getVisit(), 0);
            if (info == null) {
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(31, oi.getVisit()));
                return false;
            }
            // FastCheck first brings MainActivity's screen forward and then waits 1000 ms before
            // launching, longer than the 200 ms of the Restaurant path.
            MainActivity.mainactivity.showActivity();
            _action = bCash ? enAction.PAYWITHCASH : enAction.PAYWITHCARD;
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                MainActivity.mainactivity.runOnUiThread(() -> {

                    LoginInfo linfo = LoginInfo.getInstance();
                    Intent intent = new Intent("ru.appex.ExternalPayment");
                    intent.putExtra("CashierCode", linfo.settings.APPEX.CashierCode);
                    intent.putExtra("CashierPassword", linfo.settings.APPEX.CashierPassword);
                    intent.putExtra("ExternalOrder", callOrder);
                    intent.putExtra("ExternalApp", "ru.welrozo.rkmobwaiter3");
                    MainActivity.mainactivity.startActivityForResult(intent, getActivityID());
                });
            }).start();

            return true;
        }

        return false;
    }

    /**
     * Card entry point for the interface. payWith sets _action again to the same value once its
     * checks pass.
     */
    @Override
    public boolean payWithCard() {
        _action = enAction.PAYWITHCARD;
        return payWith(false);
    }

    public boolean payWithCash() {
        _action = enAction.PAYWITHCASH;
        return payWith(true);
    }

    /**
     * Prints free text through the external app on a new thread. The header and footer come from
     * messages 43 and 42; each is replaced by RK7CashHeader or RK7CashFooter when the message is
     * empty and the setting is non-empty. Both stay empty unless APPEX.Use is on. Null or empty
     * text is ignored. Text for which str2strings(…, 31) returns nothing produces a message
     * instead of a print.
     */
    @Override
    public void printTextOnPaper(String textPrint) {

        new Thread(() -> {
            if (textPrint == null || textPrint.length() == 0)
                return;

            String footer = "";
            String header = "";
            LoginInfo linfo = LoginInfo.getInstance();
            if (linfo.settings != null && linfo.settings.APPEX != null && linfo.settings.APPEX.Use) {
                footer = PayTermMessages.getInscance().getString(42);
                if (footer.length() == 0 &&
                        linfo.settings.APPEX.RK7CashFooter != null &&
                        linfo.settings.APPEX.RK7CashFooter.length() > 0)
                    footer = linfo.settings.APPEX.RK7CashFooter;

                header = PayTermMessages.getInscance().getString(43);
                if (header.length() == 0 &&
                        linfo.settings.APPEX.RK7CashHeader != null &&
                        linfo.settings.APPEX.RK7CashHeader.length() > 0)
                    header = linfo.settings.APPEX.RK7CashHeader;
            }

            String sPrint = Utilities.str2strings(textPrint, 31);

            if (sPrint.length() > 0) {
                // Layout: header, newline, dashed rule, body, dashed rule, footer. No newline is
                // inserted between the body and the second rule.
                printText(header + "\n" +
                        "------------------------------\n" +
                        sPrint + "------------------------------\n" +
                        footer);
            } else {
                MainActivity.mainactivity.runOnUiThread(() -> MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(26, textPrint)));
            }
        }).start();

    }

    /**
     * Launches the external app with sParams as ExternalPrint. _action becomes PRINTTEXT, so
     * doIntentReturn only parses the result and takes no further action. LoginInfo settings with
     * an APPEX section must exist; a null there throws here. The launch is posted to the UI
     * thread, so this can be called from worker threads.
     */
    public void printText(String sParams) {

        LoginInfo linfo = LoginInfo.getInstance();
        Intent intent = new Intent("ru.appex.ExternalPayment");
        intent.putExtra("CashierCode", linfo.settings.APPEX.CashierCode);
        intent.putExtra("CashierPassword", linfo.settings.APPEX.CashierPassword);
        intent.putExtra("ExternalPrint", sParams);
        intent.putExtra("ExternalApp", "ru.welrozo.rkmobwaiter3");
        _action = enAction.PRINTTEXT;

        MainActivity.mainactivity.runOnUiThread(() -> {
            MainActivity.mainactivity.startActivityForResult(intent, getActivityID());
        });
    }

    /**
     * Restaurant entry point from the web layer. It resets the data controller, records the visit,
     * order, waiter and seat, and looks in AppexOrderInProcessStorage for a record of that visit
     * and seat, which lets an interrupted payment resume. A record in CARD_USED or CASH_RECEIVED,
     * with an order that can be built, goes to callPrintFiscCheck. A record in FISC_CHECK_PRINTED
     * goes to fiscPrintOk. Any other state, a new record or missing storage opens the pay form.
     */
    @Override
    public void callPayOrder(String Visit, String Order, String waiter, int seat) {

        AppexDataController.getInstance().Clear();
        AppexDataController.getInstance().setMode(PaymentDataController.enWorkMode.Restaurant);

        _seat = seat;
        // Visit, Order and waiter must be numeric. parseLong and parseInt throw
        // NumberFormatException here, after the data controller has already been cleared.
        setRK7OrderInfo(Long.parseLong(Visit), Integer.parseInt(Order), Integer.parseInt(waiter), _seat);

        AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();
        if (sc != null) {
            AppexOrderInProcess info = sc.getInfo(Long.parseLong(Visit), _seat);
            if (info != null) {
                // Unpaid sum in cents from the stored calculation, or 0 when none was stored. It
                // is passed as a string to fiscPrintOk.
                final int uSumInCents = info.CalcOrder2 != null ? info.CalcOrder2.unpaidSum : 0;

                if (info.state == TerminalOrderInProcess.enOrderState.CARD_USED
                        || info.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) {

                    final String text;
                    if (info.state == TerminalOrderInProcess.enOrderState.CARD_USED)
                        text = PayTermMessages.getInscance().getString(23);
                    else
                        text = PayTermMessages.getInscance().getString(22);

                    _activity.showInformation(text);
                    // Restores the currency title of the earlier attempt so that later steps see
                    // the same payment kind.
                    setPayCurTitle(info.curTitle);

                    AppexOrder oi = AppexDataController.getInstance().getAppexOrder();

                    // попробуем заполнить oi
                    if (oi == null) {
                        // Rebuilds the AppexOrder from the stored CalcOrder2 and Bindings, with a
                        // null curTitle counted as cash. If no order can be built, the method
                        // falls through to openPayForm.
                        AppexDataController.getInstance().errorClear();
                        AppexDataController.getInstance().setCalcOrder2AndBindings(_seat, info.CalcOrder2, info.Bindings);
                        oi = AppexDataController.getInstance().getAppexOrder();
                        if (oi != null) {
                            oi.useCalcOrder2AndBindings(seat, info.CalcOrder2, info.Bindings);
                            oi.setPayCash(info.curTitle == null || info.curTitle.equals("CASH"));
                        }
                    }

                    if (oi != null) {
                        callPrintFiscCheck();
                        return;
                    }

                } else if (info.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) {

                    setPayCurTitle(info.curTitle);

                    // Posted to the UI thread. fiscPrintOk chooses between payOff and payOffSeat
                    // from the _seat set above.
                    MainActivity.mainactivity.runOnUiThread(() -> fiscPrintOk(String.valueOf(uSumInCents)));
                    return;
                }
            } else {
                // checkShiftIsAboutToBeClosed returns false, so the flow continues. A new record
                // with curTitle CASH is then added for this visit, order, seat and waiter.
                if (checkShiftIsAboutToBeClosed())
                    return;
                sc.add("CASH", Long.parseLong(Visit), Integer.parseInt(Order), seat,
                        Integer.parseInt(waiter), 0, "", null, null);
            }
        } else {
            if (checkShiftIsAboutToBeClosed())
                return;
        }

        openPayForm(new CallPayData(getRK7OrderInfo_Waiter(), getRK7OrderInfo_Visit(), getRK7OrderInfo_Order(), getRK7OrderInfo_Seat()), 0);
    }

    /**
     * FastCheck entry point. sFFData is parsed as FastCheckData JSON, and a null parse shows
     * message 6. When the data controller holds visit 0, this is a new payment: the controller
     * switches to FastCheck mode, the command's first order is stored, and the pay form opens. An
     * empty orders array shows message 7 instead. Otherwise the visit already held is resumed with
     * the same state rules as callPayOrder, always at seat 0.
     */
    @Override
    public void callFFPayOrder(String sFFData, int checkRights) {

        AppexController ac = AppexController.getInstance();

        AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();
        AppexDataController dc = AppexDataController.getInstance();

        FastCheckData.CMDData ffData = FastCheckData.fromJSON(sFFData);
        if (ffData == null) {
            _activity.showInformation(6);
            return;
        }

        if (checkShiftIsAboutToBeClosed())
            return;

        if (dc.getVisit() == 0) {

            dc.Clear();
            dc.setMode(PaymentDataController.enWorkMode.FastCheck);

            // openPayForm later reads the first order from the CallPayData built from this same
            // command.
            ac.setRK7OrderInfo(ffData);

            if (sc != null) {
                FastCheckData.CMDOrder order = null;
                if (ffData.orders.length > 0) {
                    order = ffData.orders[0];
                }
                if (order == null) {
                    _activity.showInformation(7);
                    return;
                }

                // When storage is unavailable no record is added, but the pay form is still
                // opened.
                sc.add(order.visit, order.order, 0,
                        order.waiter, 0,
                        FastCheckData.getOrderTitle(ffData), order.CalcOrder2, order.Bindings);
            }

            openPayForm(new CallPayData(ffData), checkRights);

        } else {
            AppexOrderInProcess info = sc.getInfo(dc.getVisit(), 0);

            if (info != null) {

                final int uSumInCents = info.CalcOrder2 != null ? info.CalcOrder2.unpaidSum : 0;

                if (info.state == TerminalOrderInProcess.enOrderState.CARD_USED
                        || info.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) {

                    final String text;
                    if (info.state == TerminalOrderInProcess.enOrderState.CARD_USED)
                        text = PayTermMessages.getInscance().getString(23);
                    else
                        text = PayTermMessages.getInscance().getString(22);

                    _activity.showInformation(text);
                    setPayCurTitle(info.curTitle);
                    AppexDataController dc1 = AppexDataController.getInstance();

                    AppexOrder oi = AppexDataController.getInstance().getAppexOrder();

                    // попробуем заполнить oi
                    if (oi == null) {
                        dc1.errorClear();
                        dc1.setCalcOrder2AndBindings(0, info.CalcOrder2, info.Bindings);
                        oi = dc1.getAppexOrder();
                        if (oi != null) {
                            oi.useCalcOrder2AndBindings(0, info.CalcOrder2, info.Bindings);
                            oi.setPayCash(info.curTitle == null || info.curTitle.equals("CASH"));
                        }
                    }

                    if (oi != null) {
                        callPrintFiscCheck();
                        return;
                    }

                } else if (info.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) {

                    setPayCurTitle(info.curTitle);

                    MainActivity.mainactivity.runOnUiThread(() -> fiscPrintOk(String.valueOf(uSumInCents)));
                    return;
                }


            } else {
                // With no stored record, one is created from the data controller's current visit,
                // order, waiter, calculation and bindings, titled from the command.
                sc.add(dc.getVisit(), dc.getOrder(), 0,
                        dc.getWaiter(), 0,
                        FastCheckData.getOrderTitle(ffData), dc.getCalcOrder2(), dc.getBindings());
            }

            openPayForm(new CallPayData(dc.getWaiter(), dc.getVisit(), dc.getOrder(), 0), checkRights);
        }

    }

    public static String getPayCurTitle() {
        return _payCurTitle;
    }

    /**
     * The currency title is static, so one value is shared by every caller. It is set when a
     * payment is resumed and by callPrintFiscCheck.
     */
    public static void setPayCurTitle(String sTitle) {
        _payCurTitle = sTitle;
    }

    /**
     * Asks the external app to close the pinpad batch (report type CLOSEPINPADBATCH), after
     * logging when termshift logging is on. It returns true as soon as the launch is scheduled.
     * The result arrives later in doIntentReturn, where CLOSETERMSHIFT results are only parsed.
     */
    public boolean closeTermShift(Activity activity) {

        if (LoginInfo.getInstance().settings != null &&
                LoginInfo.getInstance().settings.LOG != null &&
                LoginInfo.getInstance().settings.LOG.termshift)
            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_CALLCLOSETERMSHIFT);

        _action = enAction.CLOSETERMSHIFT;
        _callReport("CLOSEPINPADBATCH");
        return true;
    }

    /**
     * Z report through the same report intent. _action ZREPORT falls to the default branch of
     * doIntentReturn, which only resets it.
     */
    @Override
    public void startReconciliation() {
        _action = enAction.ZREPORT;
        _callReport("ZREPORT");
    }

    @Override
    public void CloseActivity() {
        AppexActivity.CloseaAppexActivity();
    }

    public void setRK7OrderInfo(FastCheckData.CMDData fastCheckData) {
        _FastCheckData = fastCheckData;
    }

    public FastCheckData.CMDData getRK7OrderInfo_FastCheckData() {
        return _FastCheckData;
    }

    public PaymentSettings getSettings() {
        return _settings;
    }

    /**
     * Runs closeTermShift on a new thread. When termshift logging is on, it logs
     * LLOG_ERR_CLOSETERMSHIFT with the error text or LLOG_NAV_TERMSHIFTCLOSED. Because
     * closeTermShift returns true, the success log is written once the launch is scheduled, before
     * the external app answers. An exception while creating or starting the thread is shown
     * through inf.
     */
    public static void startTerminalShiftCloseThread(IShowInformation inf) {
        try {
            Thread t = new Thread(() -> {
                if (!getInstance().closeTermShift(inf.getActivity())) {
                    if (LoginInfo.getInstance().settings != null &&
                            LoginInfo.getInstance().settings.LOG != null &&
                            LoginInfo.getInstance().settings.LOG.termshift)
                        LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_CLOSETERMSHIFT, getInstance().getErrorText());
                    inf.showInformation(getInstance().getErrorText());
                } else {
                    if (LoginInfo.getInstance().settings != null &&
                            LoginInfo.getInstance().settings.LOG != null &&
                            LoginInfo.getInstance().settings.LOG.termshift)
                        LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_TERMSHIFTCLOSED);
                }
            });
            t.start();
        } catch (Exception ex) {
            inf.showInformation(ex.toString());

        }
    }

    /**
     * Asks for confirmation with messages 34 and 35 before closing the terminal shift. On yes, a
     * user whose rights have closecommonshift equal to 1 starts the close thread; anyone else gets
     * a second dialog with message 33, whose button only closes it. Returns "" when the dialog was
     * shown, or the exception text if building or showing it failed. AlertDialog needs the
     * activity's UI thread.
     */
    public static String showShiftCloseDialog(Activity activity, IShowInformation inf) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(PayTermMessages.getInscance().getString(34))
                    .setMessage(PayTermMessages.getInscance().getString(35));

            builder.setPositiveButton(
                    "Да",
                    (dialog, id) -> {
                        LoginInfo linfo = LoginInfo.getInstance();
                        if (linfo != null && linfo.cando != null && linfo.cando.closecommonshift == 1) {
                            AppexController.startTerminalShiftCloseThread(inf);
                        } else {
                            final AlertDialog.Builder builder12 = new AlertDialog.Builder(activity).setTitle(PayTermMessages.getInscance().getString(34)).setMessage(PayTermMessages.getInscance().getString(33));
                            builder12.setPositiveButton(
                                    "Да",
                                    (dialog1, id1) -> {
                                    });
                            builder12.show();
                        }
                        dialog.dismiss();
                    });

            builder.setNegativeButton(
                    "Нет",
                    (dialog, id) -> dialog.dismiss());

            builder.show();
            return "";
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    /**
     * Common-shift close. It first triggers MainActivity's reconciliation on the calling thread.
     * Then, on a new thread, it replaces the temporary order with orderJSON (saved only when it
     * has items), deletes the in-process payment storage and starts the terminal shift close. A
     * failure while deleting storage is shown but does not stop the shift close.
     */
    public static void startCommonShiftCloseThread(IShowInformation inf, final String orderJSON) {

        MainActivity.mainactivity.startReconciliation();

        try {
            // store next order!
            Thread t = new Thread(() -> {
                TmpOrderStoreData.delete();
                TmpOrderStoreData data = TmpOrderStoreData.fromJSON(orderJSON);
                if (data != null && data.items.length > 0)
                    data.save();
                try {
                    AppexOrderInProcessStorage.getInstance().delete();
                } catch (Exception e) {
                    inf.showInformation(e.toString());
                }
                startTerminalShiftCloseThread(inf);
            });
            t.start();
        } catch (Exception ex) {
            inf.showInformation(ex.toString());
        }
    }


    /**
     * True when a temporary order with at least one item is held. Only TmpOrderStoreData.get() is
     * checked, not load().
     */
    public static boolean checkExistsUnfinishedCommonShiftOrder() {
        TmpOrderStoreData data = TmpOrderStoreData.get();
        return data != null && data.items != null && data.items.length > 0;
    }

    /**
     * Returns the pending temporary order as JSON, trying get() first and then load(). Returns ""
     * when there is none or it has no items. TmpOrderStoreData.delete() is called before the JSON
     * of the data already read is returned.
     */
    public static String getUnfinishedOrder() {
        TmpOrderStoreData data = TmpOrderStoreData.get();
        if (data == null)
            data = TmpOrderStoreData.load();
        if (data == null || data.items == null || data.items.length == 0)
            return "";
        TmpOrderStoreData.delete();

        return data.toJSON();
    }

    /**
     * Hands the Restaurant payment to MainActivity.callPayOrder on a new thread, so the caller
     * does not wait.
     */
    public void callPayOffForm(String visit, String order, String waiter, int seat) {

        new Thread(() -> MainActivity.mainactivity.callPayOrder(visit, order, waiter, seat)).start();

    }

    /**
     * Marks the Restaurant record at seat 0 as RK7_PAYD and persists it with update(), on a new
     * thread. Nothing happens when the terminal is disabled in settings or the mode is not
     * Restaurant. OrderID's parsed value is discarded, but a non-numeric OrderID, like a
     * non-numeric VisitID, still throws NumberFormatException here.
     */
    public void orderPayedOff(final String VisitID, final String OrderID) {

        if (!getSettings().use)
            return;

        final long parseLong = Long.parseLong(VisitID);
        Integer.parseInt(OrderID);

        if (AppexDataController.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant) {

            new Thread(() -> {

                AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();
                AppexOrderInProcess info = sc.getInfo(parseLong, 0);
                if (info != null) {
                    info.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
                    sc.update();
                }
            }).start();
        }
    }

    /**
     * Sends ExternalReport with reptype (XREPORT, ZREPORT or CLOSEPINPADBATCH in this class) and
     * starts it on the UI thread. It does not set _action, so each caller sets it first.
     */
    private void _callReport(String reptype) {

        LoginInfo linfo = LoginInfo.getInstance();
        Intent intent = new Intent("ru.appex.ExternalPayment");
        intent.putExtra("CashierCode", linfo.settings.APPEX.CashierCode);
        intent.putExtra("CashierPassword", linfo.settings.APPEX.CashierPassword);
        intent.putExtra("ExternalReport", reptype);
        intent.putExtra("ExternalApp", "ru.welrozo.rkmobwaiter3");

        MainActivity.mainactivity.runOnUiThread(() -> {
            MainActivity.mainactivity.startActivityForResult(intent, getActivityID());
        });
    }

    /**
     * Sets XREPORT, sleeps 200 ms on the calling thread, then launches. An XREPORT result goes to
     * the default branch of doIntentReturn. Always returns true.
     */
    public boolean printXReport(final Activity activity) {
        _action = enAction.XREPORT;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }

        _callReport("XREPORT");
        return true;
    }

    /**
     * Starts a refund of the earlier operation identified by rinfo.operationCode, the code
     * finishedPay saved from the payment result, with the refund amount locked in the external
     * app. _action REFUND routes the result to finishRefundOrder. The 200 ms sleep and the launch
     * happen on the calling thread, which in refundOrder is a worker thread.
     */
    private void callAppexRefund(LoginInfo linfo, AppexOrderInProcess rinfo) {
        _action = enAction.REFUND;

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent("ru.appex.ExternalPayment");
        intent.putExtra("CashierCode", linfo.settings.APPEX.CashierCode);
        intent.putExtra("CashierPassword", linfo.settings.APPEX.CashierPassword);
        intent.putExtra("ExternalOperation", rinfo.operationCode);
        intent.putExtra("CanEditRefundAmount", false);
        intent.putExtra("ExternalApp", "ru.welrozo.rkmobwaiter3");

        MainActivity.mainactivity.startActivityForResult(intent, getActivityID());
    }

    /**
     * Finds the record to refund and starts the external refund, on a new thread. refDocType 3
     * uses the document number of the last stored order. Any other type parses docNo: "123" gives
     * 123, while "12a" shows message 36. Missing storage, an empty store, an unknown number
     * (message 40) or a FINISHED record stop the process. The refund runs only when UseCashReturn
     * is on and a waiter is logged in; otherwise the method ends without a message after storing
     * the refund ids.
     */
    public static void refundOrder(int refDocType, String docNo, String delPWD) {

        new Thread(() -> {

            AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();
            if (sc == null) {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(39));
                return;
            }
            if (sc.Items.size() == 0) {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(39));
                return;
            }

            int nDocNum = 0;
            if (refDocType == 3) {
                AppexOrderInProcess lastInfo = sc.getLastOrder();
                if (lastInfo == null) {
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(68));
                    return;
                }
                nDocNum = (int) (lastInfo.docNumber);
            } else {
                try {
                    nDocNum = Integer.parseInt(docNo);
                } catch (Exception ex) {
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(36));
                    return;
                }
            }

            AppexOrderInProcess info = sc.getByDocNum(nDocNum);
            if (info == null) {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(40));
                return;
            }
            if (info.state == TerminalOrderInProcess.enOrderState.FINISHED) {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(37));
                return;
            }
            getInstance()._refundVisitID = String.valueOf(info.visit);
            getInstance()._refundOrderID = String.valueOf(info.order);
            getInstance()._refundSeat = "0";

            LoginInfo linfo = LoginInfo.getInstance();
            if (linfo != null && linfo.settings != null && linfo.settings.APPEX != null &&
                    linfo.settings.APPEX.UseCashReturn && linfo.waiter != null) {

                AppexDataController dc = AppexDataController.getInstance();

                // When the order is already cancelled in RK7 or a return document already exists,
                // the receipt is not deleted again; the order is only rebuilt and the refund
                // started.
                if (info.retDocNumber != 0 ||
                        info.state == TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD ||
                        info.state == TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL ||
                        info.state == TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD) {

                    dc.Clear();
                    // Login mode "Fastfood" selects FastCheck; any other mode selects Restaurant.
                    dc.setMode(linfo.mode.equals("Fastfood") ?
                            PaymentDataController.enWorkMode.FastCheck :
                            PaymentDataController.enWorkMode.Restaurant);
                    dc.setCalcOrder2AndBindings(info.seat, info.CalcOrder2, info.Bindings);
                    // curTitle is compared directly, so the record needs a non-null title here.
                    // "CASH" marks the rebuilt order as a cash payment.
                    dc.getAppexOrder().setPayCash(info.curTitle.equals("CASH"));
                    getInstance().callAppexRefund(linfo, info);

                } else if (dc.deleteReceipt(linfo.waiter.id, info.visit, info.order, delPWD)) {

                    if (dc.getMode() == PaymentDataController.enWorkMode.Undef) {
                        dc.setMode(linfo.mode.equals("Fastfood") ?
                                PaymentDataController.enWorkMode.FastCheck :
                                PaymentDataController.enWorkMode.Restaurant);
                    }

                    dc.Clear();
                    dc.setMode(linfo.mode.equals("Fastfood") ? PaymentDataController.enWorkMode.FastCheck :
                            PaymentDataController.enWorkMode.Restaurant);
                    dc.setCalcOrder2AndBindings(info.seat, info.CalcOrder2, info.Bindings);
                    dc.getAppexOrder().setPayCash(info.curTitle.equals("CASH"));

                    // The record is marked RK7_PAYD_CANCELD and persisted before the refund
                    // starts. If the refund is interrupted, a later refundOrder for the same
                    // document takes the first branch and skips deleteReceipt.
                    if (!(info.state == TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD ||
                            info.state == TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL)) {
                        info.state = TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD;
                        AppexOrderInProcessStorage.getInstance().update();
                    }

                    getInstance().callAppexRefund(linfo, info);

                } else {
                    // deleteReceipt failed, so its error message is shown, the error is cleared,
                    // and no refund is started.
                    MainActivity.mainactivity.showInformation(dc.getErrorMsg());
                    dc.errorClear();

                }
            }
        }).start();
    }

    /**
     * Reprints the last sequence number saved under seqNum by payWith or callPrintFiscCheck,
     * framed by strintToPrint4SeqNum. Shows message 25 when none is saved. printText posts its
     * launch to the UI thread, so calling it from this worker thread is allowed.
     */
    public void printSeqNumAgain() {

        new Thread(() -> {

            String seqNum = ParamsStorage.getParameter("seqNum");
            if (seqNum == null || seqNum.length() == 0) {
                MainActivity.mainactivity.runOnUiThread(() -> MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(25)));
                return;
            }

            printText(strintToPrint4SeqNum(seqNum));
        }).start();
    }

    /**
     * Returns 1 when the data controller's current visit has a seat-0 record in CARD_USED,
     * CARD_TRANSACTION_PASSED, CASH_RECEIVED or FISC_CHECK_PRINTED. It returns 0 in every other
     * case: cash return explicitly off, terminal disabled, no storage, visit 0, no record,
     * RK7_PAYD or any remaining state.
     */
    public int checkIncompleteOperationExists() {
        LoginInfo linfo = LoginInfo.getInstance();
        // A null LoginInfo, settings or APPEX section does not return early here; only an explicit
        // UseCashReturn of false does.
        if (linfo != null && linfo.settings != null && linfo.settings.APPEX != null && !linfo.settings.APPEX.UseCashReturn)
            return 0;

        if (!getSettings().use)
            return 0;

        AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();
        if (sc == null)
            return 0;
        AppexOrderInProcess info;
        AppexDataController dc = AppexDataController.getInstance();

        if (dc.getVisit() == 0)
            return 0;

        info = sc.getInfo(dc.getVisit(), 0);
        if (info == null)
            return 0;

        if (info.state == TerminalOrderInProcess.enOrderState.RK7_PAYD)
            return 0;
        else if (info.state == TerminalOrderInProcess.enOrderState.CARD_USED ||
                info.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_PASSED ||
                info.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED ||
                info.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED)
            return 1;

        return 0;
    }

    /**
     * Same rules as checkIncompleteOperationExists, applied to the given Visit instead of the data
     * controller's visit. The int is widened to long for the storage lookup.
     */
    public int checkIncompleteOrderOperationExists(int Visit) {
        LoginInfo linfo = LoginInfo.getInstance();
        if (linfo != null && linfo.settings != null && linfo.settings.APPEX != null && !linfo.settings.APPEX.UseCashReturn)
            return 0;

        if (!getSettings().use)
            return 0;

        AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();
        if (sc == null)
            return 0;
        AppexOrderInProcess info;
        AppexDataController dc = AppexDataController.getInstance();

        if (Visit == 0)
            return 0;

        info = sc.getInfo(Visit, 0);
        if (info == null)
            return 0;

        if (info.state == TerminalOrderInProcess.enOrderState.RK7_PAYD)
            return 0;
        else if (info.state == TerminalOrderInProcess.enOrderState.CARD_USED ||
                info.state == TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_PASSED ||
                info.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED ||
                info.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED)
            return 1;

        return 0;

    }

    /**
     * Returns false, so the guards in callPayOrder and callFFPayOrder always let the flow
     * continue.
     */
    public boolean checkShiftIsAboutToBeClosed() {
        return false;
    }

    /**
     * Pending precheck order. Returns null when cash return or the terminal is disabled, even if
     * an order is pending.
     */
    public RKOrder getUnprintedRK7Order() {
        LoginInfo linfo = LoginInfo.getInstance();
        if (linfo != null && linfo.settings != null && linfo.settings.APPEX != null && !linfo.settings.APPEX.UseCashReturn)
            return null;

        if (!getSettings().use)
            return null;

        return _unprintedRK7Order;
    }


    /**
     * Prints an RK7 precheck when APPEX.Use is on. A pending order is printed in preference to
     * sJSON. Otherwise sJSON is parsed: empty input is ignored, and unparsable input shows an
     * error. The text is a PreCheckDoc 32 characters wide sent through printText. The pending
     * order is cleared right after the launch is posted, not after the print result arrives.
     */
    public void printPrecheck(String sJSON) {

        LoginInfo linfo = LoginInfo.getInstance();
        if (linfo != null && linfo.settings != null && linfo.settings.APPEX != null && linfo.settings.APPEX.Use) {

            if (_unprintedRK7Order == null) {
                if (sJSON == null || sJSON.length() == 0)
                    return;

                RKOrder orderFromJSON = RKOrder.fromJSON(sJSON);
                if (orderFromJSON == null) {
                    MainActivity.mainactivity.showInformation("Не корректиный JSON заказа RK7");
                    return;
                }

                _unprintedRK7Order = orderFromJSON;
            }

            // формируем текст пречека для печати
            PreCheckDoc doc = new PreCheckDoc(_unprintedRK7Order, 32);
            printText(doc.toString());
            _unprintedRK7Order = null;
        }
    }

    /**
     * Marks the record for the visit and seat as RK7_PAYD and clears the data controller, on a new
     * thread. Both strings are parsed first, on the calling thread, and throw on non-numeric
     * input. If the record is already RK7_PAYD or does not exist, the controller is left
     * untouched.
     */
    public static void finishPayment(String sVisit, String sSeat) {

        long parseLong = Long.parseLong(sVisit);
        int parseInt = Integer.parseInt(sSeat);

        new Thread(() -> {

            AppexOrderInProcess rInfo = AppexOrderInProcessStorage.getInstance().getInfo(parseLong, parseInt);

            if (rInfo != null && rInfo.state != TerminalOrderInProcess.enOrderState.RK7_PAYD) {
                rInfo.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
                AppexOrderInProcessStorage.getInstance().update();
                AppexDataController dc = AppexDataController.getInstance();
                dc.Clear();
            }
        }).start();

    }

    /**
     * Opens AppexActivity on the UI thread with who, visit, order, seat and checkRights extras and
     * request code 5556, which differs from the 5555 used for the external app. Restaurant takes
     * the values from paydata. FastCheck takes them from the command's first order, or from the
     * data controller when paydata has no command, with seat always 0. In any other mode, or with
     * an empty order list, nothing is opened.
     */
    private void openPayForm(CallPayData paydata, int checkRights) {

        if (LoginInfo.getInstance().settings != null &&
                LoginInfo.getInstance().settings.LOG != null &&
                LoginInfo.getInstance().settings.LOG.navigation)
            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_OPENPAYFORM);

        MainActivity.mainactivity.runOnUiThread(() -> {

        Intent intent = new Intent(MainActivity.mainactivity, AppexActivity.class);
        if (AppexDataController.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant) {

            intent.putExtra("who", paydata.who);
            intent.putExtra("visit", paydata.visit);
            intent.putExtra("order", paydata.order);
            intent.putExtra("seat", paydata.seat);
            intent.putExtra("checkRights", checkRights);

        } else if (AppexDataController.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {

            if (paydata != null && paydata.ffdata != null) {
                FastCheckData.CMDOrder order = null;
                if (paydata.ffdata.orders.length > 0)
                    order = paydata.ffdata.orders[0];
                if (order == null)
                    return;

                intent.putExtra("who", order.waiter);
                intent.putExtra("visit", order.visit);
                intent.putExtra("order", order.order);
                intent.putExtra("seat", 0);
                intent.putExtra("checkRights", checkRights);
            } else {
                intent.putExtra("who", AppexDataController.getInstance().getWaiter());
                intent.putExtra("visit", AppexDataController.getInstance().getVisit());
                intent.putExtra("order", AppexDataController.getInstance().getOrder());
                intent.putExtra("seat", 0);
                intent.putExtra("checkRights", checkRights);
            }
        } else
            return;

        MainActivity.mainactivity.startActivityForResult(intent, 5556);
        });
    }

    /**
     * Resumes a paid order on a worker thread without sending any intent. The stored record for
     * the order's visit and seat is created if missing, set to FISC_CHECK_PRINTED and persisted.
     * Along the way it shows the transaction id when debug toasts are on, sets the currency title
     * to CASH for cash orders, and saves the sequence number for reprinting. Without an AppexOrder
     * it does nothing.
     */
    private void callPrintFiscCheck() {

        new Thread(() -> {
            AppexController ac = AppexController.getInstance();
            AppexDataController dc = AppexDataController.getInstance();
            AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();

            AppexOrder oi1 = dc.getAppexOrder();

            if (oi1 != null) {

                if (ac.getSettings().showDebugToasts && oi1.transactionID != null)
                    _activity.showInformation("Transaction: " + oi1.transactionID);

                if (oi1.getPayCash()) {
                    setPayCurTitle("CASH");
                }

                String sSeqNum = oi1.getSeqNum();
                if (!(sSeqNum.length() == 0 || sSeqNum.equals("0"))) {
                    String sPrint = Utilities.str2strings(sSeqNum, 30);
                    if (sPrint.length() != 0) {
                        ParamsStorage.setParameter("seqNum", sSeqNum);
                    }
                }

                // A new record gets its sequence number from parseInt, so getSeqNum must be
                // numeric on this path. A failed add shows an error and leaves the state
                // unchanged.
                if (sc.getInfo(oi1.getVisit(), oi1.getSeat()) == null &&
                        !sc.add(oi1.getVisit(), oi1.getOrder(), oi1.getSeat(),
                                oi1.getWaiter(), Integer.parseInt(oi1.getSeqNum()), "",
                                dc.getCalcOrder2(), dc.getBindings())) {
                    _activity.showInformation("Error: order information was not saved ");
                    return;
                }

            } else
                return;

            final AppexOrderInProcess info = sc.getInfo(oi1.getVisit(), oi1.getSeat());

            if (info != null) {
                info.state = TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED;
                sc.update();
            }


        }).start();
    }

    /**
     * Validates the external app's payment result and records it. The result must have status
     * "success" and a fiscal document number that is non-empty, not "0" and parses as a long
     * ("000123" gives 123), plus a non-zero working shift number. Each failed check shows its own
     * error and stops. The record for the current order's visit and seat then gets the document
     * number, shift number and operation code, moves to FISC_CHECK_PRINTED and is persisted.
     * fiscPrintOk then runs on the UI thread with the unpaid sum in cents.
     */
    private void finishedPay(APPResult res, boolean bCash) {

        if (res == null) {
            _activity.showInformation("Error: appex commant null result");
            return;
        }

        if (!res.status.equals("success")) {
            _activity.showInformation("Error: appex commant status = " + res.status);
            return;
        }

        if (res.fiscalReceipt == null) {
            _activity.showInformation("Error: appex commant fiscalReceipt = null");
            return;
        }

        if (res.fiscalReceipt.fiscalData == null) {
            _activity.showInformation("Error: appex commant fiscalReceipt.fiscalData = null");
            return;
        }

        if (res.fiscalReceipt.fiscalData.fiscalDocument == null) {
            _activity.showInformation("Error: appex commant fiscalReceipt.fiscalData.fiscalDocument = null");
            return;
        }
        if (res.fiscalReceipt.fiscalData.fiscalDocument.length() == 0) {
            _activity.showInformation("Error: appex commant fiscalReceipt.fiscalData.fiscalDocument is empty");
            return;
        }
        if (res.fiscalReceipt.fiscalData.fiscalDocument.equals("0")) {
            _activity.showInformation("Error: appex commant fiscalReceipt.fiscalData.fiscalDocument = 0");
            return;
        }

        if (res.fiscalReceipt.fiscalData.workingShiftNumber == 0) {
            _activity.showInformation("Error: appex commant fiscalReceipt.fiscalData.workingShiftNumber = 0");
            return;
        }

        long docNum = 0;
        try {
            docNum = Long.parseLong(res.fiscalReceipt.fiscalData.fiscalDocument);
        } catch (Exception ex) {
            _activity.showInformation("Error: appex fiscalDocument parsing " + res.fiscalReceipt.fiscalData.fiscalDocument);
            return;
        }

        final String curCode = res.code;

        AppexDataController dc = AppexDataController.getInstance();
        AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();

        AppexOrder oi = dc.getAppexOrder();

        AppexOrderInProcess info = sc.getInfo(oi.getVisit(), oi.getSeat());
        if (info == null) {
            _activity.showInformation("Error: order information was not found");
            return;
        }

        info.docNumber = docNum;
        info.shiftNumber = res.fiscalReceipt.fiscalData.workingShiftNumber;
        // res.code is kept as operationCode; callAppexRefund later sends it back as
        // ExternalOperation to refund this payment.
        info.operationCode = curCode;
        info.state = TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED;

        // Persisted before fiscPrintOk is posted. If the process stops between the two steps, the
        // FISC_CHECK_PRINTED record is what callPayOrder, callFFPayOrder and getLoginExtInfo
        // resume from.
        sc.update();

        final int uSumInCents = info != null && info.CalcOrder2 != null ? info.CalcOrder2.unpaidSum : 0;

        MainActivity.mainactivity.runOnUiThread(() -> MainActivity.mainactivity.fiscPrintOk(String.valueOf(uSumInCents)));
        // The remote log event is sent on its own thread so the caller does not wait for it.
        new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_OK, 0, "FISCPRINT_OK"))).start();

    }

    /**
     * Asks the web layer for a new FastCheck order on the UI thread.
     */
    private void callFFNewOrder() {
        MainActivity.mainactivity.runOnUiThread(() -> MainActivity.mainactivity.javaScriptIntarface.newFFOrder());
    }

    /**
     * Completes a refund after a "success" result. The current order's record becomes
     * FISC_CHECK_CANCELD with the return document number, is persisted and is then removed from
     * storage. After that the order is voided, a new FastCheck order is requested, the data
     * controller is cleared, and MainActivity's screen is brought forward. A missing record skips
     * only the storage steps.
     */
    public void finishRefundOrder(APPResult res) {

        if (res == null) {
            _activity.showInformation("Error: appex commant null result");
            return;
        }

        if (!res.status.equals("success")) {
            _activity.showInformation("Error: appex commant status = " + res.status);
            return;
        }

        AppexDataController dc = AppexDataController.getInstance();
        AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();
        AppexOrder oi = dc.getAppexOrder();
        AppexOrderInProcess info = sc.getInfo(oi.getVisit(), oi.getSeat());

        if (info != null) {
            info.state = TerminalOrderInProcess.enOrderState.FISC_CHECK_CANCELD;
            info.retDocNumber = Long.parseLong(res.fiscalReceipt.fiscalData.fiscalDocument);
            // update() runs before removeOrder, so the cancelled state and return number are
            // persisted before the record is removed.
            sc.update();
            sc.removeOrder(info.visit, info.order, false);
        }

        dc.voidOrder(true, false);
        callFFNewOrder();
        dc.Clear();

        MainActivity.mainactivity.showActivity();
    }

    /**
     * Dispatches the external app's result by the _action stored at launch. Each handled branch
     * resets _action to OK before reading the Operation extra, so a repeated delivery falls to the
     * default branch. The Operation JSON is parsed as APPResult with Gson. Card and cash payments
     * go to finishedPay and refunds to finishRefundOrder. Print and shift-close results are only
     * parsed, and report results only reset _action. A missing extra or a null parse ends the call
     * without a message.
     */
    public void doIntentReturn(Intent data, boolean bOK) {

        final enAction action = getAction();

        switch (action) {

            case PAYWITHCARD: {
                String s = "";
                _action = enAction.OK;

                if ((s = data.getStringExtra("Operation")) != null) {
                    Gson gson = new Gson();

                    try {
                        APPResult r = gson.fromJson(s, APPResult.class);
                        if (r == null)
                            return;

                        finishedPay(r, false);
                    } catch (Exception e) {
                        // Only the card branch shows an exception's text; the other branches catch
                        // exceptions without a message.
                        _activity.showInformation(e.toString());
                    }
                }
            }
            break;

            case PAYWITHCASH: {
                String s = "";
                _action = enAction.OK;

                if ((s = data.getStringExtra("Operation")) != null) {
                    Gson gson = new Gson();

                    try {
                        APPResult r = gson.fromJson(s, APPResult.class);
                        if (r == null)
                            return;

                        finishedPay(r, true);
                    } catch (Exception e) {
                    }
                }
            }
            break;

            case PRINTTEXT: {
                String s = "";
                _action = enAction.OK;

                if ((s = data.getStringExtra("Operation")) != null) {
                    Gson gson = new Gson();

                    try {
                        APPResult r = gson.fromJson(s, APPResult.class);
                        if (r == null)
                            return;

                    } catch (Exception e) {
                    }
                }
            }
            break;

            case CLOSETERMSHIFT: {
                String s = "";
                _action = enAction.OK;

                if ((s = data.getStringExtra("Operation")) != null) {
                    Gson gson = new Gson();

                    try {
                        APPResult r = gson.fromJson(s, APPResult.class);
                        if (r == null)
                            return;

                    } catch (Exception e) {
                    }
                }
            }
            break;

            case REFUND: {
                String s = "";
                _action = enAction.OK;

                if ((s = data.getStringExtra("Operation")) != null) {
                    Gson gson = new Gson();

                    try {
                        APPResult r = gson.fromJson(s, APPResult.class);
                        if (r == null)
                            return;

                        finishRefundOrder(r);
                    } catch (Exception e) {
                    }
                }
            }
            break;

            default:
                _action = enAction.OK;
        }

    }

    /**
     * Visit of the record that getLoginExtInfo reported as unfinished. unfinishedFinished consumes
     * it and resets it to 0.
     */
    private long _unfinishedVisit = 0;

    /**
     * Marks the record at _unfinishedVisit and seat 0 as RK7_PAYD and persists it, on a new
     * thread. The field is read and reset inside that thread, not when this method is called, and
     * visit 0 normally finds no record.
     */
    public void unfinishedFinished() {

        new Thread(() -> {
            AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();

            AppexOrderInProcess info = sc.getInfo(_unfinishedVisit, 0);
            _unfinishedVisit = 0;
            if (info == null) {
                return;
            }

            info.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
            sc.update();

        }).start();
    }


    /**
     * Builds the login extra-info JSON and attaches an unfinished order when storage has one.
     * FISC_CHECK_PRINTED gives status 2 and is reported at once. CARD_USED or CASH_RECEIVED gives
     * status 1, after the order's items are rewritten into TmpOrderStoreData from CalcOrder2. Any
     * other state, no unfinished record, or a missing calculation returns the info built from the
     * log page alone.
     */
    @Override
    public String getLoginExtInfo(boolean bUseLogInfo) {

        _unfinishedVisit = 0;

        AppexOrderInProcessStorage sc = AppexOrderInProcessStorage.getInstance();

        AppexOrderInProcess oip = sc.getUnfinished();
        if (oip == null) {
            return new LoginExtInfo(LocalLog.getLogPage()).toJSON();
        }

        int ffPayStatus;
        if (oip.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED)
            ffPayStatus = 2;
        else if (oip.state == TerminalOrderInProcess.enOrderState.CARD_USED ||
                oip.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED)
            ffPayStatus = 1;
        else
            return new LoginExtInfo(LocalLog.getLogPage()).toJSON();

        if (oip.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) {
            _unfinishedVisit = oip.visit;

            LoginExtInfo.UnfinishedOrder uo = new LoginExtInfo.UnfinishedOrder();
            uo.visit = oip.visit;
            uo.order = oip.order;
            uo.state = ffPayStatus;
            uo.useCalcOrder2(oip.CalcOrder2);

            return new LoginExtInfo(uo, LocalLog.getLogPage()).toJSON();
        }

        TmpOrderStoreData ffOrder = null;

        // Stored FastCheck data takes precedence over rebuilding. When it parses and has an items
        // array, it replaces the temporary order (saved only if non-empty), and the method returns
        // without reporting an order or setting _unfinishedVisit.
        String storedFFData = Utilities.LoadString("ffPayData.json");
        if (storedFFData != null) {
            TmpOrderStoreData tmpData = TmpOrderStoreData.fromJSON(storedFFData);
            if (tmpData != null && tmpData.items != null) {
                TmpOrderStoreData.delete();
                if (tmpData.items.length > 0) {
                    tmpData.save();
                }

                return new LoginExtInfo(LocalLog.getLogPage()).toJSON();
            }
        }

        if (oip.CalcOrder2 == null)
            return new LoginExtInfo(LocalLog.getLogPage()).toJSON();

        ffOrder = new TmpOrderStoreData();

        ffOrder.visit = oip.visit;
        ffOrder.order = oip.order;
        ffOrder.name = "";
        ffOrder.comment = "";
        // A rebuilt order gets fixed values: one guest, locked (lock 1) and no precheck printing.
        // sumtopay is the unpaid sum from the calculation.
        ffOrder.guests = 1;
        ffOrder.sumtopay = oip.CalcOrder2.unpaidSum;
        ffOrder.gueststype = 0;
        ffOrder.printprecheck = 0;
        ffOrder.precheckseat = 0;
        ffOrder.lock = 1;

        // Calculation items map to top-level items and their sub-items to nested modifiers. For
        // example, an item with what 2 and two sub-items becomes an item flagged "c" holding two
        // items flagged "m"; what 1, or any other value, gives "d".
        ffOrder.items = new TmpOrderStoreData.Item[oip.CalcOrder2.items.length];

        int counter = 0;
        for (CalcOrder2Data.Item item : oip.CalcOrder2.items) {

            // Array.set stores a new element in the slot, the same as direct assignment for this
            // array.
            Array.set(ffOrder.items, counter, new TmpOrderStoreData.Item());
            ffOrder.items[counter].ident = item.id;

            ffOrder.items[counter].flag = "d";
            if(item.what == 1) {
                ffOrder.items[counter].flag = "d";
            } else if(item.what == 2) {
                ffOrder.items[counter].flag = "c";
            }

            ffOrder.items[counter].name = item.name;
            ffOrder.items[counter].qnt = item.qnt;
            ffOrder.items[counter].price = item.price;
            ffOrder.items[counter].dignum = item.dignum;
            ffOrder.items[counter].seat = item.seat;
            ffOrder.items[counter].saved = false;

            ffOrder.items[counter].items = new TmpOrderStoreData.Item[item.items.length];

            int counter2 = 0;
            for (CalcOrder2Data.Item modificator : item.items) {

                Array.set(ffOrder.items[counter].items, counter2, new TmpOrderStoreData.Item());

                ffOrder.items[counter].items[counter2].ident = modificator.id;
                ffOrder.items[counter].items[counter2].flag = "m";
                ffOrder.items[counter].items[counter2].name = modificator.name;
                ffOrder.items[counter].items[counter2].qnt = modificator.qnt;
                ffOrder.items[counter].items[counter2].price = modificator.price;
                ffOrder.items[counter].items[counter2].dignum = modificator.dignum;
                ffOrder.items[counter].items[counter2].seat = modificator.seat;
                ffOrder.items[counter].items[counter2].saved = false;

                ++counter2;
            }

            ++counter;
        }

        // The rebuilt order replaces the stored temporary order; a rebuilt order with no items is
        // not saved.
        TmpOrderStoreData.delete();
        if (ffOrder.items.length > 0) {
            ffOrder.save();
        }

        // Remembered so that unfinishedFinished can mark this visit as RK7_PAYD.
        _unfinishedVisit = oip.visit;

        LoginExtInfo.UnfinishedOrder uo = new LoginExtInfo.UnfinishedOrder();
        uo.visit = oip.visit;
        uo.order = oip.order;
        uo.state = ffPayStatus;
        uo.useCalcOrder2(oip.CalcOrder2);

        return new LoginExtInfo(uo, LocalLog.getLogPage()).toJSON();
    }

    /**
     * These three interface methods have empty bodies, so the calls have no effect for this
     * terminal.
     */
    @Override
    public void callDeleteCheck() {
    }

    @Override
    public void callRefund(String visitID, String orderID, String seat) {
    }

    @Override
    public void callRefundLast(String visitID, String orderID, String seat) {
    }

    /**
     * Returns false for any visit.
     */
    @Override
    public boolean checkOrderPayTermTransaction(String Visit) {
        return false;
    }

    /**
     * Request code for every intent to the external app; the pay form uses 5556 instead.
     */
    @Override
    public int getActivityID() {
        return 5555;
    }

    /**
     * Fixed status text, independent of what storage holds.
     */
    @Override
    public String getCurOrderState() {
        return "Очередь требований на оплату пуста";
    }

    /**
     * Always 0; the shift number from payment results is kept per record by finishedPay.
     */
    @Override
    public int getShift() {
        return 0;
    }

    /**
     * Returns false for any input without printing.
     */
    public boolean printFiscCheck(final AppexOrder order, final Activity activity) {
        return false;
    }


}
