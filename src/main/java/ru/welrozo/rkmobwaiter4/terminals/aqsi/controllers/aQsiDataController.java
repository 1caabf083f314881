package ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers;

import ru.sollazo.commons.rmk.enums.TaxType;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.DeleteReceiptData;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.rk7commands.DeleteReceiptCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.PayOffCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.VoidOrderCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiDelQueueItem;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiDelQueueItemStorage;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrder;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;

/**
 * Singleton controller for aQsi payments, the twin of AppexDataController and PayMobDataExecutor.
 * It caches the aQsiOrder built from the current calculated order until Clear() is called, and
 * keeps the queue of restaurant orders to void once their refund is done.
 */
public class aQsiDataController extends PaymentDataController {
    private static volatile aQsiDataController _Instance = new aQsiDataController();
    private aQsiOrder _aQsiOrder = null;
    private volatile boolean _deleteQueueRunning = false;

    public static aQsiDataController getInstance(){
        return _Instance;
    }

    private aQsiDataController() {
    }

    @Override
    public void Clear() {
        super.Clear();
        _aQsiOrder = null;
    }

    /**
     * Codes are the rate in hundredths of a percent, e.g. "1000" is 10 % and "2000" is 20 %. An
     * empty or unknown code gives TAX_NO_NDS.
     */
    public static TaxType getTaxRate(String ndsType) {
        switch (ndsType) {
            case "0": return TaxType.TAX_0;
            case "1000": return TaxType.TAX_10;
            case "1800": return TaxType.TAX_18;
            case "2000": return TaxType.TAX_20;
        }
        return TaxType.TAX_NO_NDS;
    }

    /**
     * Needs both _CalcOrder2 and _Bindings; otherwise _error is RK7WrongJSON and null is returned.
     */
    public aQsiOrder getaQsiOrder() {
        if (_CalcOrder2 == null || _Bindings == null) {
            setError(enErrors.RK7WrongJSON);
            return null;
        }

        if (_aQsiOrder != null) return _aQsiOrder;

        _aQsiOrder = new aQsiOrder(_CalcOrder2.visit, _CalcOrder2.order, _CalcOrder2.seqnum, _seat, _waiter);
        _aQsiOrder.useCalcOrder2AndBindings(_seat, _CalcOrder2, _Bindings);
        return _aQsiOrder;
    }

    /**
     * With a pay queue configured the payment is queued; otherwise it is paid at once and the
     * check number goes into the stored entry for this visit and seat.
     */
    public boolean fastcheckPayOffOrder(long waiter, long waiterid, long orderwaiter, int seatno, int amount, String currency,
                                        int shift, String owner, String cardnum, String accountident,
                                        String authcode, String authtype, String fisc, String rrn) {
        LoginInfo linfo = LoginInfo.getInstance();
        if (linfo.settings.MOBCASSA != null && linfo.settings.MOBCASSA.PayQueueSize > 0) {
            boolean result = _fastcheckQueuePayOffOrder(waiter, waiterid, orderwaiter, seatno, amount, currency, shift, owner, cardnum, accountident, authcode, authtype, fisc, rrn);
            Clear();
            return result;
        }

        Query.Payment payment = new Query.Payment();
        payment.amount = amount;
        payment.currency = currency;
        payment.accountident = accountident;
        payment.authcode = authcode;
        payment.authtype = authtype;
        payment.cardnum = cardnum;
        payment.owner = owner;

        PayOffCmd.Data Data = _fastcheckPayOffOrder(waiter, waiterid, orderwaiter, seatno, amount, currency, shift, payment);
        if (Data == null) return false;

        aQsiOrderInProcessStorage oipstorage = aQsiOrderInProcessStorage.getInstance();
        aQsiOrderInProcess oip = oipstorage.getInfo(_CalcOrder2.visit, seatno);
        if (oip != null) {
            oip.checkNum = Data.checknum;
            oip.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
            String comment = "PayOff " + Data.checknum;
            new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, comment))).start();
            oipstorage.update();
        }
        Clear();
        return true;
    }

    /**
     * Voids the current order; on success its stored entry is removed.
     */
    public boolean voidOrder(boolean closed, boolean delreceite) {
        if (!_voidOrder(closed, delreceite)) return false;

        aQsiOrderInProcessStorage oipstorage = aQsiOrderInProcessStorage.getInstance();
        if (oipstorage.getInfo(_visit, _seat) != null)
            oipstorage.removeInfo(_visit, _seat);
        Clear();
        return true;
    }

    public boolean voidOrder(long who, long visit, int order, boolean closed) {
        return callVoidOrder(new VoidOrderCmd(who, visit, order, closed));
    }

    public boolean voidOrder(long who, long visit, int order, boolean closed, boolean delreceite) {
        return callVoidOrder(new VoidOrderCmd(who, visit, order, closed, delreceite));
    }

    private boolean callVoidOrder(VoidOrderCmd cmd) {
        errorClear();
        if (cmd.call())
            return true;
        setErrorByCommandResult(cmd);
        return false;
    }

    /**
     * Deletes the receipt in RK7 and keeps its number in the stored entry. With deleteAfter a
     * restaurant order is queued to be voided once the terminal refund is done (startDeleteQueue).
     */
    public boolean deleteReceipt(long who, long visit, int order, String pwd, boolean deleteAfter, boolean restaurant) {
        DeleteReceiptCmd.Res res = _deleteReceipt(who, visit, order, pwd);
        DeleteReceiptData data = res != null ? res.Data : null;
        if (data == null) {
            if (getErrorMsg().length() == 0)
                setError(enErrors.TerminalDataProcessError);
            return false;
        }

        aQsiOrderInProcessStorage oipstorage = aQsiOrderInProcessStorage.getInstance();
        aQsiOrderInProcess oip = oipstorage.getInfo(visit, 0);
        if (oip != null) {
            oip.checkNum = data.receipt;
            oipstorage.update();
        }
        String comment = "Delete Receipt " + data.receipt;
        new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, comment))).start();

        if (deleteAfter && restaurant)
            aQsiDelQueueItemStorage.getInstance().add(who, visit, order, pwd);
        return true;
    }

    /**
     * Voids the queued orders one by one on a worker thread; one that fails stays at the head for
     * the next start.
     */
    public void startDeleteQueue() {
        if (_deleteQueueRunning)
            return;
        _deleteQueueRunning = true;
        new Thread(() -> {
            aQsiDelQueueItemStorage queue = aQsiDelQueueItemStorage.getInstance();
            aQsiDelQueueItem item;
            while ((item = queue.getTop()) != null
                    && new VoidOrderCmd(item.who, item.visit, item.order, true, true).call())
                queue.removeTop();
            _deleteQueueRunning = false;
        }).start();
    }
}
