/*
 * Names one local log page by ID, records its creation time with the same twelve-digit stamp as
 * log items, and holds the sent mark that LocalLogItems sets and clears.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;
import java.util.Calendar;

import ru.welrozo.rkmobwaiter4.utilities.ThreadSaveSimpleDateFormat;

public class LocalLogPageTitle implements Serializable {
    public int id;
    public String createtime;
    /**
     * Boxed Boolean, set only to true or false by the shown code, with false as the default.
     */
    public Boolean sent = false;

    public LocalLogPageTitle(int id) {
        this.id = id;
        Calendar cal = Calendar.getInstance();
        createtime =  ThreadSaveSimpleDateFormat.formatDate(cal.getTime(), (String)"yyMMddHHmmss");
    }
}
