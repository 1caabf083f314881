/*
 * Serializable record of one order's terminal payment progress, kept by
 * AppexOrderInProcessStorage. It adds receipt, fiscal, card and amount details to the fields
 * shared through TerminalOrderInProcess.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

import java.io.Serializable;

import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;

@SuppressWarnings("serial")
public class AppexOrderInProcess extends TerminalOrderInProcess implements Serializable {

    public long slipNum = 0;
    public int shiftNumber = 0;
    public long docNumber = 0;
    public long retDocNumber = 0;
    public String operationCode = "0";
    public String phoneemail = "";
    public String owner = "";
    public String cardnum = "";
    public String accountident = "";
    public String authcode = "";
    public String authtype = "";
    public int amount = 0;
    public String currency = "";





    /**
     * Starts in state NONE. curTitle is first blanked and then overwritten with the argument, so
     * the passed value is what remains. CalcOrder2 and Bindings are stored as references.
     */
    public AppexOrderInProcess(String curTitle, long visit, int order, int seat, long waiter, int seqNum, String title, CalcOrder2Data CalcOrder2, OrderBindingsData Bindings)
    {
        super();
        state = enOrderState.NONE;

        this.curTitle = "";

        this.visit = visit;
        this.order = order;
        this.seat = seat;
        this.waiter = waiter;
        this.seqNum = seqNum;
        this.CalcOrder2 = CalcOrder2;
        this.Bindings = Bindings;
        this.curTitle = curTitle;
        this.title = title;
    }
}
