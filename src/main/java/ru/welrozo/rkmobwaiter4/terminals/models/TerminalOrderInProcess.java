/*
 * Holds the state of one terminal payment for an order. It records where the payment is in its
 * flow as an enOrderState, which order it is for (visit, order, seat, waiter), the CalcOrder2Data
 * and OrderBindingsData it carries, and the check and sequence numbers. Every field is public and
 * mutable, and the class is Serializable.
 */
package ru.welrozo.rkmobwaiter4.terminals.models;

import java.io.Serializable;
import java.util.Date;

import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;

public class TerminalOrderInProcess implements Serializable {

    public enum enOrderState{
          NONE(0)
        , CARD_USED(1)
        , CASH_RECEIVED(2)
        , CARD_TRANSACTION_PASSED(3)
        , FISC_CHECK_PRINTED(4)
        , RK7_PAYD(5)
        , RK7_PAYD_CANCELD(6)
        , CARD_TRANSACTION_CANCELD(7)
        , CARD_SLIP_CANCELD(8)
        , FISC_CHECK_CANCELD(9)
        , FINISHED(11)
        , RK7_TOSEND_PAYD_CANCEL(12)
        , RK7_TOSEND_PAYD_CANCEL_GO(13)
        , RK7_PAYD_CANCEL_SENT(14)
        , REFUND_TOCALL(15)
        , REFUND_CALL_FINISHED(16)
        ;
        private int _value;
        enOrderState(int Value) { this._value = Value; }
        public int getValue() { return _value; }
        /**
         * Looks up a state by its stored code. Any code without a constant falls back to NONE:
         * getEnum(10) returns NONE, because the codes go from 9 to 11.
         */
        public static enOrderState getEnum(int value) {
            for (enOrderState en : enOrderState.values()) {
                if (en.getValue() == value) return en;
            }
            return NONE;
        }
    }
    public enOrderState state = enOrderState.NONE;
    /**
     * The id is the creation time in milliseconds since the epoch, taken when the object is built.
     */
    public long id = new Date().getTime();
    public long visit = 0;
    public int order = 0;
    public int seat = 0;
    public long waiter = 0;
    public String curTitle = null;
    public CalcOrder2Data CalcOrder2 = null;
    public OrderBindingsData Bindings = null;
    public long checkNum = 0;
    public int seqNum = 0;
    public String title = "";
    public int ordertype = 0;
}
