/*
 * Carries the waiter, visit, order and seat for a payment action. It is built either from explicit
 * ids or from a parsed fast-check command, and it returns itself as the action data.
 */
package ru.welrozo.rkmobwaiter4.models;

import ru.welrozo.rkmobwaiter4.terminals.paymob.PMAction;

public class CallPayData implements PMAction.PMActionData {
    public long who = 0;
    public long visit = 0;
    public int order = 0;
    public int seat = 0;
    public FastCheckData.CMDData ffdata = null;

    public CallPayData(long _who, long _visit, int _order, int _seat) {
        who = _who;
        visit = _visit;
        order = _order;
        seat = _seat;
    }

    /**
     * Copies ids from the command's single order. When the command has zero orders or more than
     * one, who, visit and order stay 0. seat is never set by this constructor.
     */
    public CallPayData(FastCheckData.CMDData _ffdata) {
        ffdata = _ffdata;

        if (ffdata.orders.length == 1 && ffdata.orders[0] != null) {
            visit = ffdata.orders[0].visit;
            order = ffdata.orders[0].order;
            who = ffdata.orders[0].waiter;
        }
    }

    @Override
    public PMAction.PMActionData getData() {
        return this;
    }
}
