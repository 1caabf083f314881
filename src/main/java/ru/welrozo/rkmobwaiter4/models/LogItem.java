/*
 * Holds a log record with a process-wide sequence number and an error code, and renders it as a
 * compact JSON-style object for sending. Every constructor calls init, which runs the base
 * initialization and then takes the next ID from a shared counter. LogItems queues these records
 * and removes them once readyToSend is set.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CashBoxStatusPMCmd;

/**
 * Элемент лога
 */
public class LogItem extends BaseLogItem implements Serializable {

    public long id = 0;

    private int errNo = 0;   //код ошибки

    public boolean readyToSend=false; //признак завершения отправки

    /**
     * Starts at 0 each time the class loads, so IDs are unique and increasing only within one
     * process. The first item gets 1.
     */
    private static volatile long _id_global = 0;
    /**
     * The increment is done under the class lock, because the instance lock alone would not stop
     * two new items from taking the same ID.
     */
    @Override
    protected synchronized void init() {
        super.init();
        synchronized (LogItem.class) {
            id = ++_id_global;
        }
    }

    public LogItem() {
        init();
    }

    public LogItem(final enEventType type, final String msg) {
        init();
        this.EventType = type;
        this.msg = msg;
    }

    public LogItem(final enEventType type, int ErrNo) {
        init();
        this.EventType = type;
        this.errNo = ErrNo;
    }

    public LogItem(final enEventType type, int ErrNo, final String msg) {
        init();
        this.EventType = type;
        this.errNo = ErrNo;
        this.msg = msg;
    }

    /**
     * Short keys are used: i is the ID, t the action code, r the error code, m the time, s the
     * message and d the cash-box registration number. That number is read when the string is
     * built, not when the item is created.
     */
    @Override
    public String toString() {
        return "{"
                + "\"i\":" + id
                + ",\"t\":" + EventType.getActionTypeCode()
                + ",\"r\":" + errNo
                + ",\"m\":\"" + time + "\""
                + ",\"s\":\"" + new String(msg.getBytes(StandardCharsets.UTF_8))  + "\""
                + ",\"d\":\"" + CashBoxStatusPMCmd.getRegNumber()  + "\""
                + " }";
    }
}
