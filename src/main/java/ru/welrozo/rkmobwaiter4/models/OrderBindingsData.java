/*
 * Data-only model of how an order's lines are bound for payment: for one visit and order, each
 * Binding ties a line GUID to an amount, a quantity, its taxes and its discounts. It has no logic;
 * the nested classes are non-static, so creating one by hand needs an enclosing OrderBindingsData.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;

public class OrderBindingsData implements Serializable {
    public long visit;
    public OrderBindingsData.Binding[] items;
    public int order;

    public class Binding implements Serializable {
        public OrderBindingsData.Tax[] taxes;
        public String line_guid;
        public int amount;
        public int quantity;
        public OrderBindingsData.Discount discounts[];

        public Binding() {
        }
    }

    public class Discount implements Serializable {
        public String disc_line_guid;
        public int amount;
        public int bonussum;

        public Discount() {
        }
    }

    public class Tax implements Serializable {
        public long id;
        public String name;
        public int code;
        public int rate;
        public int amount;

        public Tax() {
        }
    }
}
