/*
 * Serializable queue entry holding who, visit, order and a password string; the constructor is
 * package-private, so only code in this package creates entries.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

import java.io.Serializable;

public class aQsiDelQueueItem implements Serializable
{
    public long who = 0; // от кого
    public long visit = 0;
    public int order = 0;
    public String pwd = "";

    aQsiDelQueueItem(long _who, long _visit, int _order, String _pwd)
    {
        who = _who;
        visit = _visit;
        order = _order;
        pwd = _pwd;
    }
}
