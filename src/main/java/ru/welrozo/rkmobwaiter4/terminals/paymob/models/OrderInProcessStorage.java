/*
 * Persistent, lock-guarded list of OrderInProcess entries for PayMob payments. The constructor
 * loads saved items through ItemsStorage and trims them; after that each method holds the instance
 * lock, and each change made here ends in save(). Lookups return live entries, so callers such as
 * the reprint handler change an entry's state directly and then call update() to persist it.
 * Lookups scan in list order and return the first match by visit and seat, slip number, document
 * number or state. The get methods collect entries in RK7_TOSEND_PAYD_CANCEL or its _GO form, and
 * the set methods mark matching entries _GO or RK7_PAYD_CANCEL_SENT.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;
import ru.welrozo.rkmobwaiter4.terminals.sber.CheckRes;
import ru.welrozo.rkmobwaiter4.utilities.ItemsStorage;

public class OrderInProcessStorage extends ItemsStorage<OrderInProcess> {

    /**
     * The constructor stamps this into FormatVer, and checkFormatVer returns true only when
     * FormatVer equals it.
     */
    private static int _ver = 25;
    @Override
    public boolean checkFormatVer() {
        return FormatVer==_ver;
    }

    /**
     * Number of the last fiscal sale document the cash box printed; 0 until the first sale.
     */
    public int ExtNumber = 0;

    /**
     * load() runs before truncate(200, 100), so the trimming applies to the loaded entries before
     * any new add.
     */
    public OrderInProcessStorage() {
        Items = new ArrayList<OrderInProcess>();
        _FileName="ordersinprocess.dat";
        FormatVer = _ver;
        load();
        truncate(200, 100);
    }

    /**
     * There is no duplicate check: adding the same visit and seat twice keeps both entries, and
     * getInfo returns the earlier one. The result is whatever save() reports.
     */
    public boolean add(long visit, int order, int ordertype, int seat, long waiter, int seq,
                       final ArrayList<String> titles, final CheckRes sberres, final CalcOrder2Data CalcOrder2,
                       final OrderBindingsData Bindings) {
        synchronized(this) {
            Items.add(new OrderInProcess(visit, order, ordertype, seat, waiter, seq, titles, sberres, CalcOrder2, Bindings));
            return save();
        }
    }
    public boolean add(final String curTitle, long visit, int order, int ordertype, int seat, long waiter, int seq,
                       final ArrayList<String> titles, final CheckRes sberres, final CalcOrder2Data CalcOrder2,
                       final OrderBindingsData Bindings) {
        synchronized(this) {
            Items.add(new OrderInProcess(curTitle, visit, order, ordertype, seat, waiter, seq, titles, sberres, CalcOrder2, Bindings));
            return save();
        }
    }

    /**
     * Distinct visits in first-seen order; for example, entries with visits 5, 7, 5 give [5, 7].
     * An empty storage gives null rather than an empty list. The Long elements are unboxed for ==,
     * so the comparison is by value.
     */
    public ArrayList<Long> getVisits(){
        synchronized(this) {
            if (Items.size() == 0) return null;

            ArrayList<Long> visits = new ArrayList<Long>();
            for (OrderInProcess order : Items) {
                boolean exists = false;
                for (Long visit : visits) {
                    if (visit == order.visit) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    visits.add(order.visit);
                }
            }

            return visits;
        }
    }
    /**
     * An empty storage gives null, but a non-empty storage with no entry for the visit gives an
     * empty list.
     */
    public ArrayList<Integer> getVisitSeats(long visit){
        synchronized(this) {
            if (Items.size() == 0) return null;

            ArrayList<Integer> seats = new ArrayList<Integer>();
            for (OrderInProcess order : Items) {
                if (order.visit != visit) continue;
                boolean exists = false;
                for (Integer seat : seats) {
                    if (seat == order.seat) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    seats.add(order.seat);
                }
            }

            return seats;
        }
    }
    /**
     * The list is created only on the first match, so null means either an empty storage or no
     * entry in RK7_TOSEND_PAYD_CANCEL. Each item carries false as its third argument.
     */
    public ArrayList<PayMobDataExecutor.DelReceiteVoidOrder> getDelReceitesVoidOrders()
    {
        synchronized(this) {
            if (Items.size() == 0) return null;

            ArrayList<PayMobDataExecutor.DelReceiteVoidOrder> orders = null;
            for (OrderInProcess oip : Items) {
                if (oip.state != TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL)
                    continue;
                if(orders == null) orders = new ArrayList<PayMobDataExecutor.DelReceiteVoidOrder>();
                orders.add(new PayMobDataExecutor.DelReceiteVoidOrder(oip.visit, oip.order, false));
            }
            return orders;
        }
    }
    /**
     * Same as above for RK7_TOSEND_PAYD_CANCEL_GO entries, with true as the third argument.
     */
    public ArrayList<PayMobDataExecutor.DelReceiteVoidOrder> getDelReceitesVoidOrdersGo()
    {
        synchronized(this) {
            if (Items.size() == 0) return null;

            ArrayList<PayMobDataExecutor.DelReceiteVoidOrder> orders = null;
            for (OrderInProcess oip : Items) {
                if (oip.state != TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL_GO)
                    continue;
                if(orders == null) orders = new ArrayList<PayMobDataExecutor.DelReceiteVoidOrder>();
                orders.add(new PayMobDataExecutor.DelReceiteVoidOrder(oip.visit, oip.order, true));
            }
            return orders;
        }
    }
    /**
     * Matching is by both visit and order. Entries already RK7_PAYD_CANCEL_SENT are skipped, so
     * when every match was already sent nothing is saved.
     */
    public void setDelReceitesVoidOrdersSent(ArrayList<PayMobDataExecutor.DelReceiteVoidOrder> ordersSent){
        synchronized(this) {
            if (ordersSent == null || ordersSent.size() == 0) return;
            boolean needUpdate = false;
            for(OrderInProcess order: Items){
                if(order.state == TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCEL_SENT) continue;
                for(PayMobDataExecutor.DelReceiteVoidOrder sent : ordersSent){
                    if(order.visit != sent.visit
                            || order.order != sent.order)
                        continue;
                    needUpdate = true;
                    order.state = TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCEL_SENT;
                }
            }
            if(needUpdate)
                update();
        }
    }
    /**
     * Sets delreceite on the caller's matched items, so the caller can see which ones matched.
     * Entries already in the _GO state are skipped and leave delreceite as it was passed.
     */
    public void setDelReceitesVoidOrdersGo(ArrayList<PayMobDataExecutor.DelReceiteVoidOrder> ordersSent){
        synchronized(this) {
            if (ordersSent == null || ordersSent.size() == 0) return;
            boolean needUpdate = false;
            for(OrderInProcess order: Items){
                if(order.state == TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL_GO) continue;
                for(PayMobDataExecutor.DelReceiteVoidOrder sent : ordersSent){
                    if(order.visit != sent.visit
                    || order.order != sent.order)
                        continue;
                    needUpdate = true;
                    order.state = TerminalOrderInProcess.enOrderState.RK7_TOSEND_PAYD_CANCEL_GO;
                    sent.delreceite = true;
                }
            }
            if(needUpdate)
                update();
        }
    }
    public OrderInProcess getInfo(long visit, int seat) {
        synchronized(this) {
            for (OrderInProcess order : Items) {
                if (order.visit != visit) continue;
                if (order.seat != seat) continue;
                return order;
            }
            return null;
        }
    }
    public OrderInProcess getBySlipNum(int slipN) {
        synchronized(this) {
            for (OrderInProcess order : Items) {
                if (order.slipNum != slipN) continue;
                return order;
            }
            return null;
        }
    }
    public OrderInProcess getByDocNum(int docN) {
        synchronized(this) {
            for (OrderInProcess order : Items) {
                if (order.docNumber != docN) continue;
                return order;
            }
            return null;
        }
    }
    /**
     * Each RK7_PAYD entry overwrites the previous one, so the last such entry in list order is
     * returned, or null if there is none.
     */
    public OrderInProcess getLastOrder() {
        synchronized(this) {
            OrderInProcess retOrder = null;
            for (OrderInProcess order : Items) {
                if (order.state == TerminalOrderInProcess.enOrderState.RK7_PAYD) {
                    retOrder = order;
                }

            }
            return retOrder;
        }
    }
    /**
     * Treats id as a creation time in milliseconds and counts age in whole hours. With hours = 1,
     * an entry 90 minutes old gives diff 1 and stays, while one 150 minutes old gives diff 2 and
     * is removed. Returns true without saving when nothing is removed.
     */
    public boolean removeOld(final long hours){
        synchronized(this) {
            long current_time = (new Date()).getTime();
            boolean bChanged = false;
            Iterator iter = Items.iterator();
            while (iter.hasNext()) {
                OrderInProcess order = (OrderInProcess) iter.next();
                long diff = (current_time - order.id) / 1000 / 60 / 60;
                if (diff <= hours) continue;
                iter.remove();
                bChanged = true;
            }
            if (!bChanged) return true;
            return save();
        }
    }

    /**
     * Removes every entry for this visit and seat, not only the first, and returns true without
     * saving if none matched.
     */
    public boolean removeInfo(long visit, int seat){
        synchronized(this) {
            boolean bChanged = false;
            Iterator iter = Items.iterator();
            while (iter.hasNext()) {
                OrderInProcess order = (OrderInProcess) iter.next();
                if (order.visit != visit || order.seat != seat)
                    continue;
                iter.remove();
                bChanged = true;
            }
            if (!bChanged) return true;
            return save();
        }
    }
    /**
     * Tries the order number, then that number minus 256, minus 512 and so on while it stays at or
     * above 256, stopping after the first step that matches. For order 600 it tries 600 and 344,
     * and a number below 256 is never searched. With stateParyd the matches are marked RK7_PAYD
     * instead of removed.
     */
    public boolean removeOrder(long visit, int order, boolean stateParyd) {
        synchronized(this) {
            boolean bChanged = false;
            int startOrder = order;
            while (startOrder >= 256) {
                Iterator iter = Items.iterator();
                while (iter.hasNext()) {
                    OrderInProcess oip = (OrderInProcess) iter.next();
                    if (oip.visit != visit || oip.order != startOrder)
                        continue;
                    if (stateParyd)
                        oip.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
                    else
                        iter.remove();
                    bChanged = true;
                }
                if (bChanged)
                    break;
                startOrder -= 256;
            }
            if (!bChanged) return true;
            return save();
        }
    }
    /**
     * Call this after changing a returned entry in place, so the change is saved under the lock.
     */
    public boolean update() {
        synchronized(this) {
            return save();
        }
    }

    // Ищем незавершённые заказы
    public OrderInProcess getUnfinished() {
        // A FISC_CHECK_PRINTED entry counts here, so an entry the reprint handler marks as printed
        // can be returned by this method.
        synchronized(this) {
            for (OrderInProcess order : Items) {
                if (order.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED
                        || order.state == TerminalOrderInProcess.enOrderState.CARD_USED
                        || order.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) {
                    return order;
                }
            }
            return null;
        }
    }
}
