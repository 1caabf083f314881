/*
 * Runs payments on a card and fiscal terminal for orders from the waiter app, in one of two modes,
 * Restaurant or FastCheck, kept on aQsiDataController. callPayOrder and callFFPayOrder create or
 * resume an aQsiOrderInProcess record in aQsiOrderInProcessStorage and open the aQsiActivity form.
 * Later, payWithCard, printFiscCheck or callPrintFiscCheck run terminal commands as a call/Wait
 * pair, then read OK(). On success they move the record to FISC_CHECK_PRINTED and persist it, and
 * most of them hand over to fiscPrintOk, which reports the payment as settled. Refunds go from
 * callRefund, callRefundLast or refundOrder through cancelCheck to a per-mode routine that ends
 * the record as FINISHED. Fields such as _seat, _refundVisitID, _unfinishedVisit and _errorText
 * are shared with the many short-lived worker threads this class starts.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.RemoteException;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.sollazo.commons.models.Cashier;
import ru.sollazo.commons.models.CashlessType;
import ru.sollazo.commons.rmk.CashiersDB;
import ru.welrozo.rkmobwaiter4.Config;
import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.PaymentSettings;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.interfaces.IPaymentActivity;
import ru.welrozo.rkmobwaiter4.interfaces.IShowInformation;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.CallPayData;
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
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aQsiActivity;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aQsiFNChecksActivity;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.CardPayAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.CloseShiftZRepAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.DevStateAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.FiscalCheckAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.PrintCheckByIdCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.PrintTextAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.ReconciliationAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.RefundAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.RefundLastAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.XReportAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.FNCheckReadNumbers;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiDevState;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrder;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.sber.CheckRes;
import ru.welrozo.rkmobwaiter4.terminals.sber.ISber;
import ru.welrozo.rkmobwaiter4.utilities.ItemStorage;
import ru.welrozo.rkmobwaiter4.utilities.ParamsStorage;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

/**
 * Implements both IFiscRegComproller and ISber, so one object takes the fiscal-register calls from
 * the app and also the bank-service callbacks such as _onPrintCheck, _onTransactionCompleted and
 * _onTransactionError.
 */
public class aQsiController implements IFiscRegComproller,ISber {

    /**
     * Written by every constructor call, so getInstance and the static helpers (refundOrder,
     * startTerminalShiftCloseThread) work on the most recently built controller. It is null until
     * the first construction.
     */
    private static volatile aQsiController _Instance=null;

    /**
     * Receives user messages through showInformation and supplies the Activity that several
     * terminal commands are built on. It is volatile because worker threads read it.
     */
    private volatile IShowInformation _activity;
    /**
     * Set through setPaymentActivity by the open pay form. The Restaurant card command and the
     * FastCheck state check in payWithCard are built on this activity.
     */
    private volatile aQsiActivity _paymentactivity;
    /**
     * Loaded once in the constructor; getSettings exposes it, and its use, showToasts and
     * showDebugToasts flags gate behaviour throughout.
     */
    private PaymentSettings _settings;

    /**
     * Static, so every instance returns the same Info object from _Info().
     */
    static ISber.Info _info=new ISber.Info();

    @Override
    public ISber.Info _Info() {
        return _info;
    }

    /**
     * The _SettingsStorage field initializer runs before this body, so the storage object already
     * exists when load() is called. If nothing has been saved yet, default PaymentSettings are
     * used so that getSettings never returns null afterwards.
     */
    public aQsiController(IShowInformation activity){
        _activity=activity;
        _Instance=this;
        _settings=_SettingsStorage.load();
        if (_settings==null){
            _settings=new PaymentSettings();
        }
    }

    /**
     * Each constant carries a numeric code that getActionResultCode returns. Here the numbers run
     * 0 to 20 in declaration order, so the code matches the ordinal.
     */
    public enum enActionResult {
        OK(0),
        ERROR(1),
        MPEXCEPTION(2),
        DECLINED_BY_PMHOST(3),
        WRONG_PM_API_CALL(4),
        CONNECTIONERROR(5),
        AUTHORIZATIONERROR(6),
        NOBOUNDEDPRINTERFOUND(7),
        FISCPRINTINGERROR(8),
        ACTIONTIMEOUT(9),
        OUT_OF_PAPER(10),
        SEND_FISCAL_REQUEST_ERROR(11),
        FISCAL_RECEIPT_FORMED_BUT_NOT_PRINTED_ERROR(12),
        STORAGE_RESOURCE_EXHAUSTED_235(13),
        COMMAND_HTTP_NOTCONNECTED(14),
        SHIFT_HAS_TO_BE_CLOSED(15),
        REGIME_COMMAND_INCOMPATIBLE(16),
        COMMAND_RESULT_JSON_PARSE_ERROR(17),
        CLOSE_SHIFT_COMMAND_ERROR(18),
        TERMINAT_RESOURCE_EXHASTED_ERROR(19),
        REPRINTLASTCHECK_COMMAND_ERROR(20);

        private final int _resultCode;

        enActionResult(int resultCode)
        {
            this._resultCode = resultCode;
        }

        public int getActionResultCode()
        {
            return this._resultCode;
        }
    }

    private enActionResult _result=enActionResult.OK;
    public enActionResult getResult(){
        return _result;
    }

    /**
     * Holds the text of the last failed terminal command. It is overwritten from many threads, so
     * getErrorText reports whichever failure was written last; for example,
     * startTerminalShiftCloseThread shows it after closeTermShift returns false.
     */
    private String _errorText="";
    public String getErrorText(){
        return _errorText;
    }

    /**
     * Field initializer, so it is ready before the constructor calls load().
     */
    private SettingsStorage _SettingsStorage=new SettingsStorage();

    /**
     * ItemStorage subclass that only fixes the file name, so these payment settings are kept apart
     * from other stored items.
     */
    private class SettingsStorage extends ItemStorage<PaymentSettings> {
        SettingsStorage(){
            _FileName="aqsisettings.dat";
        }
    }

    // сохраняем информацию о заказе рк7. Используем ее когда приходит чек от касового оборудования
    // для последующего сохранения в очереди вместе с чеком.

    class RK7OrderInfo{
        /**
         * All four values stay 0 until setRK7OrderInfo(long,int,int,int) overwrites them together;
         * callPayOrder later passes them to openPayForm through CallPayData.
         */
        long Visit=0;
        int Order=0;
        int Who=0;
        int Seat=0;
    }
    /**
     * A single instance, reused and mutated in place, never replaced.
     */
    private RK7OrderInfo _RK7OrderInfo=new RK7OrderInfo();

    /**
     * Seat 0 stands for the whole order here; the Restaurant branch of fiscPrintOk makes the same
     * split on _seat, calling payOff for 0 and payOffSeat otherwise.
     */
    public void setRK7OrderInfo(long Visit,int Order, int Who, int Seat){
        _RK7OrderInfo.Visit=Visit;
        _RK7OrderInfo.Order=Order;
        _RK7OrderInfo.Who=Who;
        _RK7OrderInfo.Seat=Seat;
    }
    public long getRK7OrderInfo_Visit(){return _RK7OrderInfo.Visit;}
    public int getRK7OrderInfo_Order(){return _RK7OrderInfo.Order;}
    public int getRK7OrderInfo_Waiter(){return _RK7OrderInfo.Who;}
    public int getRK7OrderInfo_Seat(){return _RK7OrderInfo.Seat;}

    /**
     * Payload from the last callFFPayOrder; null until then.
     */
    private FastCheckData.CMDData _FastCheckData=null;
    /**
     * An overload with the same name as the four-value setter, but it stores only the fast-check
     * payload and leaves Visit, Order, Who and Seat unchanged.
     */
    public void setRK7OrderInfo(FastCheckData.CMDData FastCheckData){
        _FastCheckData=FastCheckData;
    }
    public FastCheckData.CMDData getRK7OrderInfo_FastCheckData(){ return _FastCheckData; }

    /**
     * Starts true and is passed as the delete-after flag to deleteReceipt in refundOrder and to
     * the voidOrder and startDeleteQueue calls in the cancel routines.
     */
    private boolean _bDeleteAfter =true;

    /**
     * Written by completeTransaction from the bank callback and copied into the record's A_RRN.
     */
    private String _RRN="";

    /**
     * Reset to false at the start of each _onPrintCheck; set to true only when a declined payment
     * is reported while showToasts is on.
     */
    private boolean _voidinprocess=false;

    /**
     * Set by refundOrder before its worker thread starts; the same PWD value is passed straight to
     * deleteReceipt there.
     */
    private volatile String _PWD="";

    /**
     * Kept until printPrecheck prints it successfully, so a failed print can be repeated without
     * passing the JSON again; getUnprintedRK7Order exposes it.
     */
    private RKOrder _unprintedRK7Order=null;

    /**
     * Set by callPayOrder and read by the Restaurant branch of fiscPrintOk to find the record and
     * choose between payOff and payOffSeat.
     */
    private int _seat;

    /**
     * Copies the terminal response fields stored on the record back onto an order, so refund
     * commands can see the original payment data.
     */
    private void utilInfo2Order(final aQsiOrderInProcess info, final aQsiOrder order){

        order.AID=info.A_AID;
        order.APN=info.A_APN;
        order.IIN=info.A_IIN;
        order.RRN=info.A_RRN;
        order.TSI=info.A_TSI;
        order.TVR=info.A_TVR;
        order.acquirerBankName=info.A_acquirerBankName;
        order.acquirerAgentName=info.A_acquirerAgentName;

        // The stored integer id is mapped back to a CashlessType constant. An id that matches none
        // of CARD, CASHLESS or QR, such as the -1 that utilOrder2Info writes for a null type,
        // leaves order.cashlessType unchanged.
        if (info.A_cashlessType==CashlessType.CARD.getId()) {
            order.cashlessType = CashlessType.CARD;
        }
        else if (info.A_cashlessType==CashlessType.CASHLESS.getId()) {
            order.cashlessType = CashlessType.CASHLESS;
        }
        else if (info.A_cashlessType==CashlessType.QR.getId()) {
            order.cashlessType = CashlessType.QR;
        }

        order.amount=info.A_amount;
        order.approvalCode=info.A_approvalCode;
        order.calculationAddress=info.A_calculationAddress;
        order.cardholder=info.A_cardholder;
        order.cashierId=info.A_cashierId;
        order.companyName=info.A_companyName;
        order.customerContact=info.A_customerContact;
        order.date=info.A_date;
        order.id=info.A_id;
        order.slipNumber=info.A_slipNumber;
        order.terminalId=info.A_terminalId;
        order.transactionID=info.A_transactionID;
        order.fd=info.A_fd;
        order.fp=info.A_fp;
    }

    /**
     * The reverse of utilInfo2Order: it saves the terminal's response fields on the record, and
     * storage is then persisted by the caller through update().
     */
    private void utilOrder2Info(final aQsiOrder order, final aQsiOrderInProcess info){

        info.A_AID=order.AID;
        info.A_APN=order.APN;
        info.A_IIN=order.IIN;
        // curTitle takes the IIN value, so the payment title that fiscPrintOk later passes to
        // fastcheckPayOffOrder is this value and not the one set before the payment.
        info.curTitle=info.A_IIN;

        info.A_RRN=order.RRN;
        info.A_TSI=order.TSI;
        info.A_TVR=order.TVR;
        info.A_acquirerBankName=order.acquirerBankName;
        info.A_acquirerAgentName=order.acquirerAgentName;
        // A null cashlessType is stored as -1.
        info.A_cashlessType=order.cashlessType!=null?order.cashlessType.getId():-1;
        info.A_amount=order.amount;
        info.A_approvalCode=order.approvalCode;
        info.A_calculationAddress=order.calculationAddress;
        info.A_cardholder=order.cardholder;
        info.A_cashierId=order.cashierId;
        info.A_companyName=order.companyName;
        info.A_customerContact=order.customerContact;
        info.A_date=order.date;
        info.A_id=order.id;
        info.A_slipNumber=order.slipNumber;
        info.A_terminalId=order.terminalId;
        info.A_transactionID=order.transactionID;
        info.A_fd=order.fd;
        info.A_fp=order.fp;

        // A missing or non-numeric shift is stored as 0. For example, "17" becomes 17, while "" or
        // null throws inside valueOf and ends up as 0.
        try {
            info.shift=Integer.valueOf(order.shift);
        }
        catch (Exception ex){
            info.shift=0;
        }
    }

    /**
     * Builds the sequence-number block printed on FastCheck receipts. The result is an empty list
     * when seqNum is empty or "0". Otherwise the block is a dash ruler, the formatted number, and
     * a closing ruler followed by three newlines.
     */
    private ArrayList<String> utilSerNoFromOrder(final aQsiOrder order){
        ArrayList<String> serNoLines=new ArrayList<>();

        String seqNum=order.getSeqNum();

        // getSeqNum is called without a null check, so the order must supply a non-null string.
        if (seqNum.length()!=0 && !seqNum.equals("0")) {
            String seqNumAfter = "";
            try {
                // Parsing as an int drops leading zeros, so "0042" prints as "42". A value that
                // does not parse, such as "A12", is printed as it is.
                seqNumAfter = String.valueOf(Integer.parseInt(seqNum));
            } catch (Exception ex) {
                seqNumAfter = order.getSeqNum();
            }

            String formatedSeqNum = Utilities.str2strings(seqNumAfter, 32);

            // If Utilities.str2strings returns an empty string at width 32, nothing at all is
            // printed, not even the rulers.
            if (formatedSeqNum.length() > 0) {

                serNoLines.add("--------------------------------");
                serNoLines.add(formatedSeqNum);
                serNoLines.add("--------------------------------\n\n\n");
            }
        }

        return serNoLines;
    }

