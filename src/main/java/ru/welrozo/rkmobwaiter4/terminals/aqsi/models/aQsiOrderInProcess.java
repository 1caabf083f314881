/*
 * Serializable record of one order's payment as it moves through the terminal, built on
 * TerminalOrderInProcess. The constructor captures the current RK7 shift number from
 * DataController and clears curTitle. It also sets the state to NONE and copies the identifiers,
 * the calculated order and the bindings into inherited fields. The A_ fields repeat the
 * card-result field names of aQsiOrder, with cashlessType held as an int.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

import java.io.Serializable;
import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.seconddatastream.controllers.DataController;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;

public class aQsiOrderInProcess extends TerminalOrderInProcess implements Serializable
{
    /**
     * Read from DataController at construction, so it holds the shift number current when the
     * record was made.
     */
    public int RK7shiftNumber = 0;

    public String A_AID = "";
    public String A_APN = "";
    public String A_IIN = "";
    public String A_RRN = "";
    public String A_TSI = "";
    public String A_TVR= "";

    public String A_acquirerBankName = "";
    public String A_acquirerAgentName = "";

    public int A_cashlessType = 0;
    public Double A_amount = 0.0;

    public String A_approvalCode = "";

    public String A_calculationAddress = "";
    public String A_cardholder = "";
    public String A_cashierId = "";
    public String A_companyName = "";
    public String A_customerContact = "";
    public String A_date = "";

    public String A_id = "";

    public String A_slipNumber = "";

    public String A_terminalId = "";

    public String A_transactionID = "";

    public String A_fd = "";
    public String A_fp = "";

    public String phoneemail = "";

    public int shift = 0;
    public String owner = "";
    public String cardnum = "";
    public String accountident = "";
    public String authcode = "";
    public String authtype = "";
    public int amount = 0;
    public String currency = "";
    public ArrayList<String> titles = null;
    /**
     * Starts false; aQsiOrderInProcessStorage finds and counts records whose flag is still false.
     */
    public boolean papercopyOK = false;
    public String papercopyError = "";

    /**
     * Starts as an empty string, so getByCheckId with an empty argument matches records whose
     * check id was never set.
     */
    public String checkId = "";

    public aQsiOrderInProcess(long _visit, int _order, int _ordertype, int _seat, long _waiter, int _seqNum, String _title, CalcOrder2Data _CalcOrder2, OrderBindingsData _Bindings)
    {
        RK7shiftNumber = DataController.getInstance().getRK7ShiftNumber();
        curTitle = "";
        state = enOrderState.NONE;
        visit = _visit;
        order = _order;
        seat = _seat;
        waiter = _waiter;
        seqNum = _seqNum;
        title = _title;
        CalcOrder2 = _CalcOrder2;
        Bindings = _Bindings;
        ordertype = _ordertype;
    }
}
