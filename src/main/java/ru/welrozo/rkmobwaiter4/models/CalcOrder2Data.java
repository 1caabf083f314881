/*
 * Holds a calculated order for one visit, order and seat: its sums, its payments, its discounts
 * and a tree of line items in which dishes can contain combos, components and modifiers. Sums and
 * prices are plain ints. getItem walks this tree to find one line by its line_guid.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;

public class CalcOrder2Data implements Serializable {
    public String seqnum;
    public long visit;
    public int order;
    public int seat;
    public int orderSum;
    public int unpaidSum;
    public Item[] items;
    public Payment[] payments;
    public Discount[] discounts;

    /**
     * Values for Item.what, which marks the kind of a line in the tree.
     */
    public static final int WHAT_DISH = 1;
    public static final int WHAT_COMBO = 2;
    public static final int WHAT_COMPONENT = 3;
    public static final int WHAT_COMBOMODI = 4;
    public static final int WHAT_MODI = 5;

    /**
     * A non-static inner class, so each instance is tied to an enclosing CalcOrder2Data. Child
     * lines hang off items.
     */
    public class Item implements Serializable {
        public long id;
        public String name;
        public int price;
        public int amount;
        public int code;
        public int qnt;
        /**
         * Starts at 1 unless the source data sets it.
         */
        public int cnt = 1;
        public int seat;
        public int dignum;
        public String line_guid;
        public int what;
        public Discount[] discounts;
        public Item[] items;
        public long sid;
    }

    public class Discount implements Serializable {
        public long id;
        public String name;
        public int amount;
        public String line_guid;

    }
    public class Payment implements Serializable {
        public int code;
        public int amount;
        public String name;
        public long ident;
    }

    /**
     * Searches top-level items, then their children, then their grandchildren, and returns the
     * first match in that depth-first order. Lines nested four or more levels deep are never
     * found, and null comes back when nothing matches.
     */
    public Item getItem(final String _line_guid) {

        for (Item item: items) {
            // A line with no line_guid is not matched, but its children are still searched.
            if (item.line_guid != null && item.line_guid.compareTo(_line_guid) == 0)
                return item;
            if (item.items != null && item.items.length > 0)
                for (Item item_: item.items) {
                    if (item_.line_guid != null && item_.line_guid.compareTo(_line_guid) == 0)
                        return item_;
                    if (item_.items != null && item_.items.length > 0)
                        for (Item item__: item_.items) {
                            if (item__.line_guid != null && item__.line_guid.compareTo(_line_guid) == 0)
                                return item__;
                        }
                }
        }

        return null;
    }
}