    /**
     * Runs callTest on the stored _activity. Then, only when Config holds no device id yet, it
     * reads the device state on a worker thread so the caller does not wait for the call/Wait
     * pair.
     */
    @Override
    public void init(IShowInformation activity) {
        callTest((Activity) _activity);

        if (Config.getDevID().length() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    aQsiDevState DevState_ = new aQsiDevState();
                    DevStateAQKCmd DevStateAQKCmd_ = new DevStateAQKCmd(MainActivity.mainactivity);
                    DevStateAQKCmd_.call(DevState_);
                    DevStateAQKCmd_.Wait();
                    if (DevStateAQKCmd_.OK()) {
                        // A null or empty factory number leaves the device id empty, so the next
                        // init tries again. A failed read is logged and kept in _errorText.
                        if (DevState_.factoryNumber != null && DevState_.factoryNumber.length() > 0) {
                            Config.setDevID(DevState_.factoryNumber);
                        }
                    } else {
                        String s = _errorText = DevStateAQKCmd_.getErrMessage();
                        LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "DevStateAQKCmd");
                    }
                }
            }).start();
        }
    }

    /**
     * Collects the header lines printed above a check. The order type's title comes first if it
     * applies, then the hall-level RK7CashHeader as a fallback, and last the order's own title
     * when it is not empty.
     */
    private ArrayList<String> createCheckHeadet(final aQsiOrder order, aQsiOrderInProcess oip){
        ArrayList<String> doc=new ArrayList<>();
        LoginInfo loginInfo=LoginInfo.getInstance();
        boolean bplacePrinted=false;
        // Order type 0 or below skips the per-type lookup and goes straight to the hall header.
        if (oip.ordertype>0){// ищем название чека по типу заказа
            if (loginInfo!=null && loginInfo.settings!=null && loginInfo.settings.MOBCASSA!=null
                    && loginInfo.settings.MOBCASSA.OrderTypeTitles!=null && loginInfo.settings.MOBCASSA.OrderTypeTitles.length>0){

                for (int i=0;i<loginInfo.settings.MOBCASSA.OrderTypeTitles.length;i++){
                    if (loginInfo.settings.MOBCASSA.OrderTypeTitles[i].id==oip.ordertype){
                        if (loginInfo.settings.MOBCASSA.OrderTypeTitles[i].rcpt){
                            if (Utilities.checkReplaceBeforePrint(loginInfo.settings.MOBCASSA.OrderTypeTitles[i].ttl)){
                                doc.add(Utilities.replaceBeforePrint(loginInfo.settings.MOBCASSA.OrderTypeTitles[i].ttl));
                            }
                            else{
                                doc.add(loginInfo.settings.MOBCASSA.OrderTypeTitles[i].ttl);
                            }
                            bplacePrinted=true;
                        }
                        // The loop stops at the first entry with a matching id even when its rcpt
                        // flag is false. For example, ordertype 2 matching an entry with rcpt
                        // false adds nothing here, so bplacePrinted stays false and RK7CashHeader
                        // is used instead.
                        break;
                    }
                }
            }
        }
        // The hall header is added only when no order-type title was printed, so a receipt never
        // carries both.
        if (!bplacePrinted){// не распечатали в зависимости от типа заказа. ищем в настройках зала
            if (loginInfo!=null && loginInfo.settings!=null
                    && loginInfo.settings.AQSI!=null
                    && loginInfo.settings.AQSI.RK7CashHeader!=null
                    && loginInfo.settings.AQSI.RK7CashHeader.length()>0) {
                doc.add(loginInfo.settings.AQSI.RK7CashHeader);
            }
        }

        // The order title is added independently of the two header rules above.
        if (order.getTitle()!=null && order.getTitle().length()>0){
            doc.add(order.getTitle());
        }

        return doc;
    }

    /**
     * Returns a list holding the single RK7CashFooter line, or an empty list when it is not
     * configured.
     */
    private ArrayList<String> createCheckFooter(){
        ArrayList<String> doc=new ArrayList<>();
        if (LoginInfo.getInstance().settings!=null
                && LoginInfo.getInstance().settings.AQSI!=null
                && LoginInfo.getInstance().settings.AQSI.RK7CashFooter!=null
                && LoginInfo.getInstance().settings.AQSI.RK7CashFooter.length()>0) {
            doc.add(LoginInfo.getInstance().settings.AQSI.RK7CashFooter);
        }
        return doc;
    }

    // печатает фискальный чек. возврат true: чек напечатан, false: ошибка.
    public boolean printFiscCheck(final aQsiOrder order, final Activity activity) {

        // Runs FiscalCheckAQKCmd on the caller's thread. It counts as a success only when OK() is
        // true and order.fd is not empty. On success it updates and persists the record, then
        // posts fiscPrintOk with the unpaid sum. An OK result with an empty fd is treated as a
        // payment that did not happen.
        boolean bff=aQsiDataController.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck;

        ArrayList<String> serNo=null;

        if (bff){
            serNo=utilSerNoFromOrder(order);
        }

        // The record is looked up by the order's visit and seat. A missing record is allowed here
        // and gives an empty header list.
        aQsiOrderInProcess oip=aQsiOrderInProcessStorage.getInstance().getInfo(order.getVisit(), order.getSeat());
        // Надо сформировать чек
        ArrayList<String> prn;
        prn=oip!=null?createCheckHeadet(order,oip):new ArrayList<String>();
        ArrayList<String> foot=createCheckFooter();

        // Remote log events are sent from their own threads, so network calls do not delay the
        // terminal command or the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_CALL, 0, "FiscalCheckPMCmd"));
            }
        }).start();

        FiscalCheckAQKCmd FiscalCheckPMCmd_ = new FiscalCheckAQKCmd(activity);
        FiscalCheckPMCmd_.call(order, oip, serNo, prn, foot);
        FiscalCheckPMCmd_.Wait();
        // getOnError marks failures reported through the command's error callback. Their text is
        // logged with an "onError: " prefix so they can be told apart from other failures.
        if(!FiscalCheckPMCmd_.OK()) {
            String s;
            _errorText = FiscalCheckPMCmd_.getErrMessage();
            if (FiscalCheckPMCmd_.getOnError()){
                s="onError: "+_errorText;
            }
            else {
                s=_errorText;
            }
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "FiscalCheckAQKCmd");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                }
            }).start();
            return false;
        } else {
            // A non-empty fd means the fiscal document exists, so the rest of this branch
            // completes the payment.
            if (order.fd!=null && order.fd.length()!=0){
                // When papercopyOK is false, only a message is logged and shown; the payment still
                // goes on to be settled below.
                if (oip!=null && !oip.papercopyOK){
                    final String errMessage = FiscalCheckPMCmd_.getErrMessage();
                    LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, errMessage, "FiscalCheckAQKCmd");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, errMessage));
                        }
                    }).start();
                    MainActivity.mainactivity.showInformation(errMessage);
                }

                // A_fd is read from the record here, before utilOrder2Info below copies order.fd
                // into it, so it holds whatever FiscalCheckAQKCmd left on the record.
                // FNCheckReadNumbers receives the number on a separate thread.
                int fd=Integer.parseInt(oip.A_fd);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FNCheckReadNumbers.setCurrentNumber(fd);
                    }
                }).start();

                // In FastCheck mode the raw seqNum is saved under "seqNum" so that
                // printSeqNumAgain can reprint it. It is saved only when formatting it at width 32
                // gives non-empty text.
                if (bff){
                    String SeqNum=order.getSeqNum();
                    if (SeqNum.length()>0 && !SeqNum.equals("0")){
                        String formatedSeqNum=Utilities.str2strings(SeqNum,32);
                        if (formatedSeqNum.length()>0) {
                            ParamsStorage.setParameter("seqNum", SeqNum);
                        }
                    }
                }

                // Only records with CalcOrder2 carry an unpaid sum. For example, an unpaidSum of
                // 1500 reaches fiscPrintOk as "1500"; without CalcOrder2 the value sent is "0".
                int amountToPaid=0;
                if (oip!=null) {
                    if (oip.CalcOrder2!=null) { // заказ был ресторанный
                        amountToPaid=oip.CalcOrder2.unpaidSum;
                    }
                }

                // The state is set and persisted before fiscPrintOk is posted. If the app stops in
                // between, callPayOrder or callFFPayOrder will find FISC_CHECK_PRINTED and go
                // straight to fiscPrintOk instead of charging again.
                oip.state= TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED;
                oip.authtype="2";
                utilOrder2Info(order, oip);
                aQsiOrderInProcessStorage.getInstance().update();

                final int at=amountToPaid;
                MainActivity.mainactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.mainactivity.fiscPrintOk(String.valueOf(at));
                    }
                });

                String s=(bff?"FD(ff): ":"FD(rest): ") +order.fd;
                LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_OK,s, "FiscalCheckAQKCmd");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_OK, 0, "FISCPRINT_OK"));
                    }
                }).start();
            }
            else{
                // если fd пустое то оплата не состоялась
                String s="fd was not created";
                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "FiscalCheckAQKCmd");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                    }
                }).start();

                // Only FastCheck voids the order when fd is missing; in Restaurant mode the record
                // is left as it is, so payment can be tried again.
                aQsiDataController dataController = aQsiDataController.getInstance();
                if (bff){
                    dataController.voidOrder(false, false);
                }

                MainActivity.mainactivity.showInformation(s);
                return false;
            }
        }
        return true;
    }

    /**
     * Settles a payment after its fiscal check. It closes the pay form and resolves mode Undef
     * from loginInfo.mode, where "Fastfood" selects FastCheck. Restaurant mode reports payOff or
     * payOffSeat to the web interface. FastCheck mode advances the record and posts the pay-off to
     * the server on a worker thread, starting a new order on success or reporting the data
     * controller's error.
     */
    @Override
    public void fiscPrintOk(final String sum) {

        // Cleared first so that a later callFFPayOrder no longer redirects to the unfinished visit
        // once this payment is settled.
        _unfinishedVisit=0;

        aQsiActivity.CloseaQsiActivity();

        final aQsiDataController dataController=aQsiDataController.getInstance();

        aQsiOrderInProcessStorage oips=aQsiOrderInProcessStorage.getInstance();
        if (oips==null){
            MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(32));
            return;
        }

        final LoginInfo loginInfo=LoginInfo.getInstance();

        // Undef happens when fiscPrintOk runs before any entry point has set a mode, for example
        // on the resume paths.
        if (dataController.getMode()== PaymentDataController.enWorkMode.Undef){
            dataController.setMode( loginInfo.mode.equals("Fastfood")?
                                    PaymentDataController.enWorkMode.FastCheck :
                                    PaymentDataController.enWorkMode.Restaurant);
        }

        if (dataController.getMode()== PaymentDataController.enWorkMode.Restaurant){
            // Restaurant payments look up the record of the stored RK7 visit under the paid seat.
            aQsiOrderInProcess oip=oips.getInfo(getRK7OrderInfo_Visit(),_seat);
            if (oip==null){
                _activity.showInformation(PayTermMessages.getInscance().getString(31,getRK7OrderInfo_Visit()));
                return;
            }
            // The sum forwarded here is the unpaid sum computed by the caller; in the FastCheck
            // branch below it is not used at all.
            if (_seat==0) {
                MainActivity.mainactivity.javaScriptIntarface.payOff(sum);
            }
            else{
                MainActivity.mainactivity.javaScriptIntarface.payOffSeat(_seat, sum);
            }
        }
        else if (dataController.getMode()== PaymentDataController.enWorkMode.FastCheck){

            aQsiOrder order = aQsiDataController.getInstance().getaQsiOrder();
            if (order==null){
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(28));
                return;
            }

            final aQsiOrderInProcess oip=oips.getInfo(order.getVisit(),0);
            if (oip==null){
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(31, order.getVisit()));
                return;
            }

            // Only a FISC_CHECK_PRINTED record advances to RK7_PAYD. In any other state it keeps
            // its state, but the pay-off is still sent.
            if (oip.state== TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED){
                oip.state= TerminalOrderInProcess.enOrderState.RK7_PAYD;
                oips.update();
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A non-numeric or missing shift is left as 0 and the pay-off still goes
                    // ahead.
                    int shift=0;
                    try{
                        shift=Integer.valueOf(order.shift);
                    }
                    catch (Exception ex){
                    }

                    // The pay-off carries the payment details saved on the record by payWithCard
                    // or printFiscCheck: curTitle, owner, card number, account id, auth code and
                    // type, A_fd and A_RRN. The amount comes from the loaded order.
                    if (dataController.fastcheckPayOffOrder(loginInfo.waiter.code,loginInfo.waiter.id,oip.waiter,0,order.getAmount(),
                                                            oip.curTitle,shift,oip.owner,oip.cardnum,oip.accountident,
                                                            oip.authcode,oip.authtype,oip.A_fd,oip.A_RRN)){
                        MainActivity.mainactivity.callFFNewOrder();
                    }
                    else{
                        String err = dataController.getErrorMsg();
                        MainActivity.mainactivity.callPayOffFFError(err);
                    }
                }
            }).start();
        }
    }

    /**
     * Starts a card payment for the loaded order. In Restaurant mode it runs on the caller's
     * thread and returns the outcome. In FastCheck mode it checks the device state, closes the pay
     * form and runs the card command on a new thread, so true only means the attempt was started.
     * Any other mode returns true without doing anything.
     */
    @Override
    public boolean payWithCard() {
        final aQsiDataController dataController = aQsiDataController.getInstance();
        aQsiOrder order;

        final aQsiOrderInProcessStorage oips=aQsiOrderInProcessStorage.getInstance();
        if (oips==null){
            MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(32));
            return false;
        }

        // In Restaurant mode the card command is built on _paymentactivity, so setPaymentActivity
        // must have been called by the open pay form.
        if (dataController.getMode()== PaymentDataController.enWorkMode.Restaurant) {

            order = aQsiDataController.getInstance().getaQsiOrder();
            if (order == null) {
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(28));
                return false;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_CALL, 0, "CardPayAQKCmd"));
                }
            }).start();

            aQsiOrderInProcess oip = aQsiOrderInProcessStorage.getInstance().getInfo(order.getVisit(), order.getSeat());

            ArrayList<String> prn;
            prn = oip != null ? createCheckHeadet(order, oip) : new ArrayList<String>();
            ArrayList<String> foot = createCheckFooter();
            order.setTitle(oip.title);

            CardPayAQKCmd CardPayAQKCmd_ = new CardPayAQKCmd(_paymentactivity);
            CardPayAQKCmd_.call(order, oip, null, prn, foot);
            CardPayAQKCmd_.Wait();

            // Back buttons are disabled after the command returns, whatever its result.
            MainActivity.mainactivity.disableBackButtons(true);

            if (!CardPayAQKCmd_.OK()) {
                String s;
                _errorText = CardPayAQKCmd_.getErrMessage();
                if (CardPayAQKCmd_.getOnError()) {
                    s = "onError: " + _errorText;
                } else {
                    s = _errorText;
                }
                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "CardPayAQKCmd");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_ERROR, -1, s));
                    }
                }).start();

                return false;
            } else {
                // A missing paper copy does not stop the payment; the message is only logged and
                // shown.
                if (oip != null && !oip.papercopyOK) {
                    final String errMessage = CardPayAQKCmd_.getErrMessage();
                    LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, errMessage, "CardPayAQKCmd");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, errMessage));
                        }
                    }).start();
                    MainActivity.mainactivity.showInformation(errMessage);
                }

                // As in printFiscCheck, A_fd is read from the record before utilOrder2Info copies
                // the order into it.
                int fd=Integer.parseInt(oip.A_fd);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FNCheckReadNumbers.setCurrentNumber(fd);
                    }
                }).start();


                String s = "FD(rest): " + order.fd;
                LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_OK, s, "CardPayAQKCmd");

                int amountToPaid = 0;
                if (oip != null) {
                    if (oip.CalcOrder2 != null) { // заказ был ресторанный
                        amountToPaid = oip.CalcOrder2.unpaidSum;
                    }
                }

                // The card data from the terminal response goes into the fields that
                // fastcheckPayOffOrder reads later: terminalId becomes the account id, IIN the
                // owner, maskPan the card number and approvalCode the auth code, with authtype "3"
                // for card.
                oip.state = TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED;
                oip.accountident = order.terminalId;
                oip.owner = order.IIN;
                oip.cardnum = order.maskPan;
                oip.authcode = order.approvalCode;
                oip.authtype = "3";
                // The amount is stored in hundredths, rounded to the nearest, e.g. 150.5 becomes
                // 15050.
                oip.amount = (int) Math.round(order.amount * 100);
                oip.currency = String.valueOf(order.currency);

                // This runs after the assignments above, so curTitle is also overwritten with the
                // IIN.
                utilOrder2Info(order, oip);
                aQsiOrderInProcessStorage.getInstance().update();

                final int at = amountToPaid;
                MainActivity.mainactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.mainactivity.fiscPrintOk(String.valueOf(at));
                    }
                });

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_OK, 0, "CardPayAQKCmd"));
                    }
                }).start();

                return true;
            }
        }
        else if (dataController.getMode()== PaymentDataController.enWorkMode.FastCheck){

            // проверяем что сатат терминала не "Закрыта"
            DevStateAQKCmd DevStateAQKCmd_ = new DevStateAQKCmd(_paymentactivity);
            aQsiDevState DevState_ = new aQsiDevState();

            DevStateAQKCmd_.call(DevState_);
            DevStateAQKCmd_.Wait();
            // A failed device-state read stops here and returns false, before the order is looked
            // up, leaving the error in _errorText.
            if (!DevStateAQKCmd_.OK()) {
                String s = _errorText = DevStateAQKCmd_.getErrMessage();
                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, DevStateAQKCmd_.getErrMessage(), "DevStateAQKCmd");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_ERROR, -1, s));
                    }
                }).start();

                return false;
            }

            // The FastCheck record is always looked up with seat 0.
            order = aQsiDataController.getInstance().getaQsiOrder();
            if (order==null){
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(28));
                return false;
            }

            aQsiOrderInProcess oip=oips.getInfo(order.getVisit(),0);
            if (oip==null){
                MainActivity.mainactivity.javaScriptIntarface.payoffFFError(PayTermMessages.getInscance().getString(31, order.getVisit()));
                return false;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_CALL, 0, "CardPayAQKCmd"));
                }
            }).start();

            // The pay form is closed and the main activity brought forward before the command
            // starts. For that reason the card command below is built on MainActivity and not on
            // the closed form.
            CloseActivity();
            MainActivity.mainactivity.showActivity();

            order.setTitle(oip.title);

            // Final copies for the worker thread below.
            final aQsiOrderInProcess p=oip;
            final aQsiOrder o=order;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // A 200 ms pause after the activity switch before the terminal command starts.
                    IPaymentActivity.sleep(200);

                    LoginInfo.getInstance();

                    ArrayList<String> prn;
                    prn=p!=null?createCheckHeadet(o,p):new ArrayList<String>();
                    ArrayList<String> foot=createCheckFooter();
                    ArrayList<String> serNo=utilSerNoFromOrder(o);

                    CardPayAQKCmd CardPayAQKCmd_ = new CardPayAQKCmd(MainActivity.mainactivity);
                    CardPayAQKCmd_.call(o , p , serNo, prn, foot);
                    CardPayAQKCmd_.Wait();

                    // Back buttons are disabled after the command returns, whatever its result.
                    MainActivity.mainactivity.disableBackButtons(true);

                    if (!CardPayAQKCmd_.OK()) {
                        String s;
                        _errorText = CardPayAQKCmd_.getErrMessage();
                        if (CardPayAQKCmd_.getOnError()){
                            s="onError: "+_errorText;
                        }
                        else{
                            s=_errorText;
                        }
                        LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "CardPayAQKCmd");

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_ERROR, -1, s));
                            }
                        }).start();

                        // Unlike Restaurant mode, a failed card payment in FastCheck voids the
                        // order at once.
                        dataController.voidOrder(false, false);
                        return;
                    } else {
                        // As in printFiscCheck, OK() with an empty fd counts as a payment that did
                        // not happen and voids the order below.
                        if (o.fd!=null && o.fd.length()!=0) {
                            if (p != null && !p.papercopyOK) {
                                final String errMessage = CardPayAQKCmd_.getErrMessage();
                                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, errMessage, "CardPayAQKCmd");

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, errMessage));
                                    }
                                }).start();

                                MainActivity.mainactivity.showInformation(errMessage);
                            }

                            int fd=Integer.parseInt(p.A_fd);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FNCheckReadNumbers.setCurrentNumber(fd);
                                }
                            }).start();

                            // Saves the raw number for printSeqNumAgain, under the same condition
                            // as in printFiscCheck.
                            String SeqNum=o.getSeqNum();
                            if (SeqNum.length()>0 && !SeqNum.equals("0")){
                                String formatedSeqNum=Utilities.str2strings(SeqNum,32);
                                if (formatedSeqNum.length()>0) {
                                    ParamsStorage.setParameter("seqNum", SeqNum);
                                }
                            }

                            String s = "FD(ff): " + o.fd;
                            LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_OK, s, "CardPayAQKCmd");

                            p.state = TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED;
                            p.accountident = o.terminalId;
                            p.owner = o.IIN;
                            p.cardnum = o.maskPan;
                            p.authcode = o.approvalCode;
                            p.authtype = "3";
                            p.amount = (int) Math.round(o.amount * 100);
                            p.currency = String.valueOf(o.currency);

                            utilOrder2Info(o, p);
                            oips.update();

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_OK, 0, "CardPayAQKCmd"));
                                }
                            }).start();

                            MainActivity.mainactivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty sum is enough here, because the FastCheck branch of
                                    // fiscPrintOk takes the amount from the order.
                                    MainActivity.mainactivity.fiscPrintOk("");
                                }
                            });
                        }
                        else{
                            // если fd пустое то оплата не состоялась
                            String s="fd was not created";
                            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "CardPayAQKCmd");

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                                }
                            }).start();

                            dataController.voidOrder(false, false);
                            MainActivity.mainactivity.showInformation(s);
                        }
                    }
                }
            }).start();

            // Reached as soon as the worker thread has started; the outcome arrives later through
            // fiscPrintOk or voidOrder.
            return true;
        }
        return true;
    }

    /**
     * Runs the X-report command on a worker thread. A failure is logged and shown, and success is
     * silent.
     */
    public void printXReport(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                XReportAQKCmd XReportAQKCmd_ = new XReportAQKCmd(activity);
                XReportAQKCmd_.call();
                XReportAQKCmd_.Wait();
                if (!XReportAQKCmd_.OK()) {
                    _errorText = XReportAQKCmd_.getErrMessage();
                    LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, _errorText, "XReportAQKCmd");

                    MainActivity.mainactivity.showInformation(_errorText);
                }
            }
        }).start();
    }

    /**
     * Entry point for restaurant payments. It clears the data controller, forces Restaurant mode
     * and remembers the seat. An existing record in CARD_USED or CASH_RECEIVED has taken money but
     * printed no check, so the order is rebuilt and the check printed at once. A
     * FISC_CHECK_PRINTED record goes straight to fiscPrintOk. Any other record, or a newly created
     * one, opens the pay form.
     */
    @Override
    public void callPayOrder(final String Visit, final String Order, final String waiter, final int seat) {

        aQsiOrderInProcessStorage oips=aQsiOrderInProcessStorage.getInstance();
        aQsiDataController dataController=aQsiDataController.getInstance();
        // Clear runs before the mode is set, so data left from a previous order cannot leak into
        // this payment.
        dataController.Clear();
        dataController.setMode(PaymentDataController.enWorkMode.Restaurant);
        _seat = seat;

        if (oips!=null){
            final aQsiOrderInProcess oip=oips.getInfo(Long.parseLong(Visit),seat);
            if (oip!=null) {

                int amountToPaid=0;
                if (oip!=null) {
                    if (oip.CalcOrder2!=null) { // заказ был ресторанный
                        amountToPaid=oip.CalcOrder2.unpaidSum;
                    }
                }

                // Messages 23 and 22 tell the user which earlier step is being resumed: card used
                // or cash received.
                if (oip.state== TerminalOrderInProcess.enOrderState.CARD_USED
                        || oip.state== TerminalOrderInProcess.enOrderState.CASH_RECEIVED ) {

                    if (oip.state== TerminalOrderInProcess.enOrderState.CARD_USED){
                        _activity.showInformation(PayTermMessages.getInscance().getString(23));
                    }
                    else{
                        _activity.showInformation(PayTermMessages.getInscance().getString(22));
                    }

                    setPayCurTitle(oip.curTitle);
                    // When no order is loaded, it is rebuilt from the record's CalcOrder2 and
                    // Bindings. A curTitle of "CASH", or a null curTitle, marks it as a cash
                    // payment.
                    aQsiOrder order = dataController.getaQsiOrder();
                    if (order == null) {
                        dataController.errorClear();
                        dataController.setCalcOrder2AndBindings(_seat,oip.CalcOrder2,oip.Bindings);
                        order = dataController.getaQsiOrder();
                        if (order != null){
                            order.useCalcOrder2AndBindings(seat, oip.CalcOrder2, oip.Bindings);
                            order.setPayCash(oip.curTitle != null ? oip.curTitle.equals("CASH") : true);
                        }
                    }
                    // If the order could not be rebuilt, control falls through to the
                    // FISC_CHECK_PRINTED test and then opens the pay form with the stored order
                    // info.
                    if (order != null) {
                        callPrintFiscCheck();
                        return;
                    }
                }

                if (oip.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED){
                    if (oip.state== TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) {
                        _activity.showInformation(PayTermMessages.getInscance().getString(71));
                    }

                    setPayCurTitle(oip.curTitle);
                    // The order info is set before fiscPrintOk runs, because its Restaurant branch
                    // finds the record through getRK7OrderInfo_Visit and _seat.
                    setRK7OrderInfo(Long.parseLong(Visit), Integer.parseInt(Order), Integer.parseInt(waiter), seat);
                    final int at=amountToPaid;
                    // fiscPrintOk is posted to the UI thread because it closes the pay form and
                    // calls into the web interface.
                    MainActivity.mainactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fiscPrintOk(String.valueOf(at));
                        }
                    });
                    return;
                }
                setRK7OrderInfo(Long.parseLong(Visit), Integer.parseInt(Order), Integer.parseInt(waiter),seat);
            }
            else {

                // A new record is created only when the terminal shift has time left
                // (checkShiftIsAboutToBeClosed returns false) and the private
                // checkRK7ShiftIsAboutToBeClosed returns true, which means the shift is not about
                // to close.
                if (checkShiftIsAboutToBeClosed() || !checkRK7ShiftIsAboutToBeClosed()){
                    return;
                }

                // The new record has order type 0, sequence number 0, an empty title and no
                // CalcOrder2 or Bindings. callPrintFiscCheck and the pay form fill these in later.
                oips.add(Long.parseLong(Visit), Integer.parseInt(Order),0, seat, Integer.parseInt(waiter),0,"",null,null);
                setRK7OrderInfo(Long.parseLong(Visit), Integer.parseInt(Order), Integer.parseInt(waiter),seat);
            }
            // The form gets the seat kept in the RK7 order info (0 for the whole order).
            openPayForm(new CallPayData(getRK7OrderInfo_Waiter(), getRK7OrderInfo_Visit(), getRK7OrderInfo_Order(), getRK7OrderInfo_Seat()), 0);
        }
        else{
            _activity.showInformation(PayTermMessages.getInscance().getString(32));
        }
    }

    /**
     * Entry point for fast-check payments, taking a JSON payload. With no order loaded, it either
     * prints only the sequence number for an order already paid at the cash desk, or sets up
     * FastCheck mode, adds a record and opens the form. With an order loaded, it resumes the
     * stored record the same way callPayOrder does.
     */
    @Override
    public void callFFPayOrder(final String data, final int checkRights) {

        final aQsiOrderInProcessStorage oips=aQsiOrderInProcessStorage.getInstance();
        final aQsiDataController dataController=aQsiDataController.getInstance();

        FastCheckData.CMDData ffdata=FastCheckData.fromJSON(data);

        // While an unfinished visit is pending, the payload's own new order is removed in the
        // background and the payload is pointed at the unfinished visit with its stored CalcOrder2
        // and Bindings. For example, with _unfinishedVisit 1001 and a payload for visit 1050,
        // order 7, order 1050/7 is removed and the payment continues on visit 1001.
        if (_unfinishedVisit>0 && ffdata!=null && ffdata.orders.length>=1 && ffdata.orders[0].visit!=0){
            final long visit=ffdata.orders[0].visit;
            final int order=ffdata.orders[0].order;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dataController.removeOrder(visit,order);
                }
            }).start();
            ffdata.orders[0].visit=_unfinishedVisit;
            final aQsiOrderInProcess oip = oips.getInfo(_unfinishedVisit,0);
            if (oip!=null){
                ffdata.orders[0].Bindings=oip.Bindings;
                ffdata.orders[0].CalcOrder2=oip.CalcOrder2;
            }
            dataController.setRK7OrderInfoFromFastCheckData(ffdata);
        }

        // A visit of 0 means the data controller has no order loaded.
        if (dataController.getVisit()==0){

            if (ffdata==null){
                _activity.showInformation(6);
                return;
            }

            if (ffdata.orders.length>=1 && ffdata.orders[0].payOnRK7Cash){ // заказ оплачен на кассе рк7 - только печатаем номер

                // The cash-desk order's CalcOrder2 is loaded only to read its seqnum, which is
                // printed on a worker thread. If loading fails, the data controller's error text
                // is shown.
                final CalcOrder2Data calcOrder2Data = dataController.loadRK7CalcOrder2(ffdata.orders[0].visit,ffdata.orders[0].order,0);
                if (calcOrder2Data!=null){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String seqnum=calcOrder2Data.seqnum;
                            if (seqnum!=null && seqnum.length()!=0){
                                _printSeqNum(seqnum);
                            }
                        }
                    }).start();
                }
                else{
                    MainActivity.mainactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.mainactivity.showInformation(dataController.getErrorMsg());
                        }
                    });
                }
                // A new fast-check order is started in both cases, whether or not the number was
                // printed.
                MainActivity.mainactivity.callFFNewOrder();
                return;
            }

            // These are the same shift guards as in callPayOrder: the payment stops if the
            // terminal shift is nearly over or the other shift check refuses.
            if (checkShiftIsAboutToBeClosed() || !checkRK7ShiftIsAboutToBeClosed()){
                return;
            }

            dataController.Clear();
            dataController.setMode(PaymentDataController.enWorkMode.FastCheck);
            // Stores only the payload, using the overload; the four numeric order-info fields keep
            // their old values.
            setRK7OrderInfo(ffdata);

            if (oips!=null){
                // Only the first order in the payload is used; a payload with no orders shows
                // message 7.
                FastCheckData.CMDOrder order = ffdata.orders.length > 0 ? ffdata.orders[0] : null;
                if (order==null){
                    _activity.showInformation(7);
                    return;
                }
                // The record uses the order type and title derived from the whole payload, seat 0,
                // and the payload order's CalcOrder2 and Bindings.
                oips.add(order.visit, order.order, FastCheckData.getOrderType(ffdata), 0, order.waiter, 0,
                        FastCheckData.getOrderTitle(ffdata), order.CalcOrder2, order.Bindings);
            }
            openPayForm(new CallPayData(ffdata), checkRights);
        }
        else{
            // The record for a loaded fast-check visit is always looked up with seat 0.
            final aQsiOrderInProcess oip = oips.getInfo(dataController.getVisit(),0);
            if (oip!=null) {

                int amountToPaid=0;
                if (oip!=null) {
                    if (oip!=null && oip.CalcOrder2!=null) { // заказ был ресторанный
                        amountToPaid= oip.CalcOrder2.unpaidSum;
                    }
                }

                if (oip.state== TerminalOrderInProcess.enOrderState.CARD_USED
                        || oip.state== TerminalOrderInProcess.enOrderState.CASH_RECEIVED ) {

                    if (oip.state== TerminalOrderInProcess.enOrderState.CARD_USED) {
                        _activity.showInformation(PayTermMessages.getInscance().getString(23));
                    }
                    else{
                        _activity.showInformation(PayTermMessages.getInscance().getString(22));
                    }

                    setPayCurTitle(oip.curTitle);
                    aQsiOrder order = aQsiDataController.getInstance().getaQsiOrder();
                    if (order==null){
                        dataController.errorClear();
                        dataController.setCalcOrder2AndBindings(0,oip.CalcOrder2,oip.Bindings);
                        order = dataController.getaQsiOrder();
                        if (order != null) {
                            order.useCalcOrder2AndBindings(0, oip.CalcOrder2, oip.Bindings);
                            order.setPayCash(oip.curTitle != null ? oip.curTitle.equals("CASH") : true);
                        }
                    }

                    if (order!=null) {
                        callPrintFiscCheck();
                        return;
                    }
                }
                // Unlike callPayOrder, no message is shown before going straight to fiscPrintOk.
                if (oip.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED){
                    setPayCurTitle(oip.curTitle);
                    final int at=amountToPaid;
                    MainActivity.mainactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fiscPrintOk(String.valueOf(at));
                        }
                    });
                    return;
                }
            }
            else{
                if (checkShiftIsAboutToBeClosed() || !checkRK7ShiftIsAboutToBeClosed()){
                    return;
                }

                // The record for a loaded visit takes its order data from the data controller and
                // its order type from the payload.
                oips.add(dataController.getVisit(), dataController.getOrder(), FastCheckData.getOrderType(ffdata), 0, dataController.getWaiter(),0,"",dataController.getCalcOrder2(),dataController.getBindings());
            }

            // Reached for a record in any state other than the resumed ones, or after a new record
            // is added.
            openPayForm(new CallPayData(dataController.getWaiter(), dataController.getVisit(), dataController.getOrder(), 0), checkRights);
        }
    }

    /**
     * Callback carrying the slip text from the bank service. The text is parsed into the shared
     * CheckRes, and the first matching parameter decides the path: "Сверка итогов" reprints the
     * slip, "Оплата" goes on to printCheck, and "Отмена" or "Возврат" starts cancelCheck(true). A
     * value containing "ОТКАЗ" on these last paths only shows a message when showToasts is on.
     */
    @Override
    public void _onPrintCheck(final String check,int numcopies) {
        _activity.showActivity();

        _voidinprocess=false;

        // необходимо дождаться закрытия aQsiActivity
        while (aQsiActivity.getOpened()){
            // Polls every 100 ms with no time limit until aQsiActivity reports that it is closed.
            IFiscRegComproller.sleep(100);
        }

        // Cleared before parsing, so parameters from a previous slip cannot match here.
        getCheckRes().Clear();

        // Производим парсинг полученного документа
        setSberResDoc(check);
        CheckRes cr=getCheckRes();

        if (getSettings().showDebugToasts) {
            if (cr.getDocument() != null) {
                _activity.showInformation("FiskDoc: " + cr.getDocument());
            }
        }

        // Reconciliation slips are checked first; they are reprinted as plain text and never reach
        // the payment branches.
        String Prm="Сверка итогов";
        String p=cr.getParam(Prm);
        if (p!=null){
            if (cr.getDocument()!=null) {
                callPrintDoc(cr.getDocument());
            }
            cr.Clear();
            return;
        }

        Prm="Оплата";
        p=cr.getParam(Prm);
        if (p!=null){
            if (!p.contains("ОТКАЗ")) {// транзакция прошла нормально

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_OK, 0, "SBERSERVICES_OK"));
                    }
                }).start();

                if (setUnknownCardInSberResDoc()){
                    // карта не распознана - вид оплаты берем из документа
                    setPayCurTitleFromCheckRes(getCheckRes());
                }
                printCheck();// перейдем к распечатыванию и сохранению чека
            }
            else{ // транзакция не прошла - ничего не делаем, только сообщение покажем
                if (getSettings().showToasts) {
                    _activity.showInformation(12);
                    // _voidinprocess is set only together with the toast; when showToasts is off,
                    // a declined payment changes nothing.
                    _voidinprocess=true;
                    final String s=PayTermMessages.getInscance().getString(12);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_PAYMENTCANCEL, s));
                        }
                    }).start();
                }
                // возвращаемся к кнопкам оплаты
            }
            return;
        }

        // "Отмена" is tried first; a missing or empty value falls back to "Возврат".
        Prm="Отмена";
        p=cr.getParam(Prm);
        if (p==null || p.length()==0){
            Prm="Возврат";
            p = cr.getParam(Prm);
        }

        // A null or empty value on both keys means the slip is neither kind, and nothing more
        // happens.
        if (p!=null && p.length()>0){
            if (!p.contains("ОТКАЗ")) {
                // транзакция прошла нормально - вызов отмены
                aQsiDataController dataController = aQsiDataController.getInstance();
                aQsiOrder order = dataController.getaQsiOrder();
                if (order!=null){
                    aQsiOrderInProcess oip = aQsiOrderInProcessStorage.getInstance().getInfo(order.getVisit(),order.getSeat());
                    if (oip!=null){
                        oip.state= TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD;
                        aQsiOrderInProcessStorage.getInstance().update();
                    }
                }
                // Passing true makes the per-mode cancel routine take the last-check refund path.
                cancelCheck(true);
            }
            else { // транзакция не прошла - выведем сообщение
                if (getSettings().showToasts) {// только сообщение
                    _activity.showInformation(11);
                    final String s= PayTermMessages.getInscance().getString(11);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_REFUNDCANCEL, s));
                        }
                    }).start();
                }
                // возвращаемся к кнопкам оплаты
            }
        }
    }

    /**
     * Records the RRN of a finished transaction through completeTransaction.
     */
    @Override
    public void _onTransactionCompleted(final String rrn) {
        completeTransaction("onTransactionCompleted",rrn,true);
    }

    /**
     * Passes AddCheckItemJSON as false, so completeTransaction returns at once and nothing is
     * recorded.
     */
    @Override
    public void _onReconciliationCompleted() {
        completeTransaction("onReconciliationCompleted",null,false);
    }

    /**
     * Shows the error code and text and reports them remotely. In FastCheck mode, if the current
     * record is still NONE (no check printed yet), it voids the order on a worker thread.
     */
    @Override
    public void _onTransactionError(final int errorCode, final String error) {
        _activity.showActivity();
        _activity.showLongInformation("errorcode:" + errorCode + " - error: " + error);

        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SBERSERVICES_TRANSACTIONERROR, errorCode, error));
            }
        }).start();

        final aQsiDataController dataController = aQsiDataController.getInstance();
        aQsiOrder order = dataController.getaQsiOrder();
        final aQsiOrderInProcess oip=order!=null?aQsiOrderInProcessStorage.getInstance().getInfo(order.getVisit(),order.getSeat()):null;
        // Restaurant mode leaves the order and record as they are after a transaction error.
        if (dataController.getMode()== PaymentDataController.enWorkMode.FastCheck) {
            if (oip!=null){
                if (oip.state== TerminalOrderInProcess.enOrderState.NONE){// чек еще не напечатан
                    // удалим заказ рк7 из приложения чтобы сразу был виден новый
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            dataController.voidOrder(false, false);
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * When AddCheckItemJSON is true, a worker thread stores the RRN in _RRN and in the bank
     * result, then writes it to the current order's record. Restaurant mode stores it whatever its
     * value; FastCheck mode stores it only when it is non-empty.
     */
    private void completeTransaction(final String message, final String rrn, boolean AddCheckItemJSON){
        if (!AddCheckItemJSON){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                _RRN = rrn;
                setSberResRRN(rrn);

                final aQsiDataController dataController = aQsiDataController.getInstance();
                aQsiOrder order = dataController.getaQsiOrder();
                aQsiOrderInProcess oip=aQsiOrderInProcessStorage.getInstance().getInfo(order.getVisit(),order.getSeat());
                // The record is found by the loaded order's visit and seat, so an order must be
                // loaded when the bank callback arrives.
                if (dataController.getMode()== PaymentDataController.enWorkMode.Restaurant){
                    // нужно сохранить транзакцию
                    if (oip!=null){
                        oip.A_RRN = _RRN;
                        aQsiOrderInProcessStorage.getInstance().update();
                    }
                }
                else if (dataController.getMode()== PaymentDataController.enWorkMode.FastCheck) {
                    if (oip!=null){
                        if (_RRN.length()>0){
                            oip.A_RRN = _RRN;
                            aQsiOrderInProcessStorage.getInstance().update();
                        }
                    }
                }

                // Debug toasts include the RRN when there is one.
                if (getSettings().showDebugToasts){
                    // если разрешено то покажем уведомление
                    if (rrn!=null) {
                        _activity.showInformation(message + "\n" + rrn);
                    }
                    else{
                        _activity.showInformation(message);
                    }
                }
            }
        }).start();
    }

    /**
     * Prints text on a worker thread, framed by blank lines and a dash ruler. A failure only sends
     * a QUERYNUMBER_ERROR remote event and shows nothing.
     */
    private void callPrintDoc(String doc){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> prn=new ArrayList<>();
                prn.add("\n\n");
                prn.add("--------------------------------");
                prn.add(doc);
                prn.add("\n\n");
                PrintTextAQKCmd PrintTextAQKCmd_ = new PrintTextAQKCmd(MainActivity.mainactivity);
                PrintTextAQKCmd_.call(prn);
                PrintTextAQKCmd_.Wait();
                if(!PrintTextAQKCmd_.OK()) {
                    String s = _errorText = PrintTextAQKCmd_.getErrMessage();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.QUERYNUMBER_ERROR, -1, s));
                        }
                    }).start();
                }
            }
        }).start();
    }

    /**
     * Runs after an approved payment slip. It tells the AIDL client, if one is bound, that
     * printing is done, stores the current pay title on the record, and starts the fiscal check.
     * Any exception is only printed as a stack trace.
     */
    private void printCheck() {
        try {
            if (getUposClientAidlInterface() != null) {
                getUposClientAidlInterface().printCompleted(true);
            }

            // Сохранение чека из getCheckRes() не понадобится. Сохраняем aQsiOrder order
            final aQsiDataController dataController = aQsiDataController.getInstance();
            aQsiOrder order = dataController.getaQsiOrder();
            if (order != null) {
                aQsiOrderInProcess oip = aQsiOrderInProcessStorage.getInstance().getInfo(order.getVisit(), order.getSeat());
                if (oip != null) {
                    // The title is set in memory without update(); callPrintFiscCheck persists the
                    // record only when its check succeeds.
                    oip.curTitle = getPayCurTitle();
                }
            }

            // Moves the fiscal print to a worker thread.
            callPrintFiscCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared between checkShiftIsAboutToBeClosed and its worker thread. It is volatile so the
     * polling loop sees the worker's write, and -100 means no answer yet.
     */
    private volatile long _sec;
    /**
     * Returns the seconds until the terminal shift expires. If the day status is "Закрыта" the
     * result is 3600. If it is "Открыта" with zero millis left the result is -1. Otherwise
     * millisToShiftExpiration is divided by 1000 and truncated, so 299 900 ms gives 299. A failed
     * read returns 0.
     */
    private long getSecUpToShiftEnd(){
        long ret=0;

        DevStateAQKCmd DevStateAQKCmd_ = new DevStateAQKCmd(_activity.getActivity());
        aQsiDevState DevState_ = new aQsiDevState();

        DevStateAQKCmd_.call(DevState_);
        DevStateAQKCmd_.Wait();
        // dayStatus is read with length() without a null check, so a successful state read must
        // supply a non-null string.
        if (DevStateAQKCmd_.OK()){
            if (DevState_.dayStatus.length()>0 && DevState_.dayStatus.equals("Закрыта")){
                return 3600;
            }
            else if (DevState_.dayStatus.length()>0 && DevState_.dayStatus.equals("Открыта") && DevState_.millisToShiftExpiration==0){
                return -1;
            }
            else{
                // A closed day falls into the branch above with 3600, which is above the default
                // 300-second threshold, so payments are not blocked by it.
                return (long)(DevState_.millisToShiftExpiration/1000.0);
            }
        }
        else{
            String s=_errorText = DevStateAQKCmd_.getErrMessage();
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "DevStateAQKCmd");
        }
        return ret;
    }


    /**
     * Returns false, after showing message 62 and optionally logging, when the interface's static
     * check reports the shift is about to close. True means payment may go on, which is why the
     * callers negate it.
     */
    private boolean checkRK7ShiftIsAboutToBeClosed(){
        if (IFiscRegComproller.checkRK7ShiftIsAboutToBeClosed()) {
            if (LoginInfo.getInstance().settings != null &&
                    LoginInfo.getInstance().settings.LOG != null) {
                if (LoginInfo.getInstance().settings.LOG.rk7termshift) {
                    LocalLog.append(BaseLogItem.enEventType.TMS_SHIFTISABOUTTOBECLOSED);
                }
            }
            _activity.showInformation(62);
            return false;
        }
        return true;
    }

    /**
     * Runs getSecUpToShiftEnd on a thread and polls for up to 50 × 200 ms, about 10 seconds. The
     * result is false when no answer came, and true when the shift has expired (-1) or fewer than
     * CheckSecBeforeShiftEnd seconds remain. For example, 120 seconds left with the default 300
     * gives true and shows message 78 formatted with 300.
     */
    public boolean checkShiftIsAboutToBeClosed(){
        // The sentinel is reset before the worker starts, so an answer from an earlier call cannot
        // be mistaken for this one.
        _sec=-100;
        new Thread(new Runnable() {
            @Override
            public void run() {
                _sec=getSecUpToShiftEnd();
            }
        }).start();
        // The loop stops as soon as the worker writes any value other than -100.
        for (int i=0;i<50 && _sec==-100;i++){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // On a timeout, message 21 is shown but false is returned, so the callers go on as if
        // enough time remained.
        if (_sec==-100){// ошибка чтения статуса терминала
            _activity.showInformation(21);
            if (LoginInfo.getInstance().settings!=null &&
                    LoginInfo.getInstance().settings.LOG!=null) {
                if (LoginInfo.getInstance().settings.LOG.termshift) {
                    LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_READTERMSTATE);
                }
            }
            return false;
        }
        else if (_sec==-1){// смена открыта, время до ее окончания истекло
            if (LoginInfo.getInstance().settings!=null &&
                    LoginInfo.getInstance().settings.LOG!=null) {
                if (LoginInfo.getInstance().settings.LOG.termshift) {
                    LocalLog.append(BaseLogItem.enEventType.LLOG_TERM_SHIFTISABOUTTOBECLOSED);
                }
            }
            _activity.showInformation(75);
            return true;
        }
        else {
            // смотрим что времени достаточно
            int CheckSecBeforeShiftEnd=300;
            if (LoginInfo.getInstance().settings!=null && LoginInfo.getInstance().settings.MOBCASSA!=null){
                CheckSecBeforeShiftEnd=LoginInfo.getInstance().settings.MOBCASSA.CheckSecBeforeShiftEnd;
            }
            // A failed state read reaches this branch as 0 and so also counts as too little time.
            if (_sec<CheckSecBeforeShiftEnd){
                if (LoginInfo.getInstance().settings!=null &&
                        LoginInfo.getInstance().settings.LOG!=null) {
                    if (LoginInfo.getInstance().settings.LOG.termshift) {
                        LocalLog.append(BaseLogItem.enEventType.LLOG_TERM_SHIFTISABOUTTOBECLOSED);
                    }
                }
                // Message 78 is a format string that receives the threshold in seconds.
                String s= String.format(PayTermMessages.getInscance().getString(78),CheckSecBeforeShiftEnd);
                _activity.showInformation(s);
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the terminal shift on the caller's thread. It reads the device state and refuses if
     * the day is already "Закрыта", then runs reconciliation and the Z-report close in that order.
     * It stops at the first failure, leaving the text in _errorText, and logs the start and end
     * when termshift logging is on.
     */
    public boolean closeTermShift(final Activity activity) {
        DevStateAQKCmd DevStateAQKCmd_ = new DevStateAQKCmd(activity);
        aQsiDevState DevState_ = new aQsiDevState();

        DevStateAQKCmd_.call(DevState_);
        DevStateAQKCmd_.Wait();

        if (!DevStateAQKCmd_.OK()){
            _errorText = DevStateAQKCmd_.getErrMessage();
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_CLOSETERMSHIFT, _errorText);
            return false;
        }
        // Message 64 becomes the error text, so startTerminalShiftCloseThread shows it to the
        // user.
        if (DevState_.dayStatus!=null && DevState_.dayStatus.length()>0 && DevState_.dayStatus.equals("Закрыта")){
            _errorText = PayTermMessages.getInscance().getString(64);
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_CLOSETERMSHIFT, _errorText);
            return false;
        }

        if (LoginInfo.getInstance().settings!=null && LoginInfo.getInstance().settings.LOG!=null) {
            if (LoginInfo.getInstance().settings.LOG.termshift) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_CALLCLOSETERMSHIFT);
            }
        }

        // Reconciliation must succeed before the shift is closed; if it fails, the Z-report
        // command is never sent.
        ReconciliationAQKCmd ReconciliationAQKCmd_ = new ReconciliationAQKCmd(activity);
        ReconciliationAQKCmd_.call();
        ReconciliationAQKCmd_.Wait();
        if (!ReconciliationAQKCmd_.OK()){
            _errorText = ReconciliationAQKCmd_.getErrMessage();
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_CLOSETERMSHIFT, _errorText);
            return false;
        }

        CloseShiftZRepAQKCmd CloseShiftZRepAQKCmd_= new CloseShiftZRepAQKCmd(activity);
        CloseShiftZRepAQKCmd_.call();
        CloseShiftZRepAQKCmd_.Wait();

        if(!CloseShiftZRepAQKCmd_.OK()) {
            _errorText = CloseShiftZRepAQKCmd_.getErrMessage();
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_CLOSETERMSHIFT, _errorText);
            return false;
        }
        if (LoginInfo.getInstance().settings!=null && LoginInfo.getInstance().settings.LOG!=null) {
            if (LoginInfo.getInstance().settings.LOG.termshift) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_TERMSHIFTCLOSED);
            }
        }
        return true;
    }

    /**
     * Runs closeTermShift on the static instance in a new thread and shows the error text on
     * failure. The catch covers only starting the thread, not errors inside run.
     */
    public static void startTerminalShiftCloseThread(final IShowInformation inf){
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!_Instance.closeTermShift(inf.getActivity())){
                        inf.showInformation(_Instance.getErrorText());
                    }
                }
            }).start();
        }
        catch (Exception ex){
            inf.showInformation(ex.toString());
        }
    }

    /**
     * Asks for confirmation. On yes, only a user whose cando.closecommonshift equals 1 starts the
     * close thread; anyone else gets a second dialog with message 33. Returns "" once the dialog
     * is shown, or the exception text if building it fails.
     */
    public static String showShiftCloseDialog(final Activity activity, final IShowInformation inf) {
        try {
            final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(PayTermMessages.getInscance().getString(34)).setMessage(PayTermMessages.getInscance().getString(35));
            adb.setPositiveButton("Да", new DialogInterface.OnClickListener(){
                public void onClick(final DialogInterface dialog, final int which) {

                    final LoginInfo loginInfo= LoginInfo.getInstance();
                    // A null loginInfo or cando is treated as lacking the right.
                    if (loginInfo!=null && loginInfo.cando!=null && loginInfo.cando.closecommonshift==1) {
                        startTerminalShiftCloseThread(inf);
                    }
                    else{
                        final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                        adb.setTitle(PayTermMessages.getInscance().getString(34)).setMessage(PayTermMessages.getInscance().getString(33));
                        adb.setPositiveButton("Да", new DialogInterface.OnClickListener(){
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        });
                        adb.show();
                    }
                    dialog.dismiss();
                }
            });
            adb.setNegativeButton("Нет", new DialogInterface.OnClickListener(){
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            adb.show();
            return "";
        }
        catch (Exception ex){
            return ex.toString();
        }
    }

    public PaymentSettings getSettings(){
        return _settings;
    }

    /**
     * Full refund: bLastCheck is false, so the per-mode routine refunds by the stored document
     * number rather than the last check.
     */
    @Override
    public void callRefund(final String visitID, final String orderID, final String seat) {
        _callRefund(visitID, orderID, seat, false, _bDeleteAfter);
    }

    // возврат отмена последнего чека
    @Override
    public void callRefundLast(final String visitID, final String orderID, final String seat) { // возврат только последнего чека
        // Same as callRefund but with bLastCheck true, which selects RefundLastAQKCmd in the
        // per-mode routines.
        _callRefund(visitID, orderID, seat, true, _bDeleteAfter);
    }

    /**
     * Kept in fields because cancelCheckRestaurant and cancelCheckFastCheck run later on another
     * thread and read these ids to find the record.
     */
    private String _refundVisitID;
    private String _refundSeat;
    /**
     * Saves the ids, then on a worker thread checks that a matching record exists for the current
     * mode before calling cancelCheck.
     */
    private void _callRefund(final String visitID, final String orderID, final String seat, final boolean bLastCheck,final boolean bDeleteAfter) {
        _refundVisitID=visitID;
        _refundSeat=seat;
        new Thread(new Runnable() {
            @Override
            public void run() {
                aQsiOrderInProcessStorage oips=aQsiOrderInProcessStorage.getInstance();
                if (oips==null){
                    _activity.showInformation(PayTermMessages.getInscance().getString(32));
                    return;
                }
                aQsiDataController dataController = aQsiDataController.getInstance();
                // Restaurant refunds need a record for this visit and seat, whether or not an
                // order is loaded.
                if (dataController.getMode()== PaymentDataController.enWorkMode.Restaurant) {

                    aQsiOrder order = dataController.getaQsiOrder();
                    if (order!=null) {
                        aQsiOrderInProcess oip = oips.getInfo(Long.parseLong(visitID), Integer.parseInt(seat));
                        if (oip == null) {
                            _activity.showInformation(PayTermMessages.getInscance().getString(31, visitID));
                            return;
                        }

                        cancelCheck(bLastCheck);
                    }
                    else{
                        aQsiOrderInProcess oip = oips.getInfo(Long.parseLong(_refundVisitID), Integer.parseInt(_refundSeat));
                        if (oip == null) {
                            _activity.showInformation(PayTermMessages.getInscance().getString(31, visitID));
                            return;
                        }

                        cancelCheck(bLastCheck);
                    }
                }
                else if (dataController.getMode()== PaymentDataController.enWorkMode.FastCheck) {
                    // With no order loaded, a FastCheck refund is allowed only for a record
                    // already marked RK7_PAYD_CANCELD, as refundOrder does after deleting the
                    // receipt; any other state shows message 30.
                    aQsiOrder order = dataController.getaQsiOrder();
                    if (order==null){
                        aQsiOrderInProcess oip=oips.getInfo(Long.parseLong(_refundVisitID),0);
                        if (oip==null) {
                            _activity.showInformation(PayTermMessages.getInscance().getString(31, Long.parseLong(_refundVisitID)));
                            return;
                        }
                        if (oip.state== TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD){
                            cancelCheck(bLastCheck);
                        }
                        else{
                            _activity.showInformation(PayTermMessages.getInscance().getString(30));
                            return;
                        }
                    }
                    else {
                        aQsiOrderInProcess oip = oips.getInfo(order.getVisit(), 0);
                        if (oip == null) {
                            _activity.showInformation(PayTermMessages.getInscance().getString(31, order.getVisit()));
                            return;
                        }

                        if (oip != null) {
                            cancelCheck(bLastCheck);
                            return;
                        }

                        String RRN;
                        String sum;

                        if (oip.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED
                                || (oip.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED && oip.curTitle.equals("CASH"))
                                || (oip.state == TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD && oip.curTitle.equals("CASH"))) { // Оплата была наличными.

                            cancelCheck(bLastCheck);
                            return;
                        }
                        else if (oip.A_RRN==null && !oip.curTitle.equals("CASH")){// Оплата не проходила через банковские сервисы
                            _activity.showInformation(PayTermMessages.getInscance().getString(27, order.getVisit()));
                            return;
                        }
                        else if (oip.state==TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_CANCELD) { // Оплата уже отменена
                            _activity.showInformation(PayTermMessages.getInscance().getString(24));
                            cancelCheck(bLastCheck);
                            return;
                        }
                        else{
                            RRN=oip.A_RRN;
                            sum=String.valueOf(order.getAmount());
                        }

                        if (RRN != null && RRN.length() != 0 && sum.length() != 0) {
                            _activity.showInformation("Начат возврат для rrn " + RRN + " на сумму " + sum);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            cancelCheck(bLastCheck);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs only when Config.checkSberInstalled() is true; the AIDL call is made on a worker thread
     * and any exception is only printed.
     */
    @Override
    public void startReconciliation() { // запуск сверки терминала
        if (Config.checkSberInstalled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getUposClientAidlInterface().startReconciliation(true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Closes the pay form through aQsiActivity's static helper.
     */
    @Override
    public void CloseActivity(){
        aQsiActivity.CloseaQsiActivity();
    }

    /**
     * Must be called by the pay form before the Restaurant card payment, which builds its command
     * on this activity.
     */
    public void setPaymentActivity(aQsiActivity paymentactivity){
        _paymentactivity=paymentactivity;
    }

    /**
     * Returns the last-constructed controller, or null before any construction.
     */
    public static aQsiController getInstance(){
        return _Instance;
    }

    /**
     * Forwards to the ISber default setter.
     */
    @Override
    public void _setSberServicesAvailable(boolean bAvailable){
        setSberServicesAvailable(bAvailable);
    }

    /**
     * Prints free text on a worker thread. When settings.AQSI.Use is on, message 42 (or
     * RK7CashFooter if that message is empty) goes above the text and message 43 (or
     * RK7CashHeader) below it. Null or empty text prints nothing.
     */
    @Override
    public void printTextOnPaper(String textPrint) {
        final String textForPrinting=textPrint;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (textForPrinting!=null && textForPrinting.length()!=0) {

                    String strToAddBefore="";
                    String strToAddAfter="";

                    LoginInfo loginInfo = LoginInfo.getInstance();
                    // Without AQSI settings or with Use off, the text is printed between rulers
                    // only.
                    if (loginInfo.settings!=null && loginInfo.settings.AQSI!=null && loginInfo.settings.AQSI.Use) {
                        String s = PayTermMessages.getInscance().getString(42);
                        if (s.length() == 0) {
                            if (loginInfo.settings.AQSI.RK7CashFooter != null
                                    && loginInfo.settings.AQSI.RK7CashFooter.length() > 0) {
                                s = loginInfo.settings.AQSI.RK7CashFooter;
                            }
                        }
                        strToAddAfter = s;
                        s = PayTermMessages.getInscance().getString(43);
                        if (s.length() == 0) {
                            if (loginInfo.settings.AQSI.RK7CashHeader != null
                                    && loginInfo.settings.AQSI.RK7CashHeader.length() > 0) {
                                s = loginInfo.settings.AQSI.RK7CashHeader;
                            }
                        }
                        strToAddBefore = s;
                    }

                    // If the text formats to nothing at width 32, message 26 is shown with the
                    // original text and nothing is printed.
                    String formatedText=Utilities.str2strings(textForPrinting,32);
                    if (formatedText.length()>0) {// после приведения к ширине строки текст не пустой
                        ArrayList<String> prn = new ArrayList<>();
                        prn.add("\n\n");
                        if (strToAddAfter.length()>0) {
                            prn.add(strToAddAfter);
                        }
                        prn.add("--------------------------------");
                        prn.add(formatedText);
                        prn.add("--------------------------------");
                        if (strToAddBefore.length()>0){
                            prn.add(strToAddBefore);
                        }
                        prn.add("\n\n\n\n\n\n\n");

                        PrintTextAQKCmd PrintTextAQKCmd_ = new PrintTextAQKCmd(MainActivity.mainactivity);
                        PrintTextAQKCmd_.call(prn);
                        PrintTextAQKCmd_.Wait();

                        if (!PrintTextAQKCmd_.OK()) {
                            final String s = _errorText = PrintTextAQKCmd_.getErrMessage();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.QUERYNUMBER_ERROR, -1, s));
                                }
                            }).start();
                        }
                    }
                    else{
                        MainActivity.mainactivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(26,textForPrinting));
                            }
                        });
                    }
                }
            }
        }).start();
    }


    /**
     * Static refund by number. byWhat 3 refunds the newest record using its A_fd and then
     * continues as byWhat 2. byWhat 1 looks the record up by slip number, and any other value by
     * document number. With UseCashReturn on, the receipt is deleted on the server before the
     * terminal refund starts through callRefund.
     */
    static public void refundOrder(final int byWhat, final String docNum, final String PWD){

        // Stored on the instance before the thread starts; the same PWD value is also passed
        // straight to deleteReceipt.
        getInstance()._PWD=PWD;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A local copy, because the byWhat parameter is final and the last-check case
                // needs to change it.
                int _byWhat=byWhat;
                final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
                if (oips==null){
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(39));
                    return;
                }

                int slipnum=0;
                // An empty storage shows the same message 39 as a missing one.
                if (oips.Items.size()==0){
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(39));
                    return;
                }

                if (_byWhat==3){// возврат последнего чека, значение берем из oips
                    aQsiOrderInProcess oip=oips.getLastOrder();
                    if (oip==null){
                        MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(68));
                        return;
                    }
                    try {
                        // For example, a last record with A_fd "15" gives slipnum 15, which is
                        // then looked up with getByDocNum. A non-numeric A_fd shows message 36.
                        slipnum=Integer.parseInt(oip.A_fd);
                        _byWhat=2;
                    }
                    catch (Exception ex){
                        MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(36));
                        return;
                    }
                }
                else {
                    try {
                        slipnum = Integer.parseInt(docNum);
                    } catch (Exception ex) {
                        MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(36));
                        return;
                    }
                }
                final aQsiOrderInProcess oip;
                // Only 1 selects the slip-number lookup; 2, the converted 3, and any other value
                // use the document number.
                if (_byWhat==1){
                    oip = oips.getBySlipNum(slipnum);
                }
                else{
                    oip = oips.getByDocNum(slipnum);
                }

                // Message 38 or 40 reports a number that was not found, depending on the lookup
                // used. A FINISHED or RK7_TOSEND_PAYD_CANCEL_GO record shows message 37 instead.
                if (oip==null){

                    if (_byWhat==1){
                        MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(38));
                    }
                    else{
                        MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(40));
                    }
                    return;
                }
                else if (oip.state== TerminalOrderInProcess.enOrderState.FINISHED ||
                        oip.state== TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL_GO){
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(37));
                    return;
                }

                // A record from a different shift number than DataController reports cannot be
                // refunded here (message 76).
                if (oip.RK7shiftNumber!=DataController.getInstance().getRK7ShiftNumber()){
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(76));
                    return;
                }

                LoginInfo loginInfo= LoginInfo.getInstance();
                final aQsiDataController dataController = aQsiDataController.getInstance();
                if (loginInfo!=null && loginInfo.settings!=null && loginInfo.settings.AQSI!=null &&
                       loginInfo.settings.AQSI.UseCashReturn && loginInfo.waiter!=null) {

                    // Mode Undef is resolved the same way as in fiscPrintOk, before it is passed
                    // to deleteReceipt as the restaurant flag.
                    if (dataController.getMode()== PaymentDataController.enWorkMode.Undef){
                        dataController.setMode( loginInfo.mode.equals("Fastfood")?
                                PaymentDataController.enWorkMode.FastCheck :
                                PaymentDataController.enWorkMode.Restaurant);
                    }

                    // удалим заказ
                    if (dataController.deleteReceipt(loginInfo.waiter.id,oip.visit,oip.order,PWD,getInstance()._bDeleteAfter,
                            dataController.getMode()== PaymentDataController.enWorkMode.Restaurant)) {

                        // The data controller is reloaded from the record's CalcOrder2 and
                        // Bindings, so the refund works on this order and not on whatever was
                        // loaded before.
                        dataController.Clear();
                        dataController.setCalcOrder2AndBindings(oip.seat,oip.CalcOrder2,oip.Bindings);
                        final aQsiOrder order = dataController.getaQsiOrder();
                        order.setPayCash(oip.curTitle.equals("CASH"));
                        // Marking RK7_PAYD_CANCELD before the refund means that if the refund
                        // fails, a later attempt whose server delete fails can still reach
                        // callRefund through the else branch.
                        if (oip.state!= TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD) {
                            oip.state= TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD;
                            oips.update();
                        }
                        getInstance().callRefund(String.valueOf(order.getVisit()),String.valueOf(order.getOrder()),Integer.toString(oip.seat));
                    }
                    else{

                        // A failed delete still refunds when the receipt was already cancelled
                        // earlier; otherwise the server's error text is shown.
                        if (oip.state== TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD) {
                            getInstance().callRefund(String.valueOf(oip.visit),String.valueOf(oip.order),String.valueOf(oip.seat));
                            dataController.errorClear();
                        }
                        else{
                            MainActivity.mainactivity.showInformation(dataController.getErrorMsg());
                            dataController.errorClear();
                        }
                    }
                }
                else{
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(39));
                }
            }
        }).start();
    }

    /**
     * Frames the formatted number with dash rulers. StrBeforeSeqNum and StrAfterSeqNum add that
     * many " \n" pairs as one extra line before and after; for example, 2 adds " \n \n". Zero or
     * missing settings add nothing.
     */
    private ArrayList<String> fromSeqNum(final String formatedSeqNum){
        ArrayList<String> prn = new ArrayList<>();

        String strToAddBefore="";
        String strToAddAfter="";

        LoginInfo loginInfo=LoginInfo.getInstance();

        // A negative count also adds nothing, because the loop does not run.
        if (loginInfo.settings!=null && loginInfo.settings.AQSI!=null && loginInfo.settings.AQSI.StrBeforeSeqNum!=0) {
            for (int i = 0; i < loginInfo.settings.AQSI.StrBeforeSeqNum; i++) {
                strToAddBefore += " \n";
            }
        }

        if (strToAddBefore.length()>0) {
            prn.add(strToAddBefore);
        }

        prn.add("--------------------------------");
        prn.add(formatedSeqNum);
        prn.add("--------------------------------");

        // The padding after the number works the same way as the padding before.
        if (loginInfo.settings!=null && loginInfo.settings.AQSI!=null && loginInfo.settings.AQSI.StrAfterSeqNum!=0) {
            for (int i = 0; i < loginInfo.settings.AQSI.StrAfterSeqNum; i++) {
                strToAddAfter += " \n";
            }
        }

        if (strToAddAfter.length()>0) {
            prn.add(strToAddAfter);
        }

        return prn;
    }

    /**
     * Prints on the calling thread, since both callers already run it inside a worker thread.
     */
    private void _printSeqNum(final String seqNum) {
        // Empty output at width 32 shows message 26 with the raw number instead of printing.
        final String formatedSeqNum = Utilities.str2strings(seqNum,32);
        if (formatedSeqNum.length()>0) {
            ArrayList<String> prn = fromSeqNum(formatedSeqNum);
            PrintTextAQKCmd PrintTextAQKCmd_ = new PrintTextAQKCmd(_activity.getActivity());
            PrintTextAQKCmd_.call(prn);
            PrintTextAQKCmd_.Wait();
            if (!PrintTextAQKCmd_.OK()) {
                final String s = _errorText = PrintTextAQKCmd_.getErrMessage();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.QUERYNUMBER_ERROR, -1, s));
                    }
                }).start();
            }
        }
        else{
            MainActivity.mainactivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(26,seqNum));
                }
            });
        }
    }

    /**
     * Reprints the number that the FastCheck success paths saved under "seqNum"; message 25 is
     * shown when nothing was saved.
     */
    public void printSeqNumAgain(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String seqNum=ParamsStorage.getParameter("seqNum");
                if (seqNum!=null && seqNum.length()!=0){
                    _printSeqNum(seqNum);
                }
                else{
                    MainActivity.mainactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(25));
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Request code passed to startActivityForResult when openPayForm launches aQsiActivity.
     */
    @Override
    public int getActivityID(){
        return 4444;
    }

    /**
     * Logs the navigation if enabled, then on the UI thread starts aQsiActivity with the who,
     * visit, order, seat and checkRights extras. Mode is read on the UI thread when the Runnable
     * runs, not when openPayForm is called.
     */
    private void openPayForm(final CallPayData paydata, final int checkRights) {
        if (LoginInfo.getInstance().settings!=null && LoginInfo.getInstance().settings.LOG!=null) {
            if (LoginInfo.getInstance().settings.LOG.navigation) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_OPENPAYFORM);
            }
        }
        MainActivity.mainactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.mainactivity, aQsiActivity.class);
                // In Restaurant mode the extras come directly from paydata, including its seat.
                if (aQsiDataController.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant) {
                    intent.putExtra("who", paydata.who);
                    intent.putExtra("visit", paydata.visit);
                    intent.putExtra("order", paydata.order);
                    intent.putExtra("seat", paydata.seat);
                    intent.putExtra("checkRights", checkRights);
                } else if (aQsiDataController.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
                    // FastCheck takes the extras from the payload's first order when a payload
                    // exists, and otherwise from the data controller. The seat is 0 in both cases.
                    // A payload with no orders starts nothing.
                    if (paydata != null && paydata.ffdata != null) {
                        FastCheckData.CMDOrder order = paydata.ffdata.orders.length > 0 ? paydata.ffdata.orders[0] : null;
                        if (order == null) {
                            return;
                        }
                        intent.putExtra("who", order.waiter);
                        intent.putExtra("visit", order.visit);
                        intent.putExtra("order", order.order);
                        intent.putExtra("seat", 0);
                        intent.putExtra("checkRights", checkRights);
                    } else {
                        intent.putExtra("who", aQsiDataController.getInstance().getWaiter());
                        intent.putExtra("visit", aQsiDataController.getInstance().getVisit());
                        intent.putExtra("order", aQsiDataController.getInstance().getOrder());
                        intent.putExtra("seat", 0);
                        intent.putExtra("checkRights", checkRights);
                    }
                } else {
                    return;
                }
                MainActivity.mainactivity.startActivityForResult(intent, getActivityID());
            }
        });
    }

    /**
     * Background version of the fiscal print for the loaded order, used after an approved slip or
     * when resuming a paid order. It adds a record if one is missing, shows a loader, and on
     * success marks the record FISC_CHECK_PRINTED with authtype "2". Unlike printFiscCheck it does
     * not copy terminal fields into the record or call fiscPrintOk.
     */
    private void callPrintFiscCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                aQsiController ppc = getInstance();

                final aQsiDataController dataController = aQsiDataController.getInstance();
                final aQsiOrderInProcessStorage oip = aQsiOrderInProcessStorage.getInstance();

                aQsiOrder order = dataController.getaQsiOrder();
                if (order != null) {
                    if (ppc.getSettings().showDebugToasts) { // если разрешено то покажем уведомление
                        if (order.transactionID != null) {
                            _activity.showInformation("Transaction: " + order.transactionID);
                        }
                    }

                    // Cash orders get the "CASH" pay title, which the refund paths later test to
                    // skip the bank RRN requirement.
                    if ( order.getPayCash()){
                        ppc.setPayCurTitle("CASH");
                    }

                    // A new record takes its sequence number from getSeqNum parsed as an int. If
                    // add fails, message 48 is shown and printing stops.
                    if (oip.getInfo(order.getVisit(), order.getSeat()) == null) {
                        if (!oip.add(order.getVisit(), order.getOrder(), 0, order.getSeat(), order.getWaiter(), Integer.parseInt(order.getSeqNum()), "", dataController.getCalcOrder2(), dataController.getBindings())) {
                            _activity.showInformation(PayTermMessages.getInscance().getString(48));
                            return;
                        }
                    }

                    final aQsiOrderInProcess info=oip.getInfo(order.getVisit(), order.getSeat());

                    MainActivity.mainactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.mainactivity.showLoading();
                        }
                    });

                    // As in printFiscCheck, the sequence-number block is added only in FastCheck
                    // mode.
                    boolean bff=aQsiDataController.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck;

                    ArrayList<String> serNo=null;

                    if (bff){
                        serNo=utilSerNoFromOrder(order);
                    }

                    // Надо сформировать чек
                    ArrayList<String> prn;
                    prn=info!=null?createCheckHeadet(order,info):new ArrayList<String>();
                    ArrayList<String> foot=createCheckFooter();

                    FiscalCheckAQKCmd FiscalCheckPMCmd_ = new FiscalCheckAQKCmd(_activity.getActivity());
                    FiscalCheckPMCmd_.call(order, info, serNo, prn, foot);
                    FiscalCheckPMCmd_.Wait();
                    // A failed command hides the loader and logs the error; the record keeps its
                    // earlier state.
                    if(!FiscalCheckPMCmd_.OK()) {
                        String s;
                        _errorText = FiscalCheckPMCmd_.getErrMessage();
                        if (FiscalCheckPMCmd_.getOnError()){
                            s="onError: "+_errorText;
                        }
                        else{
                            s=_errorText;
                        }
                        LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "FiscalCheckAQKCmd");

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                            }
                        }).start();

                        MainActivity.mainactivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.mainactivity.hideLoading();
                            }
                        });
                    } else {
                        // The same rule as in printFiscCheck: an empty fd means the payment did
                        // not happen.
                        if (order.fd!=null && order.fd.length()!=0){
                            if (info!=null && !info.papercopyOK){
                                final String errMessage = FiscalCheckPMCmd_.getErrMessage();
                                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, errMessage, "FiscalCheckAQKCmd");

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, errMessage));
                                    }
                                }).start();

                                MainActivity.mainactivity.showInformation(errMessage);
                            }

                            int fd=Integer.parseInt(info.A_fd);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FNCheckReadNumbers.setCurrentNumber(fd);
                                }
                            }).start();

                            // Persisting FISC_CHECK_PRINTED lets callPayOrder and callFFPayOrder
                            // send a later retry straight to fiscPrintOk.
                            if (info!=null) {
                                info.state = TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED;
                                info.authtype="2";
                                oip.update();

                                String s=(bff?"FD(ff): ":"FD(rest): ") +order.fd;
                                LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_OK,s, "FiscalCheckAQKCmd");
                            }

                            MainActivity.mainactivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.mainactivity.hideLoading();
                                }
                            });
                        }
                        else{
                            // если fd пустое то оплата не состоялась
                            String s="fd was not created";
                            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "FiscalCheckAQKCmd");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                                }
                            }).start();
                            // Only FastCheck voids the order when fd is missing.
                            if (bff){
                                dataController.voidOrder(false, false);
                            }
                            MainActivity.mainactivity.showInformation(s);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Restaurant refund, run on cancelCheck's worker thread using _refundVisitID and _refundSeat.
     * A bank RRN is needed unless the title is "CASH". On success the record is set to FINISHED
     * and, with _bDeleteAfter, the delete queue is started.
     */
    private void cancelCheckRestaurant(final boolean bLastCheck){

        LoginInfo.getInstance();
        final aQsiDataController dataController = aQsiDataController.getInstance();
        final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();

        aQsiOrderInProcess oip = oips.getInfo(Long.parseLong(_refundVisitID), Integer.parseInt(_refundSeat));
        if (oip == null) {
            _activity.showInformation(PayTermMessages.getInscance().getString(31, _refundVisitID));
            return;
        }

        // This refuses card payments that never got an RRN from the bank (message 27).
        if (oip.A_RRN == null && !oip.curTitle.equals("CASH")) {
            _activity.showInformation(PayTermMessages.getInscance().getString(27, _refundVisitID));
            return;
        }

        // The order is rebuilt from the record, so the refund does not depend on which order
        // happened to be loaded.
        dataController.setCalcOrder2AndBindings(Integer.parseInt(_refundSeat), oip.CalcOrder2, oip.Bindings);
        aQsiOrder order = dataController.getaQsiOrder();

        // A full refund first copies the stored terminal fields onto the order and refunds by
        // A_fd; the last-check path sends the order to RefundLastAQKCmd.
        if (!bLastCheck) {
            utilInfo2Order(oip, order);

            RefundAQKCmd RefundPMCmd_ = new RefundAQKCmd(MainActivity.mainactivity);
            RefundPMCmd_.call(Long.parseLong(oip.A_fd));// возврат по номеру ФД заказа
            RefundPMCmd_.Wait();
            // A non-empty error message counts as failure even when OK() is true.
            if (!RefundPMCmd_.OK() || (RefundPMCmd_.getErrMessage() != null && RefundPMCmd_.getErrMessage().length() > 0)) {
                String s;
                _errorText = RefundPMCmd_.getErrMessage();
                if (RefundPMCmd_.getOnError()){
                    s="onError: "+_errorText;
                }
                else{
                    s=_errorText;
                }
                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "RefundAQKCmd");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                    }
                }).start();

                return;
            } else {
                // удалим заказ
                oip.state = TerminalOrderInProcess.enOrderState.FINISHED;
                oips.update();
                // startDeleteQueue runs only after FINISHED has been persisted.
                if (_bDeleteAfter) {
                    dataController.startDeleteQueue();
                }
            }
        }
        else{
            // REFUND_TOCALL is persisted before the command runs, so the stored record shows the
            // refund was started even if the command never reports back.
            oip.state= TerminalOrderInProcess.enOrderState.REFUND_TOCALL;
            oips.update();
            // отмена последнего чека
            RefundLastAQKCmd RefundLastAQKCmd_ = new RefundLastAQKCmd(_activity.getActivity());
            RefundLastAQKCmd_.call(order);
            RefundLastAQKCmd_.Wait();
            if (!RefundLastAQKCmd_.OK()){
                String s = _errorText = RefundLastAQKCmd_.getErrMessage();
                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "RefundLastAQKCmd");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                    }
                }).start();

                return;
            }
            else {
                // удалим заказ
                oip.state = TerminalOrderInProcess.enOrderState.FINISHED;
                oips.update();
                if (_bDeleteAfter) {
                    dataController.startDeleteQueue();
                }
            }
        }
    }

    /**
     * FastCheck refund, run on cancelCheck's worker thread. With no order loaded, it works from
     * _refundVisitID and _refundSeat. With an order loaded, the record needs an RRN and must be
     * RK7_PAYD_CANCELD or FISC_CHECK_PRINTED. It then refunds, persists FINISHED, voids the order,
     * and starts a new one.
     */
    private void cancelCheckFastCheck(final boolean bLastCheck){

        LoginInfo loginInfo= LoginInfo.getInstance();
        final aQsiDataController dataController = aQsiDataController.getInstance();
        final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();

        final aQsiOrder order = dataController.getaQsiOrder();
        aQsiOrderInProcess oip;
        // A loaded order is matched to its record with seat 0, while the path without an order
        // uses the saved refund seat.
        if (order!=null){
            oip=oips.getInfo(order.getVisit(),0);
            if (oip==null) {
                _activity.showInformation(PayTermMessages.getInscance().getString(31,order.getVisit()));
                return;
            }
        }
        else{
            oip=oips.getInfo(Long.parseLong(_refundVisitID),Integer.parseInt(_refundSeat));
            if (oip==null){
                _activity.showInformation(PayTermMessages.getInscance().getString(31,_refundVisitID));
                return;
            }
            // Only an RK7_PAYD_CANCELD record is refunded on the terminal by A_fd here; records in
            // other states skip straight to being voided on the server.
            if (oip.state== TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD){
                try {
                    RefundAQKCmd RefundPMCmd_ = new RefundAQKCmd(MainActivity.mainactivity);
                    RefundPMCmd_.call(Long.parseLong(oip.A_fd));
                    RefundPMCmd_.Wait();
                    if (!RefundPMCmd_.OK() || (RefundPMCmd_.getErrMessage() != null && RefundPMCmd_.getErrMessage().length() > 0)) {
                        String s;
                        _errorText = RefundPMCmd_.getErrMessage();
                        if (RefundPMCmd_.getOnError()){
                            s="onError: "+_errorText;
                        }
                        else{
                            s=_errorText;
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                            }
                        }).start();
                        return;
                    }
                }
                catch (Exception ex) {
                    Utilities.ShowLongToast(ex.toString());
                    ex.printStackTrace();
                    return;
                }
            }
            // Both branches void the order on the server; the last argument decides whether it is
            // also deleted.
            oip.state = TerminalOrderInProcess.enOrderState.FINISHED;
            loginInfo= LoginInfo.getInstance();
            if (_bDeleteAfter) {
                dataController.voidOrder(loginInfo.waiter.id, oip.visit, oip.order, true, true);
            }
            else{
                dataController.voidOrder(loginInfo.waiter.id, oip.visit, oip.order, true, false);
            }

            dataController.Clear();
            return;
        }

        // A record without an RRN never went through the bank, so no terminal refund is attempted
        // (message 27).
        if (oip.A_RRN == null) { // эта операция не проходила через банковскую систему
            _activity.showInformation(PayTermMessages.getInscance().getString(27,order.getVisit()));
            return;
        }

        // Records in any other state reach the end of the method without a refund or any message.
        if (oip.state== TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD || oip.state== TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) { // транзакция завершена успешно. запускаем возврат

            // getAmount is divided by 100 and shown with two decimals in the default locale. For
            // example, 15050 gives "150.50", or "150,50" where the locale uses a comma.
            String sSum = String.format("%.2f", order.getAmount() / 100.0);
            String sTr=" ";
            if (oip.A_transactionID!=null && oip.A_transactionID.length()>0){
                sTr=oip.A_transactionID;
            }

            _activity.showInformation(1,sTr,sSum);

            // A full refund copies the stored terminal fields onto the order and refunds by A_fd;
            // the last-check path uses RefundLastAQKCmd.
            if (!bLastCheck) {
                utilInfo2Order(oip, order);
                try {
                    // возврат заказа
                    oip.state= TerminalOrderInProcess.enOrderState.REFUND_TOCALL;
                    oips.update();
                    RefundAQKCmd RefundPMCmd_ = new RefundAQKCmd(MainActivity.mainactivity);
                    RefundPMCmd_.call(Long.parseLong(oip.A_fd));// возврат по номеру ФД заказа
                    RefundPMCmd_.Wait();
                    if (!(RefundPMCmd_.OK() ) || (RefundPMCmd_.getErrMessage()!=null && RefundPMCmd_.getErrMessage().length()>0)) {
                        String s;
                        _errorText = RefundPMCmd_.getErrMessage();
                        if (RefundPMCmd_.getOnError()){
                            s="onError: "+_errorText;
                        }
                        else{
                            s=_errorText;
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                            }
                        }).start();
                        return;
                    }
                }
                catch (Exception ex){
                    // An exception here is shown as a toast, and control still goes on to mark the
                    // record FINISHED below.
                    Utilities.ShowLongToast(ex.toString());
                    ex.printStackTrace();
                }
            }
            else{
                // возврат последнего чека
                oip.state= TerminalOrderInProcess.enOrderState.REFUND_TOCALL;
                // REFUND_TOCALL is persisted before the last-check command, as on the full-refund
                // path.
                oips.update();

                RefundLastAQKCmd RefundLastAQKCmd_ = new RefundLastAQKCmd(MainActivity.mainactivity);
                RefundLastAQKCmd_.call(order);
                RefundLastAQKCmd_.Wait();
                if (!RefundLastAQKCmd_.OK()){
                    final String s = _errorText = RefundLastAQKCmd_.getErrMessage();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                        }
                    }).start();
                    return;
                }
            }

            // удалим заказ
            oip.state= TerminalOrderInProcess.enOrderState.FINISHED;
            // FINISHED is persisted before the server void, so a failing void does not leave the
            // record looking refundable.
            oips.update();

            loginInfo= LoginInfo.getInstance();
            if (_bDeleteAfter) {
                dataController.voidOrder(loginInfo.waiter.id, oip.visit, oip.order, true, true);
            }
            else{
                // The four-argument voidOrder overload is used when the order is not to be deleted
                // afterwards.
                dataController.voidOrder(loginInfo.waiter.id, oip.visit, oip.order, true);
            }
            // The controller is cleared and a new order started, so the fast-check screen is ready
            // for the next sale.
            dataController.Clear();
            MainActivity.mainactivity.showActivity();
            MainActivity.mainactivity.callFFNewOrder();
        }
    }

    /**
     * Chooses the per-mode cancel routine on a new thread; Undef mode does nothing, and a missing
     * storage shows message 32.
     */
    private void cancelCheck( final boolean bLastCheck) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final aQsiDataController dataController = aQsiDataController.getInstance();
                    final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
                    if (oips==null){
                        _activity.showInformation(PayTermMessages.getInscance().getString(32));
                        return;
                    }
                    // The mode is read when the thread runs, so a mode change made between the
                    // call and the run decides which routine is used.
                    if (dataController.getMode() == PaymentDataController.enWorkMode.Restaurant) {
                        cancelCheckRestaurant(bLastCheck);
                    } else if (dataController.getMode() == PaymentDataController.enWorkMode.FastCheck) {
                        cancelCheckFastCheck(bLastCheck);
                    }
                }
            }).start();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Starts reconciliation through MainActivity, then on a thread saves the given order JSON as
     * the pending temp order (only if it has items), deletes all stored payment records, and
     * closes the terminal shift.
     */
    public static void startCommonShiftCloseThread(final IShowInformation inf,final String orderJSON){
        MainActivity.mainactivity.startReconciliation();
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The previous temp order is deleted first, so an empty JSON leaves no pending
                    // order behind.
                    TmpOrderStoreData.delete();
                    TmpOrderStoreData tmods=TmpOrderStoreData.fromJSON(orderJSON);
                    if (tmods!=null && tmods.items.length>0){
                        tmods.save();
                    }

                    // An error while deleting records is shown, but the terminal shift close still
                    // runs.
                    try {
                        aQsiOrderInProcessStorage.getInstance().delete();
                    }
                    catch (Exception ex){
                        inf.showInformation(ex.toString());
                    }

                    // закрываем смену на терминале
                    startTerminalShiftCloseThread(inf);
                }
            }).start();
        }
        catch (Exception ex){
            inf.showInformation(ex.toString());
        }
    }

    /**
     * Checks only the in-memory temp order from TmpOrderStoreData.get(); unlike getUnfinishedOrder
     * it does not fall back to load().
     */
    public static boolean checkExistsUnfinishedCommonShiftOrder(){
        TmpOrderStoreData tmpOrderStoreData=TmpOrderStoreData.get();
        return tmpOrderStoreData!=null && tmpOrderStoreData.items!=null && tmpOrderStoreData.items.length>0;
    }

    /**
     * Returns the pending temp order as JSON and deletes it from storage, so a second call finds
     * nothing unless it was saved again. Returns "" when there is nothing with items.
     */
    public static String getUnfinishedOrder(){
        TmpOrderStoreData tmpOrderStoreData=TmpOrderStoreData.get();
        if (tmpOrderStoreData==null){
            tmpOrderStoreData=TmpOrderStoreData.load();
        }

        if (tmpOrderStoreData==null || tmpOrderStoreData.items==null || tmpOrderStoreData.items.length==0) {
            return "";
        }

        // The order is deleted before its JSON is returned, so it is handed out once.
        TmpOrderStoreData.delete();
        return tmpOrderStoreData.toJSON();
    }

    /**
     * Forwards to MainActivity.callPayOrder from a worker thread, so the caller returns at once.
     */
    public void callPayOffForm(final String Visit,final String Order,final String waiter,final int seat){
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.mainactivity.callPayOrder(Visit,Order,waiter, seat);
            }
        }).start();
    }

    /**
     * Marks the seat-0 record of a fully paid visit as RK7_PAYD on a worker thread. It does
     * nothing unless settings.use is on and the mode is Restaurant. VisitID is parsed before the
     * mode check, so a non-numeric value throws to the caller.
     */
    public void orderPayedOff(final String VisitID, final String OrderID){ // когда заказ был полностью расчитан

        if (!getSettings().use){// AQSI не используем
            return;
        }

        long _VisitID=Long.parseLong(VisitID);
        Integer.parseInt(OrderID);
        // In FastCheck mode nothing is changed; fiscPrintOk and finishPayment advance those
        // records instead.
        if (aQsiDataController.getInstance().getMode()== PaymentDataController.enWorkMode.Restaurant) {
            final long fVisitID=_VisitID;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
                    aQsiOrderInProcess oip = oips.getInfo(fVisitID, 0);
                    if (oip != null) {
                        oip.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
                        oips.update();
                    }
                }
            }).start();
        }
    }

    // 0 - нет неполностью оплаченных чеков, 1 - есть неполностью оплаченный чеков
    public int checkIncompleteOperationExists(){
        // Returns 0 when UseCashReturn is explicitly off or settings.use is off. Missing login
        // settings do not count as off and go on to the checks below.
        LoginInfo loginInfo=LoginInfo.getInstance();
        if (loginInfo!=null && loginInfo.settings!=null && loginInfo.settings.AQSI!=null && !loginInfo.settings.AQSI.UseCashReturn){
            return 0; // возврат наличных не используется
        }

        if (!getSettings().use){// AQSI не используем
            return 0;
        }

        final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
        if (oips!=null){
            aQsiDataController dc=aQsiDataController.getInstance();
            // Only the loaded visit's seat-0 record is checked. CARD_USED,
            // CARD_TRANSACTION_PASSED, CASH_RECEIVED and FISC_CHECK_PRINTED give 1; RK7_PAYD and
            // every other state give 0.
            if (dc.getVisit()!=0){
                aQsiOrderInProcess oip = oips.getInfo(dc.getVisit(),0);
                if (oip!=null) {
                    if (oip.state== TerminalOrderInProcess.enOrderState.RK7_PAYD){
                        return 0;
                    }

                    // These are the states in which money was taken or a fiscal check printed
                    // without the order being marked paid.
                    if (oip.state== TerminalOrderInProcess.enOrderState.CARD_USED ||
                            oip.state== TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_PASSED ||
                            oip.state== TerminalOrderInProcess.enOrderState.CASH_RECEIVED ||
                            oip.state== TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED ) {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }


    // 0 - нет неполностью оплаченных чеков, 1 - есть неполностью оплаченный чеков
    public int checkIncompleteOrderOperationExists(final int visitID){
        // The same rules as checkIncompleteOperationExists, but for the given visit instead of the
        // loaded one. A visitID of 0 gives 0.
        LoginInfo loginInfo=LoginInfo.getInstance();
        if (loginInfo!=null && loginInfo.settings!=null && loginInfo.settings.AQSI!=null && !loginInfo.settings.AQSI.UseCashReturn){
            return 0; // возврат наличных не используется
        }

        if (!getSettings().use){// AQSI не используем
            return 0;
        }

        final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
        if (oips!=null){
            aQsiDataController.getInstance();
            // The int visitID is widened to long for the storage lookup.
            if (visitID!=0){
                aQsiOrderInProcess oip = oips.getInfo(visitID,0);
                if (oip!=null) {
                    if (oip.state== TerminalOrderInProcess.enOrderState.RK7_PAYD){
                        return 0;
                    }

                    if (oip.state== TerminalOrderInProcess.enOrderState.CARD_USED ||
                            oip.state== TerminalOrderInProcess.enOrderState.CARD_TRANSACTION_PASSED ||
                            oip.state== TerminalOrderInProcess.enOrderState.CASH_RECEIVED ||
                            oip.state== TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED ) {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns the pre-check order kept after a failed print, or null when the feature is off or
     * nothing is pending.
     */
    public RKOrder getUnprintedRK7Order(){
        LoginInfo loginInfo=LoginInfo.getInstance();
        if (loginInfo!=null && loginInfo.settings!=null && loginInfo.settings.AQSI!=null && !loginInfo.settings.AQSI.UseCashReturn){
            return null; // возврат наличных не используется
        }

        if (!getSettings().use){// AQSI не используем
            return null;
        }

        return _unprintedRK7Order;
    }

    /**
     * Prints a pre-check on the caller's thread. It gates on the same settings as
     * getUnprintedRK7Order.
     */
    public void printPrecheck(final String sOrder){
        LoginInfo loginInfo=LoginInfo.getInstance();
        if (loginInfo!=null && loginInfo.settings!=null && loginInfo.settings.AQSI!=null && !loginInfo.settings.AQSI.UseCashReturn){
            return;
        }

        if (!getSettings().use){// AQSI не используем
            return;
        }

        // A pending order from a failed print is printed again and sOrder is ignored. sOrder is
        // parsed only when nothing is pending; unparsable JSON shows message 48.
        if (_unprintedRK7Order==null){
            if (sOrder==null || sOrder.length()==0){
                return;
            }

            RKOrder order=RKOrder.fromJSON(sOrder);
            if (order==null){
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(48));
                return;
            }
            _unprintedRK7Order=order;
        }

        // PreCheckDoc turns the order into the text lines sent to the printer.
        PrintTextAQKCmd PrintTextAQKCmd_ = new PrintTextAQKCmd(MainActivity.mainactivity);
        PreCheckDoc pcd=new PreCheckDoc(_unprintedRK7Order);
        PrintTextAQKCmd_.call(pcd.toListArray());
        PrintTextAQKCmd_.Wait();

        if(!PrintTextAQKCmd_.OK()) {
            final String s = _errorText = PrintTextAQKCmd_.getErrMessage();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                }
            }).start();

            // An empty error text is replaced by message 47, so the user always sees some message.
            if (s.length()==0) {
                MainActivity.mainactivity.showInformation(PayTermMessages.getInscance().getString(47));
            }
            else{
                MainActivity.mainactivity.showInformation(s);
            }
            return;
        }
        // Cleared only after a successful print, so a failed print stays pending for the next
        // call.
        _unprintedRK7Order=null;
    }


    /**
     * Marks a visit and seat record as RK7_PAYD and clears the data controller, but only when the
     * record's state actually changes.
     */
    static public void finishPayment(String sVisit, String sSeat){

        // Visit and seat are parsed before the thread starts, so bad input throws to the caller
        // and not inside the worker.
        final long visit = Long.parseLong(sVisit);
        final int seat = Integer.parseInt(sSeat);

        new Thread(new Runnable() {
            @Override
            public void run() {

                final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
                aQsiOrderInProcess oip = oips.getInfo(visit, seat);
                if (oip != null) {
                    // A record already in RK7_PAYD is left as it is, and the loaded order is not
                    // cleared.
                    if (oip.state != TerminalOrderInProcess.enOrderState.RK7_PAYD) {
                        oip.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
                        oips.update();

                        final aQsiDataController dataController=aQsiDataController.getInstance();
                        dataController.Clear();
                    }
                }
            }
        }).start();
    }

    /**
     * Set by getLoginExtInfo when it reports an unfinished record. callFFPayOrder redirects
     * payments to this visit while it is non-zero, and fiscPrintOk and unfinishedFinished reset it
     * to 0.
     */
    private long _unfinishedVisit=0;
    /**
     * Marks the pending unfinished visit's seat-0 record as RK7_PAYD on a worker thread.
     */
    public void unfinishedFinished(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
                // The visit is read before the reset, so the lookup uses the pending value even
                // though the field is cleared on the next line.
                aQsiOrderInProcess oip = oips.getInfo(_unfinishedVisit, 0);
                _unfinishedVisit = 0;
                if (oip == null) {
                    return;
                }
                oip.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
                oips.update();
            }
        }).start();
    }

    /**
     * Builds the login JSON with the local log page. An unfinished record in FISC_CHECK_PRINTED
     * (state 2), or in CARD_USED or CASH_RECEIVED (state 1), is also reported and becomes
     * _unfinishedVisit. For state 1 the basket is rebuilt from CalcOrder2, unless ffPayData.json
     * already holds a temp order.
     */
    @Override
    public String getLoginExtInfo(boolean b) {
        // Reset first, so a login without an unfinished record ends any earlier redirect in
        // callFFPayOrder.
        _unfinishedVisit=0;
        final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
        final aQsiOrderInProcess oip = oips.getUnfinished();
        int state=0;
        // A record in any other state returns only the log page.
        if (oip!=null) {
            if (oip.state== TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) {
                state = 2;
            } else if (oip.state == TerminalOrderInProcess.enOrderState.CARD_USED ||
                    oip.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) {
                state = 1;
            } else {
                LoginExtInfo extinfo = new LoginExtInfo(LocalLog.getLogPage());
                return extinfo.toJSON();
            }

            // A printed check only needs to be settled, so no basket is rebuilt.
            if (oip.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) {
                _unfinishedVisit=oip.visit;
                LoginExtInfo.UnfinishedOrder unfinishedOrder=new LoginExtInfo.UnfinishedOrder();
                unfinishedOrder.visit=oip.visit;
                unfinishedOrder.order=oip.order;
                unfinishedOrder.state=state;
                unfinishedOrder.useCalcOrder2(oip.CalcOrder2);
                LoginExtInfo extinfo = new LoginExtInfo(unfinishedOrder, LocalLog.getLogPage());
                return extinfo.toJSON();
            } else { // заносим позиции в корзину из CalcOrder2
                // When ffPayData.json holds a temp order with items, that order is saved instead
                // and only the log page is returned, without reporting the unfinished record.
                String sTmpOrderStoreData=Utilities.LoadString("ffPayData.json");
                if (sTmpOrderStoreData!=null) {
                    TmpOrderStoreData tmpOrderStoreData = TmpOrderStoreData.fromJSON(sTmpOrderStoreData);
                    if (tmpOrderStoreData!=null && tmpOrderStoreData.items!=null) {
                        TmpOrderStoreData.delete();
                        if (tmpOrderStoreData.items.length>0) {
                            tmpOrderStoreData.save();
                        }
                        LoginExtInfo extinfo = new LoginExtInfo(LocalLog.getLogPage());
                        return extinfo.toJSON();
                    }
                }
                // Without CalcOrder2 there is nothing to rebuild, and the record is not reported.
                if (oip.CalcOrder2==null) {
                    LoginExtInfo extinfo = new LoginExtInfo(LocalLog.getLogPage());
                    return extinfo.toJSON();
                }

                // The rebuilt temp order has one guest, the unpaid sum as the amount to pay, and
                // lock set to 1.
                TmpOrderStoreData tmpOrderStoreData=new TmpOrderStoreData();
                tmpOrderStoreData.visit=oip.visit;
                tmpOrderStoreData.order=oip.order;
                tmpOrderStoreData.name="";
                tmpOrderStoreData.comment="";
                tmpOrderStoreData.guests=1;
                tmpOrderStoreData.sumtopay= oip.CalcOrder2.unpaidSum;
                tmpOrderStoreData.gueststype=0;
                tmpOrderStoreData.printprecheck=0;
                tmpOrderStoreData.precheckseat=0;
                tmpOrderStoreData.lock=1;

                // The array is sized from CalcOrder2 and filled slot by slot in the loop below.
                tmpOrderStoreData.items=new TmpOrderStoreData.Item[oip.CalcOrder2.items.length];
                int i=0;
                // Each top-level item becomes a basket line: what 2 gives flag "c", and any other
                // value gives "d". Each nested item becomes an "m" line inside it. For example, a
                // dish with two nested items becomes one "d" line holding two "m" lines.
                for(CalcOrder2Data.Item item : oip.CalcOrder2.items){
                    // Array.set places a new Item at index i, and the next line reads it back and
                    // moves i on.
                    Array.set(tmpOrderStoreData.items,i,new TmpOrderStoreData.Item());
                    TmpOrderStoreData.Item itm=tmpOrderStoreData.items[i++];

                    itm.ident= item.id;
                    itm.flag="d";
                    if (item.what==1){
                        itm.flag="d";
                    }
                    else if (item.what==2){
                        itm.flag="c";
                    }
                    itm.name= item.name;
                    itm.qnt= item.qnt;
                    itm.price= item.price;
                    itm.dignum= item.dignum;
                    itm.seat= item.seat;
                    itm.saved=false;

                    // Nested items are copied one level deep only; items below them are not
                    // copied.
                    itm.items=new TmpOrderStoreData.Item[item.items.length];
                    int j=0;
                    for(CalcOrder2Data.Item item2 : item.items){
                        Array.set(itm.items,j,new TmpOrderStoreData.Item());
                        TmpOrderStoreData.Item itm2=itm.items[j++];

                        itm2.ident= item2.id;
                        itm2.flag="m";

                        itm2.name= item2.name;
                        itm2.qnt= item2.qnt;
                        itm2.price= item2.price;
                        itm2.dignum= item2.dignum;
                        itm2.seat= item2.seat;
                        itm2.saved=false;
                    }
                }
                // The old temp order is deleted before the new one is saved, and an empty basket
                // is not saved.
                TmpOrderStoreData.delete();
                if (tmpOrderStoreData.items.length>0) {
                    tmpOrderStoreData.save();
                }

                _unfinishedVisit=oip.visit;
                LoginExtInfo.UnfinishedOrder unfinishedOrder=new LoginExtInfo.UnfinishedOrder();
                unfinishedOrder.visit=oip.visit;
                unfinishedOrder.order=oip.order;
                unfinishedOrder.state=state;
                unfinishedOrder.useCalcOrder2(oip.CalcOrder2);
                LoginExtInfo extinfo = new LoginExtInfo(unfinishedOrder, LocalLog.getLogPage());
                return extinfo.toJSON();
            }
        }

        LoginExtInfo extinfo=new LoginExtInfo(LocalLog.getLogPage());
        return extinfo.toJSON();
    }

    /**
     * The shift number kept by Config, narrowed from its stored type to int.
     */
    @Override
    public int getShift() {
        return (int)(Config.getShift());
    }

    /**
     * True when the visit's seat-0 record has taken money or printed a check: FISC_CHECK_PRINTED,
     * CARD_USED or CASH_RECEIVED. A missing record gives false.
     */
    @Override
    public boolean checkOrderPayTermTransaction(final String Visit) {
        final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
        final aQsiOrderInProcess oip = oips.getInfo(Long.parseLong(Visit), 0);
        if (oip == null) {
            return false;
        }
        return oip.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED
                || oip.state == TerminalOrderInProcess.enOrderState.CARD_USED
                || oip.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED;
    }

    /**
     * Renames the active cashier in CashiersDB. A missing cashier gives false, an unchanged name
     * gives true without writing, and any exception, such as a null Name, gives false.
     */
    public boolean setCashierInfo(final Context context,final String Name) {
        boolean ret=true;
        try {
            Cashier cashier=CashiersDB.getActiveCashier(context);
            if (cashier==null){
                return false;
            }

            // Comparing names first avoids a database write when nothing would change.
            if (Name.equals(cashier.getCashierName())){
                return true;
            }

            // The copy keeps every field of the active cashier except the name, and is saved under
            // the same ordinal id.
            Cashier newcashier=cashier.copy(Name,cashier.getCashierPosition(),cashier.getPin(),cashier.getId(),cashier.getOrdinalId(),
                    cashier.getLastLoginTime(), cashier.getCreatedAt(), cashier.getUpdatedAt(), cashier.getDeletedAt(),cashier.getInn());

            ret= CashiersDB.updateCashier(context,cashier.getOrdinalId(),newcashier)?true:false;
        }
        catch (Exception ex){
            ret=false;
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns an HTML fragment with <br> breaks. It names the core chosen by
     * Config.checkVTBInstalled() and shows the first queued item's fiscal number and transaction,
     * or a line saying the queue is empty.
     */
    @Override
    public String getCurOrderState(){
        String ret="Банковское ядро: ";
        if (Config.checkVTBInstalled()){
            ret+="VTB";
        }
        else{
            ret+="aQsi";
        }
        ret+="<br>";
        // The RRN line is added only when the queued item has a non-empty rrn.
        PayQueue.ShowItemToPayInfo siti=PayQueue.getShowItemToPayInfo();
        if (siti!=null){
            ret+="В очереди на отправку на кассовый сервер<br>";
            ret+="фискальный документ: "+siti.fisc;
            if (siti.rrn!=null && siti.rrn.length()>0){
                ret+="<br>транзакция: "+siti.rrn;
            }
        }
        else{
            ret+="Очередь отправки на кассовый сервер пуста";
        }
        return ret;
    }

    /**
     * Reprints a stored check found by id on a worker thread; an unknown id does nothing.
     */
    public void printCheckById(final String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
                aQsiOrderInProcess oip = oips.getByCheckId(id);
                if (oip==null){
                    return;
                }

                PrintCheckByIdCmd PrintCheckByIdCmd_ = new PrintCheckByIdCmd(MainActivity.mainactivity);
                PrintCheckByIdCmd_.call(oip);
                PrintCheckByIdCmd_.Wait();

                if (!PrintCheckByIdCmd_.OK()) {
                    String s = _errorText = PrintCheckByIdCmd_.getErrMessage();
                    LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "PrintCheckByIdCmd");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINTCOPY_ERROR, -1, s));
                        }
                    }).start();
                    return;
                }
                else{
                    // papercopyOK is read after the command, as PrintCheckByIdCmd left it. A
                    // missing paper copy is logged, reported and shown, but the record is still
                    // persisted below.
                    if (!oip.papercopyOK){
                        // бумажный чек не напечатался
                        final String s = PrintCheckByIdCmd_.getErrMessage();
                        LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, s, "PrintCheckByIdCmd");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_ERROR, -1, s));
                            }
                        }).start();

                        MainActivity.mainactivity.showInformation(s);
                    }
                }
                // Runs after every successful command, so any change the command made to the
                // record is saved.
                oips.update();
            }
        }).start();
    }

    @Override
    public void callDeleteCheck() {
    }

    /**
     * Returns 0 when storage is unavailable.
     */
    public int getNotPrintedChecksCount() {
        final aQsiOrderInProcessStorage oipStorage = aQsiOrderInProcessStorage.getInstance();
        return oipStorage!=null ? oipStorage.getNextNonPrintedCount(): 0;
    }

    /**
     * Builds the JSON by hand by walking getNextNonPrintedIndex from -1, each time asking for the
     * next index from idx+1. Each record writes dt, amount, fd and id as strings. For example, no
     * records give {"nonprinted":[]}, and two give two objects separated by a comma.
     */
    public String getNotPrintedChecks(){
        StringBuilder ret=new StringBuilder("{\"nonprinted\":[");
        final aQsiOrderInProcessStorage oipStorage = aQsiOrderInProcessStorage.getInstance();
        if (oipStorage!=null){

            // Starting at -1 lets the first search include index 0.
            int idx=oipStorage.getNextNonPrintedIndex(-1);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            boolean by1=false;
            while(idx>=0){
                if (by1) {
                    ret.append(",");
                }

                aQsiOrderInProcess oip=oipStorage.Items.get(idx);
                // The record id is treated as epoch milliseconds and only its time of day is
                // shown, as HH:mm:ss.
                ret.append("{\"dt\":\""+simpleDateFormat.format(new Date(oip.id))+"\",");
                ret.append("\"amount\":\""+String.valueOf(oip.amount)+"\",");

                ret.append("\"fd\":\""+oip.A_fd+"\",");
                ret.append("\"id\":\""+oip.checkId+"\"}");

                // The index is moved past the current one before the next search, so the same
                // record is never returned twice.
                idx++;
                idx=oipStorage.getNextNonPrintedIndex(idx);
                by1=true;
            }
        }
        ret.append("]}");
        return ret.toString();
    }

    /**
     * Opens aQsiFNChecksActivity from the main activity.
     */
    public static void showFNChecks(){
        final Intent intent = new Intent(MainActivity.mainactivity, aQsiFNChecksActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of the activity to the
        // front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        MainActivity.mainactivity.startActivity(intent);
    }

    public static void callTest(Activity activity){
    }
}
