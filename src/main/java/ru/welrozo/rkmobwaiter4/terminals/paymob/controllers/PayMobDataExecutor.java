/*
 * A singleton that runs payment-terminal operations against RK7 on top of the order state
 * inherited from PaymentDataController: paying off an order, voiding an order, deleting a receipt,
 * and building a PMOrder. Each operation either hands work to a queue (when MOBCASSA.PayQueueSize
 * is positive or Config.getUseQueueForReturn() is set) or calls the inherited command helper
 * directly. It then updates the matching OrderInProcess record in PayMobController's storage and
 * logs to RemoteLog on a short-lived thread. Most paths end with Clear(), so state loaded for one
 * operation does not carry over to the next. A SendRun background thread retries void-order
 * commands from a deduplicated list every five seconds until it is stopped.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.controllers;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.Config;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.DeleteReceiptData;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.models.VoidQueue;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.rk7commands.DeleteReceiptCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.PayOffCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.QueryCommand;
import ru.welrozo.rkmobwaiter4.rk7commands.VoidOrderCmd;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.TaxRate;

public class PayMobDataExecutor extends PaymentDataController {

    /**
     * One visit/order pair waiting to be voided; delreceite is passed to VoidOrderCmd together
     * with the pair.
     */
    public static class DelReceiteVoidOrder{
        public long visit;
        public int order;
        public boolean delreceite;
        private DelReceiteVoidOrder(){};
        public DelReceiteVoidOrder(long vis, int ord, boolean del){
            visit = vis;
            order = ord;
            delreceite = del;
        }
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no lock.
     */
    private static volatile PayMobDataExecutor _Instance = new PayMobDataExecutor();

    /**
     * Cached result of getPMOrder; Clear resets it so the next call rebuilds it from fresh
     * inherited state.
     */
    private PMOrder _PMOrder = null;
    /**
     * Null while no retry thread is running; DelReceitesVoidOrders creates it and
     * stopDelReceitesVoidOrdersThread drops it.
     */
    private SendRun _SendRun = null;
    /**
     * Holds the last message produced by the visit-existence check in deleteReceipt.
     */
    private String _sMsg;

    private PayMobDataExecutor(){

    }

    public static PayMobDataExecutor getInstance(){
        return _Instance;
    }

    @Override
    public void Clear(){
        super.Clear();
        _PMOrder = null;
    }

    /**
     * When the pay queue is off, builds a Query.Payment from the card fields and runs the pay-off
     * command directly. On success it stores the check number on the OrderInProcess record for the
     * visit and seat and marks the record RK7_PAYD.
     */
    public boolean fastcheckPayOffOrder(long waiter, long waiterid, long orderwaiter, int seatno, int amount, String currency
            , int shift, String owner, String cardnum, String accountident
            , String  authcode, String authtype, String  fisc
            , String rrn) {
        LoginInfo linfo = LoginInfo.getInstance();
        // The queue branch is chosen only for a positive size; for example PayQueueSize 0 or a
        // missing MOBCASSA section falls through to the direct path.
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
        // A null result returns false without calling Clear here.
        if (Data == null) return false;

        try {
            OrderInProcessStorage oipstorage = PayMobController.getInstance().getOrderInProcessStorage();
            // The record is looked up by _CalcOrder2.visit and seat; when there is no record, the
            // payment still counts as successful.
            OrderInProcess oip = oipstorage.getInfo(_CalcOrder2.visit, seatno);
            if (oip != null) {
                oip.checkNum = Data.checknum;
                oip.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
                String comment = "PayOff " + Data.checknum;
                // The message is copied into an effectively final local so the lambda can capture
                // it, and the log runs on its own thread so the caller does not wait on RemoteLog.
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, comment))).start();
                oipstorage.update();
            }
        } catch (Exception ex){
            _error.comment = ex.toString();
            _error.error = enErrors.TerminalDataProcessError;
            String errdata = _error.comment;
            new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, -1, errdata))).start();
            Clear();
            return false;
        }
        Clear();
        return true;
    }

    /**
     * The first call starts the retry thread with these credentials. Later calls only append
     * orders, so the who and pwd passed on those later calls are not used.
     */
    public void DelReceitesVoidOrders(final ArrayList<DelReceiteVoidOrder> orders, long who, String pwd){
        if (_SendRun == null) {
            _SendRun = new SendRun(orders);
            _SendRun._who = who;
            _SendRun._pwd = pwd;
            _SendRun.start();
        } else {
            _SendRun.add(orders);
        }
    }

    /**
     * Only sets the stop flag, so the thread may finish its current command and its five-second
     * sleep before it exits. A later DelReceitesVoidOrders call starts a new thread.
     */
    public void stopDelReceitesVoidOrdersThread(){
        if (_SendRun != null) _SendRun.stopTgread();
        _SendRun = null;
    }

    class SendRun extends Thread {
        volatile boolean _stopThread = false;
        /**
         * Guarded by synchronizing on the list itself. Index 0 is the item currently being
         * retried.
         */
        private volatile ArrayList<DelReceiteVoidOrder> _orders = new ArrayList<>();
        long _who;
        String _waiter;
        String _pwd;

        /**
         * An interrupt ends the wait early and is otherwise ignored, so the loop simply goes on.
         */
        private void sleep(int sec ){
            try {
                Thread.sleep( sec * 1000);
            } catch (InterruptedException ex) {
            }
        }

        public SendRun(final ArrayList<DelReceiteVoidOrder> orders){
            add(orders);
        }

        /**
         * Each pass sends VoidOrderCmd for the head item and removes it only when the call
         * succeeds. A failing head is retried every five seconds and holds back every item behind
         * it. For example, with three queued orders and the first one failing, the second is never
         * sent.
         */
        @Override
        public void run() {
            while(!_stopThread){
                DelReceiteVoidOrder order = getFirst();
                if (order != null){
                    VoidOrderCmd voidorderquery = new VoidOrderCmd(_who, order.visit, order.order, true, order.delreceite);
                    if (voidorderquery.call()){
                        setFirstOK();
                    }
                }
                sleep(5);
            }
        }

        public void stopTgread(){
            _stopThread = true;
        }

        /**
         * Skips any item whose visit and order already match a queued item, even when delreceite
         * differs: a queued (7, 2, false) causes a new (7, 2, true) to be dropped. Items are
         * copied, so later changes to the caller's list do not reach the queue.
         */
        public void add(final ArrayList<DelReceiteVoidOrder> orders){
            if (orders == null || orders.size() == 0) return;
            synchronized (_orders) {
                for (DelReceiteVoidOrder item : orders) {
                    boolean AddOrder = true;
                    for (DelReceiteVoidOrder itemCurrent : _orders) {
                        if (item.visit == itemCurrent.visit && item.order == itemCurrent.order) {
                            AddOrder = false;
                            break;
                        }
                    }
                    if (AddOrder) _orders.add(new DelReceiteVoidOrder(item.visit, item.order, item.delreceite));
                }
            }
        }

        /**
         * Returns a copy of the head, or null when the list is empty; the loop body returns on its
         * first element.
         */
        public DelReceiteVoidOrder getFirst(){
            if (_orders == null || _orders.size() == 0) return null;
            synchronized (_orders) {
                for (DelReceiteVoidOrder item : _orders) {
                    return new DelReceiteVoidOrder(item.visit, item.order, item.delreceite);
                }
            }
            return null;
        }

        /**
         * Reports the head as sent to the order storage, then removes it. The head is still the
         * item run() sent, because add only appends and only this thread removes.
         */
        public void setFirstOK() {
            if (_orders == null || _orders.size() == 0) return;
            synchronized (_orders) {
                DelReceiteVoidOrder item = _orders.get(0);
                final ArrayList<DelReceiteVoidOrder> _o_list = new ArrayList<>();
                _o_list.add(new DelReceiteVoidOrder(item.visit, item.order, item.delreceite));
                PayMobController.getInstance().getOrderInProcessStorage().setDelReceitesVoidOrdersSent(_o_list);
                _orders.remove(0);
            }
        }
    }


    /**
     * With no password required and the pay queue on, the void is only enqueued in VoidQueue;
     * otherwise _voidOrder runs immediately. Both paths remove the OrderInProcess record for
     * _visit and _seat.
     */
    public boolean voidOrder(boolean needpassword, boolean isReceive) {
        LoginInfo linfo = LoginInfo.getInstance();
        if (!needpassword && linfo.settings.MOBCASSA != null && linfo.settings.MOBCASSA.PayQueueSize > 0){
            if(VoidQueue.addVoidItem(_visit, _order, _waiter, 0, isReceive)) {
                try {
                    OrderInProcessStorage oipstorage = PayMobController.getInstance().getOrderInProcessStorage();
                    if (oipstorage.getInfo(_visit, _seat) != null)
                        oipstorage.removeInfo(_visit, _seat);
                } catch (Exception ex) {
                    _error.comment = ex.toString();
                    _error.error = enErrors.TerminalDataProcessError;
                    String errdata = _error.comment;
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, -1, errdata))).start();
                    Clear();
                    return false;
                }
                Clear();
                return true;
            }
            // A rejected enqueue returns false without calling Clear.
            return false;
        }
        if (!_voidOrder(needpassword, isReceive)){
            // A failed direct void is reported through the controller's pay-off error callback,
            // using the comment the helper left in _error.
            PayMobController.getInstance().callPayOffFFError(_error.comment);
            return false;
        }
        try {
            OrderInProcessStorage oipstorage = PayMobController.getInstance().getOrderInProcessStorage();
            if (oipstorage.getInfo(_visit, _seat) != null)
                oipstorage.removeInfo(_visit, _seat);
        } catch (Exception ex){
            _error.comment = ex.toString();
            _error.error = enErrors.TerminalDataProcessError;
            String errdata = _error.comment;
            new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, -1, errdata))).start();
            Clear();
            return false;
        }
        Clear();
        return true;
    }


    /**
     * There are three paths. With checkvisitexists set, it first asks RK7 whether the visit
     * exists. With the return queue on, it only marks the seat-0 record for later cancelling.
     * Otherwise it deletes the receipt directly and records the receipt number.
     */
    public boolean deleteReceipt(long who, long visit, int order, final String pwd, boolean checkvisitexists) {
        if(checkvisitexists){
            DeleteReceiptCmd.Res res = _checkVisitExists(who, visit, order);
            if (res == null) return false;
            DeleteReceiptData Data = res != null ? res.Data : null;
            if (Data == null){
                Clear();
                _sMsg = "Данные запроса существования визита в RK7 не были получены";
                // Prefers RK7's own error text over the default message when that text is
                // non-empty.
                if(res != null && res.Error != null && res.Error.text != null && res.Error.text.length() > 0) _sMsg = res.Error.text;
                _error.comment = _sMsg;
                _error.error = enErrors.TerminalDataProcessError;
                String error = _sMsg;
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, error))).start();
                return false;
            }
            else {
                String comment = "checkVisitExists " + visit;
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, comment))).start();
                // The queued path marks the seat-0 record RK7_TOSEND_PAYD_CANCEL and returns
                // without calling Clear. It returns false when no record exists. The state is
                // written only when it changes, so repeated calls do not rewrite storage.
                if(Config.getUseQueueForReturn()) {
                    OrderInProcessStorage oipstorage = PayMobController.getInstance().getOrderInProcessStorage();
                    OrderInProcess oip = oipstorage.getInfo(visit, 0);
                    if (oip != null) {
                        if(oip.state != TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL){
                            oip.state = TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL;
                            oipstorage.update();
                        }
                        return true;
                    }
                    return false;
                }
                Clear();
                return true;
            }
        }

        if(Config.getUseQueueForReturn()) {
            OrderInProcessStorage oipstorage = PayMobController.getInstance().getOrderInProcessStorage();
            OrderInProcess oip = oipstorage.getInfo(visit, 0);
            if (oip != null) {
                if(oip.state != TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL) {
                    oip.state = TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL;
                    oipstorage.update();
                }
                return true;
            }
            return false;
        }

        // A null result returns false without calling Clear.
        DeleteReceiptCmd.Res res = _deleteReceipt(who, visit, order, pwd);
        if (res == null) return false;
        try {
            OrderInProcessStorage oipstorage = PayMobController.getInstance().getOrderInProcessStorage();
            OrderInProcess oip = oipstorage.getInfo(visit, 0);
            DeleteReceiptData Data = res != null ? res.Data : null;
            if (Data == null) {
                Clear();
                // A not-found order is reported with its own comment and is not logged remotely,
                // unlike other missing-data failures.
                if(res != null && res.Error != null && res.Error.no == QueryCommand.enQCError.RK7ORDERWASNOTFOUND.getCode()){
                    _error.comment = "Заказ не был найден";
                    _error.error = enErrors.TerminalDataProcessError;
                    return false;
                }
                else {
                    _error.comment = "Данные отмены чека в RK7 не были получены";
                    _error.error = enErrors.TerminalDataProcessError;
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "Данные отмены чека в RK7 не были получены"))).start();
                    return false;
                }
            }
            // On success the record is marked RK7_PAYD_CANCELD and takes the receipt number as its
            // check number.
            if (oip != null) {
                oip.state = TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD;
                oip.checkNum = Data.receipt;
                String comment = "Delete Receipt " + Data.receipt;
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, comment))).start();
                oipstorage.update();
            }
        } catch (Exception ex){
            Clear();
            _error.comment = ex.toString();
            _error.error = enErrors.TerminalDataProcessError;
            String errdata = _error.comment;
            new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, -1, errdata))).start();
            return false;
        }

        Clear();
        return true;
    }


    /**
     * Maps an RK7 tax code string to a TaxRate; for example "1800" gives Tax_18. An empty string
     * and any unlisted code, such as "500", give WithoutTax. Expects a non-null argument.
     */
    public static TaxRate getMPTaxRate(final String waprTax) {
        if (waprTax.length() == 0)
            return TaxRate.WithoutTax;
        if (waprTax.compareTo("0") == 0)
            return TaxRate.Tax_0;
        if (waprTax.compareTo("1000") == 0)
            return TaxRate.Tax_10;
        if (waprTax.compareTo("1800") == 0)
            return TaxRate.Tax_18;
        if (waprTax.compareTo("2000") == 0)
            return TaxRate.Tax_20;
        return TaxRate.WithoutTax;
    }


    /**
     * Needs both _CalcOrder2 and _Bindings loaded, otherwise it sets RK7WrongJSON and returns
     * null. Once built, the same PMOrder is returned until Clear.
     */
    public PMOrder getPMOrder(){
        if (_CalcOrder2 == null || _Bindings == null){
            _error.error = enErrors.RK7WrongJSON;
            _error.comment = getErrorComment(_error.error);
            return null;
        }

        if (_PMOrder != null) return _PMOrder;

        _PMOrder = new PMOrder(_CalcOrder2.visit, _CalcOrder2.order, _CalcOrder2.seqnum, _seat, _waiter);
        _PMOrder.useCalcOrder2AndBindings(_seat, _CalcOrder2, _Bindings);
        return _PMOrder;
    }
}
