/*
 * Holds optional extra data sent with a login: a snapshot of an unfinished order and a page of the
 * local log, both serialized together to JSON with Gson. An UnfinishedOrder is filled either one
 * entry at a time through addItem or in one pass from a CalcOrder2Data tree through useCalcOrder2.
 * That pass copies at most three levels of the tree into nested Item lists.
 */
package ru.welrozo.rkmobwaiter4.models;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginExtInfo implements Serializable {
    public UnfinishedOrder unfinishedOrder = null;
    public LocalLog.LogPage logPage = null;

    public LoginExtInfo(UnfinishedOrder _unfinishedOrder, LocalLog.LogPage _logPage)
    {
        unfinishedOrder = _unfinishedOrder;
        logPage = _logPage;
    }

    /**
     * Leaves unfinishedOrder null, so Gson writes no order part for it.
     */
    public LoginExtInfo(LocalLog.LogPage _logPage)
    {
        logPage = _logPage;
    }

    public String toJSON()
    {
        String res;
        try {
            res = (new Gson()).toJson(this);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            // On any Gson failure the caller gets the four-character text null, which is valid
            // JSON, rather than an exception.
            res = "null";
        }
        return res;
    }

    public static class UnfinishedOrder implements Serializable {
        public long visit;
        public int order;
        public int state;
        public ArrayList<Item> items;

        public void addItem(long _ident, int _what, int _qnt, int _price){
            items.add(new Item(_ident, _what, _qnt, _price));
        }

        public UnfinishedOrder(){
            state = 0;
            items = new ArrayList<Item>();
        }

        /**
         * Appends to the existing items and never clears them, so calling it twice duplicates
         * entries. Only top-level entries with what 1 or 2 are copied; their children and
         * grandchildren are copied whatever their what value, and anything deeper is dropped. For
         * example, a dish with what 1 holding a modifier that holds a sub-modifier yields three
         * Items; a fourth level is lost.
         */
        public void useCalcOrder2(CalcOrder2Data CalcOrder2){
            for (CalcOrder2Data.Item item : CalcOrder2.items)
            {
                if ((item.what == 1) || (item.what == 2))
                {
                    Item item1 = new Item(item.id, item.what, item.qnt, item.price);
                    this.items.add(item1);
                    // Child arrays may be null or empty in the source, so each level is checked
                    // before it is walked.
                    if (item.items!= null && item.items.length > 0)
                    {
                        for (CalcOrder2Data.Item item2 : item.items)
                        {
                            Item item3 = new Item(item2.id, item2.what, item2.qnt, item2.price);
                            item1.items.add(item3);
                            if (item2.items!= null && item2.items.length > 0){
                                for (CalcOrder2Data.Item item4 : item2.items)
                                {
                                    Item item5 = new Item(item4.id, item4.what, item4.qnt, item4.price);
                                    item3.items.add(item5);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static class Item implements Serializable {
        public long ident;
        public int what;
        public int qnt;
        public int price;
        public ArrayList<Item> items;

        public Item(long _ident, int _what, int _qnt, int _price){
            ident = _ident;
            what = _what;
            qnt = _qnt;
            price = _price;
            // The list is created here so the nested add calls in useCalcOrder2 never see a null
            // list.
            items = new ArrayList<Item>();
        }
    }

    /**
     * Possible values of UnfinishedOrder.state; its constructor starts at 0, the same value as
     * STATE_UNKNOWN.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_PARTIALPAYED = 1;
    public static final int STATE_FULLPAYED = 2;
}
