/*
 * Turns a calculated order and its bindings into a flat list of PMOrderItem lines.
 * useCalcOrder2AndBindings walks the bindings, looks up each calculated line, folds its modifiers
 * into a comma-separated comment and an increased price, and appends items through addItem.
 * getAmount then sums the amounts of PRODUCT lines. The seat and unpaid sum are overwritten by
 * that call, so it should run after the constructor and before totals are read. Slip, phone/email,
 * title and cash fields are set separately, and getData returns the order itself as action data.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.models;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.interfaces.IPaymentOrder;
import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PMAction;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;
import ru.welrozo.rkmobwaiter4.utilities.ItemsCollection;

/**
 * Items is the list inherited from ItemsCollection; every line added here goes into it.
 */
public class PMOrder extends ItemsCollection<PMOrderItem> implements PMAction.PMActionData, IPaymentOrder {
    private long _visit;
    private int _order;
    private String _seqnum;
    private int _seat;
    private long _waiter;
    /**
     * Stays 0 until useCalcOrder2AndBindings copies the unpaid sum into it.
     */
    private int _orderSum;
    private String _slip = null;
    private String _phoneemail = null;
    private String _title = null;
    private int _paycashsum = 0;
    /**
     * Defaults to true, so the order counts as a cash payment unless setPayCash(false) is called.
     */
    private boolean _payCash = true;

    public long getVisit(){
        return _visit;
    }
    public int getOrder(){
        return _order;
    }
    public int getSeat(){
        return _seat;
    }
    public long getWaiter(){
        return _waiter;
    }
    public int getOrderSum(){
        return _orderSum;
    }
    public String getSeqNum(){
        return _seqnum;
    }
    public void setSeqNum(final String sn){
        _seqnum = sn;
    }

