/*
 * A serializable record of a receipt and sum tied to a visit, order and seat.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;

public class DeleteReceiptData implements Serializable {
    public int receipt;
    public int sum;
    public long visit;
    public int order;
    public int seat;
}
