/*
 * Turns a calculated order and its bindings into a flat list of AppexOrderItem lines for the
 * terminal, plus order-level data such as unpaid sum, slip text, contact and cash-payment
 * settings. useCalcOrder2AndBindings walks each binding and finds the calculated item by line
 * guid. It filters by seat and item kind, folds modifier prices into the line price and joins
 * modifier names into the line comment. getAmount then sums the stored amounts of dish lines only.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.terminals.appex.controllers.AppexDataController;
import ru.welrozo.rkmobwaiter4.utilities.ItemsCollection;

public class AppexOrder extends ItemsCollection<AppexOrderItem> {

    /**
     * Set from the unpaid sum only in useCalcOrder2AndBindings, and 0 before that.
     */
    private int _orderSum;

    private String _slip = null;
    private String _phoneemail = null;
    private String _title = null;
    private int _paycashsum=0;

    public String transactionID = "";

    public long getVisit() { return _visit; }
    private long _visit;

    public int getOrder() { return _order; }
    private int _order;

    public int getSeat() { return _seat; }
    private int _seat;

    public long getWaiter() { return _waiter; }
    private long _waiter;

    public int getOrderSum() { return _orderSum; }

    public String getSeqNum() { return _seqnum; }
    private String _seqnum;

    public AppexOrder(long visit, int order, String seqNum, int seat, long waiter) {
        Items = new ArrayList<>();

        _visit=visit;
        _order=order;
        _seqnum = seqNum;
        _seat = seat;
        _waiter = waiter;
    }



    public String getSlip()
    {
        return _slip;
    }

    public void setSlip(String txt)
    {
        _slip = txt;
    }

    public String getPhoneEmail()
    {
        return _phoneemail;
    }

    public void setPhoneEmail(String txt)
    {
        _phoneemail = txt;
    }

    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String txt)
    {
        _title = txt;
    }

    public int getPayCashSum()
    {
        return _paycashsum;
    }

    public void setPayCashSum(int value)
    {
        _paycashsum = value;
    }

    /**
     * Adds amount, not price times quantity, and skips lines whose dish flag is false. Example:
     * dish lines with amounts 500 and 250 give 750.
     */
    public int getAmount()
    {
        int sum = 0;
        for (AppexOrderItem item : Items)
        {
            if (item.dish)
                sum += item.amount;
        }
        return sum;
    }

    /**
     * Takes the dish flag fifth, while the AppexOrderItem constructor takes it last;
     * useCalcOrder2AndBindings always passes true.
     */
    public void addItem(String itemTaxRate, String itemName, long itemPrice, String itemID, boolean isdish, int itemNumDig, int itemQuantity, String itemComment, long itemAmount) {
        // Quotes pass through unchanged, "&amp;" becomes "&", and an existing "&quot;" becomes a
        // quote. Example: A &amp; B &quot;C&quot; becomes A & B "C".
        String caption = itemName.replace("\"", "&quot;").replace("&amp;", "&").replace("&quot;", "\"");

        Items.add(new AppexOrderItem(itemTaxRate, caption, itemPrice, itemID, itemNumDig, itemQuantity, itemComment, itemAmount, isdish));
    }

    public int itemsCount() {
        return Items.size();
    }

    public void setPayCash(boolean paycash)
    {
        _payCash = paycash;
    }

    /**
     * Defaults to true until setPayCash changes it.
     */
    private boolean _payCash = true;

    public boolean getPayCash()
    {
        return _payCash;
    }

    /**
     * Also writes the seat back into the passed CalcOrder2, so the caller's object changes. Items
     * are appended, so calling this twice duplicates lines.
     */
    public void useCalcOrder2AndBindings(int seat, CalcOrder2Data CalcOrder2, OrderBindingsData Bindings) {

        // Заполняем AppexOrder
        _orderSum = CalcOrder2.unpaidSum;
        _seat = seat;
        CalcOrder2.seat = _seat;

        for (OrderBindingsData.Binding binding : Bindings.items) {
            CalcOrder2Data.Item item = CalcOrder2.getItem(binding.line_guid);
            // Seat 0 keeps items of every seat. A binding with no calculated item is skipped by
            // the next check.
            if ((item != null) && (seat != 0) && (item.seat != seat))
                continue;

            if (item != null) {
                // Kinds 2, 4 and 5 never become lines, and the switch below adds only kinds 3 and
                // 1.
                if (item.what == 2 || item.what == 4 || item.what == 5)
                    continue;

                StringBuilder sb = new StringBuilder();
                // к цене добавим надбавки, тогда не надо цикл перемножений писать
                int itemAmount = item.price;

                if (item.items != null) {
                    boolean it = true;
                    for (CalcOrder2Data.Item subItem1 : item.items) {
                        if (subItem1.what != 4) {
                            // A count of 0 or less is treated as 1, so the name still appears
                            // once.
                            int qty1 = (subItem1.cnt > 0) ? subItem1.cnt : 1;

                            for (int k = 0; k < qty1; k++) {
                                if (!it) sb.append(", ");
                                sb.append(subItem1.name);

                                it = false;
                            }
                        }

                        // The price is added once per modifier whatever its count, and kind-4
                        // modifiers add their price though their names are left out. Example:
                        // price 300 with modifier "Sauce" of count 2 and price 50, plus a kind-4
                        // modifier of price 10, gives 360 and the comment "Sauce, Sauce".
                        itemAmount += subItem1.price;

                        // Second-level names join the same comment, but their prices are not
                        // added.
                        if (subItem1.items != null) {
                            for (CalcOrder2Data.Item subItem2 : subItem1.items) {
                                int qty2 = (subItem2.cnt > 0) ? subItem2.cnt : 1;
                                for (int k = 0; k < qty2; k++) {
                                    if (!it) sb.append(", ");
                                    sb.append(subItem2.name);

                                    it = false;
                                }
                            }
                        }
                    }
                }
                // Empty when there are no modifiers to name.
                String name = sb.toString();

                switch (item.what) {
                    case 3:
                    {
                        // Kind 3 always uses two decimal digits. The tax comes from the first tax
                        // entry, so an empty taxes array throws here. Quantity is rounded to the
                        // nearest whole number, so 1.5 becomes 2.
                        addItem(AppexDataController.getTaxRate(String.valueOf(binding.taxes[0].rate)), item.name, itemAmount, String.valueOf(item.code), true, 2, (int) Math.round(binding.quantity), name, item.amount);
                        break;
                    }
                    case 1:
                    {
                        // Kind 1 takes its digit count from the item instead of the fixed 2.
                        addItem(AppexDataController.getTaxRate(String.valueOf(binding.taxes[0].rate)), item.name, itemAmount, String.valueOf(item.code), true, item.dignum, (int) Math.round(binding.quantity), name, item.amount);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
