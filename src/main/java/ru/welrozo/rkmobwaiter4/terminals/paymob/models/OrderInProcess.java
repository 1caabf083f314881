/*
 * Serializable record of one order's payment as it moves through the terminal. It extends
 * TerminalOrderInProcess with slip, shift and fiscal document numbers, the bank check and card
 * data, and matching fields for a return. Both constructors copy the order identity, calculation
 * and binding data, take the RK7 shift number from DataController and start in state NONE; the
 * second one also sets curTitle. Instances live in OrderInProcessStorage, which finds them by
 * visit and seat, slipNum or docNumber and saves them after changes.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.seconddatastream.controllers.DataController;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.sber.CheckRes;

// Заказ в процессе выполнения
public class OrderInProcess extends TerminalOrderInProcess implements Serializable {
    /**
     * Matched by OrderInProcessStorage.getBySlipNum; it stays 0 until assigned.
     */
    public long slipNum = 0;
    public int shiftNumber = 0;
    public int RK7shiftNumber = 0;
    public HashMap<String, String> sberCheckParams = null; // Параметры к сберовского чека
    public String sberDoc = null;                          // Сберовский чек
    public String rrn = null;                              // Возвратный номер документа

    /**
     * Matched by OrderInProcessStorage.getByDocNum, whose int argument is widened to long for the
     * comparison.
     */
    public long docNumber = 0;								// Номер чека в фискальнике
    public long fiscStatusDocNumber = 0;					// Номер чека из статуса
    public String sessionId = "";                           // сесия оплаты
    public long retDocNumber = 0;                           // Номер чека на возврат
    public long retFiscStatusDocNumber = 0;                 // Номер чека на возврат из статуса
    public String retSessionId = "";                        // сесия
    public String retSberDoc = null;                        // чек для возврата

    public String phoneemail = "";
    public String owner = "";                               // имя владельца карты
    public String cardnum = "";                             // шифрованный номер карты
    public String accountident = "";
    public String authcode = "";
    public String authtype = "2";                            // тип по умолчанию
    public int amount = 0;                                  // сумма
    public String currency = "";
    public ArrayList<String> titles = null;                  // Наименования  услуг
    public String cardTail = "";


    public OrderInProcess(long visit, int order, int ordertype, int seat, long waiter, int seqNum, final ArrayList<String> titles, final CheckRes sberres,
                          final CalcOrder2Data CalcOrder2, final OrderBindingsData Bindings) {
        super();
        // Read once here, so an order created just before a shift change keeps the old shift
        // number.
        RK7shiftNumber = DataController.getInstance().getRK7ShiftNumber();
        state = enOrderState.NONE;
        this.visit = visit;
        this.order = order;
        this.seat = seat;
        this.waiter = waiter;
        this.seqNum = seqNum;
        // With no bank result, both the check parameters and the check text stay null.
        this.sberCheckParams= sberres != null ? sberres.getKeys() : null;
        this.sberDoc = sberres != null ? sberres.getDocument() : null;
        this.CalcOrder2 = CalcOrder2;
        this.Bindings = Bindings;
        this.titles = titles;
        this.ordertype = ordertype;
    }
    /**
     * Same as the constructor above, plus curTitle inherited from the base class.
     */
    public OrderInProcess(final String curTitle, long visit, int order, int ordertype, int seat, long waiter, int seqNum, final ArrayList<String> titles, final CheckRes sberres,
                          final CalcOrder2Data CalcOrder2, final OrderBindingsData Bindings) {
        super();
        RK7shiftNumber = DataController.getInstance().getRK7ShiftNumber();
        state = enOrderState.NONE;
        this.visit = visit;
        this.order = order;
        this.seat = seat;
        this.waiter = waiter;
        this.seqNum = seqNum;
        this.sberCheckParams= sberres != null ? sberres.getKeys() : null;
        this.sberDoc = sberres != null ? sberres.getDocument() : null;
        this.CalcOrder2 = CalcOrder2;
        this.Bindings = Bindings;
        this.curTitle = curTitle;
        this.titles = titles;
        this.ordertype = ordertype;
    }
}
