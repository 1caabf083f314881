/*
 * Builds the payment order for the terminal: a list of aQsiOrderItem lines plus order identifiers
 * and card-payment result fields. useCalcOrder2AndBindings walks the bindings and looks up each
 * bound calculated line. It filters those lines by seat and type, folds modifier prices into the
 * line price and modifier names into a comment, then appends an item through addItem. getAmount
 * sums the amount of dish lines only. The public result fields have no logic here.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

import java.util.ArrayList;

import ru.sollazo.commons.models.CashlessType;
import ru.sollazo.commons.rmk.enums.TaxType;
import ru.welrozo.rkmobwaiter4.interfaces.IPaymentOrder;
import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers.aQsiDataController;
import ru.welrozo.rkmobwaiter4.utilities.ItemsCollection;

public class aQsiOrder extends ItemsCollection<aQsiOrderItem> implements IPaymentOrder
{
    private long _visit;
    private int _order;
    private String _seqnum;
    private int _seat;
    private long _waiter;
    private int _orderSum;
    private String _slip = null;
    private String _phoneemail = null;
    private String _title = null;

    // сумма для оплаты наличными
    private int _paycashsum = 0;
    private boolean _payCash = true;

    public long getVisit()
    {
        return _visit;
    }

    public int getOrder()
    {
        return _order;
    }

    public int getSeat()
    {
        return _seat;
    }

    public long getWaiter()
    {
        return _waiter;
    }

    /**
     * Stays 0 until useCalcOrder2AndBindings copies the unpaid sum into it.
     */
    public int getOrderSum() {
        return _orderSum;
    }

    public String getSeqNum()
    {
        return _seqnum;
    }

    /**
     * Starts with an empty item list.
     */
    public aQsiOrder(long visit, int order, String seqnum, int seat, long waiter)
    {
        Items = new ArrayList<aQsiOrderItem>();
        _visit = visit;
        _order = order;
        _seqnum = seqnum;
        _seat = seat;
        _waiter = waiter;


    }

    public String getSlip()
    {
        return _slip;
    }

    public void setSlip(String slip)
    {
        _slip = slip;
    }

    public String getPhoneEmail()
    {
        return _phoneemail;
    }

    /**
     * Null and empty input both become an empty string, so getPhoneEmail returns null only if this
     * setter was never called.
     */
    public void setPhoneEmail(String phoneemail)
    {
        if(phoneemail == null || phoneemail.length() == 0)
            _phoneemail = "";
        else
            _phoneemail = phoneemail;
    }

    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public int getPayCashSum()
    {
        return _paycashsum;
    }

    public void setPayCashSum(int sum)
    {
        _paycashsum = sum;
    }

    /**
     * Lines added with dish false are left out, and an empty order gives 0. Items from
     * useCalcOrder2AndBindings always pass dish true.
     */
    public int getAmount()
    {
        int am = 0;
        for(aQsiOrderItem item : Items)
        {
            if(item.dish)
                am += item.amount;
        }
        return am;
    }

    /**
     * No default value, so it stays null until assigned.
     */
    public CashlessType cashlessType;

    public String AID = "";
    public String APN = "";
    public String IIN = "";
    public String RRN = "";
    public String TSI = "";
    public String TVR = "";

    public String acquirerBankName = "";
    public String acquirerAgentName = "";

    /**
     * A Double separate from the integer total that getAmount computes over the lines.
     */
    public Double amount = 0.0;

    public String approvalCode = "";

    public String calculationAddress = "";
    public String cardholder = "";
    public String cashierId = "";
    public String companyName = "";
    public String customerContact = "";
    public String date = "";

    public String id = "";

    public String slipNumber = "";

    public String terminalId = "";

    public String transactionID = "";

    public String fd = "";
    public String fp = "";

    public String expirationDate = "";
    public String text = "";
    public String type = "";
    public String checkId = "";
    public String shift = "";
    public String maskPan = "";
    public int currency = 0;

    /**
     * name must not be null, since replace is called on it.
     */
    public void addItem(TaxType taxRate, String name, long price, String code, boolean dish, int exponent, int quantity, String comment, long amount)
    {
        // заменяет &amp; и &quot; в названии на обычные символы
        String name_fixed = name.replace("\"", "&quot;").replace("&amp;", "&").replace("&quot;", "\"");
        // The long price and int quantity widen to the double fields of aQsiOrderItem.
        Items.add(new aQsiOrderItem(taxRate, name_fixed, price, code, exponent, quantity, comment, amount, dish));
    }

    public int itemsCount()
    {
        return Items.size();
    }

    public void setPayCash(boolean paycash)
    {
        _payCash = paycash;
    }

    public boolean getPayCash()
    {
        return _payCash;
    }

    /**
     * Sets the order sum from CalcOrder2.unpaidSum and writes the seat into both this order and
     * CalcOrder2. Seat 0 takes lines of every seat; any other seat takes only lines with that
     * seat.
     */
    public void useCalcOrder2AndBindings(int seat, CalcOrder2Data CalcOrder2, OrderBindingsData Bindings)
    {
        _orderSum = CalcOrder2.unpaidSum;
        _seat = seat;
        CalcOrder2.seat = seat;
        for (OrderBindingsData.Binding binding : Bindings.items)
        {
            CalcOrder2Data.Item CalcOrder2Item = CalcOrder2.getItem(binding.line_guid);
            // Bindings whose line_guid has no calculated line are skipped.
            if (CalcOrder2Item == null)
                continue;
            if(seat != 0 && CalcOrder2Item.seat != seat)
                continue;

            int type = CalcOrder2Item.what;
            // Lines with what 2, 4 or 5 are dropped here; other values than 1 and 3 pass but reach
            // the switch default, so only 1 and 3 produce items.
            if (type == 2 || type == 4 || type == 5)
                continue;

            StringBuilder modifiers = new StringBuilder();
            int price = CalcOrder2Item.price;
            String itemName = CalcOrder2Item.name;

            int cnt;
            if (CalcOrder2Item.items != null)
            {
                // first is false until the first child name is written, so a comma precedes every
                // later child name.
                boolean first = false;
                for (CalcOrder2Data.Item item1 : CalcOrder2Item.items)
                {
                    // A child with what 4 adds its price but no name. Any other child adds its
                    // price once and its name cnt times, with cnt below 1 treated as 1. Example:
                    // price 100 and child 'Sauce' at 20 with cnt 2 give price 120 and comment
                    // 'Sauce, Sauce'.
                    if (item1.what == 4)
                    {
                        price = price + item1.price;
                    }
                    else
                    {
                        price = price + item1.price;
                        cnt = item1.cnt > 0 ? item1.cnt : 1;
                        for (int i = 0; i < cnt; i++)
                        {
                            if (first)
                                modifiers.append(", ");

                            first = true;
                            modifiers.append(item1.name);
                        }
                    }
                    if (item1.items != null)
                    {
                        // Grandchild names get a leading comma whenever anything is already
                        // written. Their prices count only when the top line has what 3, and then
                        // once per repetition: cnt2 3 at price 10 adds 30.
                        boolean firstInsideMod = modifiers.length() > 0;
                        for (CalcOrder2Data.Item item2 : item1.items)
                        {
                            int cnt2 = item2.cnt > 0 ? item2.cnt : 1;
                            for (int i = 0; i < cnt2; i++)
                            {
                                if (firstInsideMod)
                                    modifiers.append(", ");
                                else
                                    firstInsideMod = true;
                                modifiers.append(item2.name);
                                if (CalcOrder2Item.what == 3)
                                    price = price + item2.price;
                            }
                        }
                    }
                }
            }

            String modifier = modifiers.toString();
            // Both cases take the tax rate from the binding's first tax, so taxes must be
            // non-empty, and round quantity with Math.round, e.g. 1.5 becomes 2. Case 1 uses the
            // line's dignum as exponent; case 3 uses a fixed 2.
            switch (CalcOrder2Item.what)
            {
                case 1:
                    addItem(aQsiDataController.getTaxRate(String.valueOf(binding.taxes[0].rate)), itemName, price, String.valueOf(CalcOrder2Item.code), true, CalcOrder2Item.dignum, Math.round(binding.quantity), modifier, CalcOrder2Item.amount);
                    break;
                case 3:
                    addItem(aQsiDataController.getTaxRate(String.valueOf(binding.taxes[0].rate)), itemName, price, String.valueOf(CalcOrder2Item.code), true, 2, Math.round(binding.quantity), modifier, CalcOrder2Item.amount);
                    break;
                default:
                    break;
            }
        }
    }



}