    public PMOrder(final long visit, final int order, final String seqnum, final int seat, final long waiter){
        // The list is created here so that addItem, itemsCount and getAmount work on an order that
        // has no lines yet.
        Items = new ArrayList<>();
        _visit = visit;
        _order = order;
        _seqnum = seqnum;
        _seat = seat;
        _waiter = waiter;
    }
    public String getSlip() { return _slip; }
    public void setSlip(String slip){
        _slip = slip;
    }
    public String getPhoneEmail() { return _phoneemail; }
    public void setPhoneEmail(String slip){
        _phoneemail = slip;
    }
    public String getTitle() { return _title; }
    public void setTitle(String title){
        _title = title;
    }
    public int getPayCashSum() { return _paycashsum; }
    public void setPayCashSum(int sum){
        _paycashsum = sum;
    }
    /**
     * Adds each PRODUCT line's amount, cast to int per line; an empty order returns 0. Lines with
     * any other subject are left out, though useCalcOrder2AndBindings only ever adds PRODUCT
     * lines.
     */
    public int getAmount(){
        int result = 0;
        for(PMOrderItem it: Items){
            if (it.subject == AccountingSubject.PRODUCT)
                result = result + (int)(it.amount);
        }
        return result;
    }
    public void addItem(TaxRate taxRate,
                        String name,
                        long price,
                        String code,
                        AccountingSubject subject,
                        int exponent,
                        int quantity,
                        String comment,
                        long amount){
        Items.add(new PMOrderItem(taxRate, name, price, code, subject, exponent, quantity, comment, amount));
    }
    public int itemsCount(){
        return Items.size();
    }
    public void setPayCash(boolean paycash){ _payCash = paycash; }
    public boolean getPayCash(){ return _payCash; }
    public void useCalcOrder2AndBindings(int seat, final CalcOrder2Data CalcOrder2, OrderBindingsData Bindings){
        // The unpaid sum is taken as a whole, even when the seat filter below drops lines.
        _orderSum = CalcOrder2.unpaidSum;
        _seat = seat;
        CalcOrder2Data.Item gp_gr, gp_gg;
        // Writes the seat back into the CalcOrder2Data the caller passed in, so the caller's
        // object changes too.
        CalcOrder2.seat = seat;

        for (OrderBindingsData.Binding bind: Bindings.items){
            int price_addon = 0;
            CalcOrder2Data.Item item = CalcOrder2.getItem(bind.line_guid);
            // A nonzero seat keeps only lines on that seat; seat 0 keeps lines from every seat.
            if (item != null && seat != 0 && item.seat != seat)
                continue;
            // A binding with no matching calculated line adds nothing and is skipped without
            // notice.
            if (item != null){
                // Lines whose what is 2, 4 or 5 produce no item at all.
                if (item.what == 2 ||
                        item.what == 4 ||
                        item.what == 5) { continue; }
                StringBuilder concatedgoods = new StringBuilder();
                boolean first = true;
                // The price starts from the line's own price, and modifier prices are added to it
                // below.
                price_addon = item.price;
                //цикл по модификаторам
                if (item.items != null)
                    for (CalcOrder2Data.Item itemslevel2 : item.items) {
                        gp_gr = itemslevel2;
                        // Second-level entries with what 4 are left out of the comment text, but
                        // their price is still added at the step below.
                        if (gp_gr.what != 4) {
                            int count = 1;
                            // cnt is truncated to int, and 0 or less counts as 1. For example, cnt
                            // 2 with name Sauce appends "Sauce, Sauce", yet the second-level price
                            // is added only once.
                            if (gp_gr.cnt > 0)
                                count = (int) (gp_gr.cnt);
                            for (int i = 0; i < count; i++) {
                                if (!first) {
                                    concatedgoods.append(", ");
                                }
                                concatedgoods.append(gp_gr.name);
                                first = false;
                            }
                        }
                        price_addon = price_addon + gp_gr.price;

                        if (gp_gr.items != null) {
                            // third-level names share the separator flag with second-level names
                            for (CalcOrder2Data.Item itemslevel3 : gp_gr.items) {
                                gp_gg = itemslevel3;
                                int qtyN3 = 1;
                                if (gp_gg.cnt > 0)
                                    qtyN3 = (int)(gp_gg.cnt);
                                // Each third-level name is repeated qtyN3 times. Its price is
                                // added once per repetition, and only when the top line's what is
                                // 3. For example, price 50 with cnt 2 adds 100 there and nothing
                                // for a what-1 line.
                                for (int o = 0; o < qtyN3; o++){
                                    if (!first) {
                                        concatedgoods.append(", ");
                                    }
                                    first = false;
                                    concatedgoods.append(gp_gg.name);
                                    if (item.what == 3)
                                        price_addon = price_addon + gp_gg.price;
                                }
                            }
                        }
                    } //цикл по модификаторам

                TaxRate disprate = TaxRate.WithoutTax;
                long amount = 0;
                switch (item.what){
                    case 1: {
                        // For what 1 and 3 this reads bind.taxes[0], so those bindings must carry
                        // at least one tax entry, or an exception is thrown.
                        disprate = PayMobDataExecutor.getMPTaxRate(String.valueOf(bind.taxes[0].rate));
                        amount = (long)item.amount;
                        break;
                    }
                    case 3: {
                        disprate = PayMobDataExecutor.getMPTaxRate(String.valueOf(bind.taxes[0].rate));
                        amount = (long)item.amount;
                        break;
                    }
                }
                // what 1 passes the line's dignum as the exponent, while what 3 always passes 2;
                // any other what value adds no item.
                switch (item.what){
                    case 1:
                    {
                        addItem(disprate,
                                item.name,
                                (long)price_addon,
                                String.valueOf(item.code),
                                AccountingSubject.PRODUCT,
                                (int)item.dignum,
                                (int)Math.round(bind.quantity),
                                concatedgoods.toString(),
                                amount);
                        break;
                    }
                    case 3:
                    {
                        addItem(disprate,
                                item.name,
                                (long)price_addon,
                                String.valueOf(item.code),
                                AccountingSubject.PRODUCT,
                                2,
                                (int)Math.round(bind.quantity),
                                concatedgoods.toString(),
                                amount);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

    }
    @Override
    public PMAction.PMActionData getData() {
        // The order is its own action data, so callers receive this same object with its current
        // lines.
        return this;
    }
}
