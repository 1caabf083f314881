/*
 * Holds one local log record, built from an event type plus any mix of a waiter ID (long), a
 * waiter number (int), a message, extra info and option bits. Each constructor first calls init to
 * stamp the creation time. It then copies the event type's enum name and numeric action code, and
 * sets only the fields that its parameters name. Fields that are not passed keep their defaults:
 * empty strings, zero numbers and zero options. Instances are Serializable because LocalLogItems
 * keeps them in page files and LocalLog.LogPage carries them out.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;
import java.util.Calendar;

import ru.welrozo.rkmobwaiter4.utilities.ThreadSaveSimpleDateFormat;

public class LocalLogItem implements Serializable {

    /**
     * Wraps the option bit mask, so that the overloads that take options have a different
     * signature from the ones that don't.
     */
    public static class Options {
        public long options = 0;
        public Options(long options) {
            this.options = options;
        }
    }

    /**
     * Creation time as twelve digits from init, two each for year, month, day, hour, minute and
     * second.
     */
    String time = "";
    String msg = "";
    long waiterid = 0;
    int waiter = 0;
    String info = "";
    /**
     * The event is stored twice: EventType is the enum constant's name and EventTypeID is its
     * action code. Each constructor derives both from the same type argument.
     */
    String EventType = "";
    int EventTypeID = 0;
    long options = 0;

    /**
     * The type and options arguments must be non-null, because type.name() and options.options are
     * read directly. msg and info are copied as given, so a null passed in replaces the
     * empty-string default.
     */
    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, int waiter, final String msg, final String info, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.waiterid = waiterid;
        this.msg = msg;
        this.info = info;
        this.options = options.options;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, int waiter, final String msg, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.waiterid = waiterid;
        this.msg = msg;
        this.options = options.options;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, int waiter, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.waiterid = waiterid;
        this.options = options.options;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, int waiter, final String msg, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.msg = msg;
        this.options = options.options;
    }

    /**
     * Only the waiter number is set. waiterid stays 0, msg stays "" and info stays "".
     */
    public LocalLogItem(final BaseLogItem.enEventType type, int waiter, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.options = options.options;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, final String msg, final String info, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiterid = waiterid;
        this.msg = msg;
        this.info = info;
        this.options = options.options;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, final String msg, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiterid = waiterid;
        this.msg = msg;
        this.options = options.options;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiterid = waiterid;
        this.options = options.options;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, final String msg, final String info, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.msg = msg;
        this.info = info;
        this.options = options.options;
    }

    /**
     * With a single String after the type, that string is stored as info, not msg. The same holds
     * for the overload without options.
     */
    public LocalLogItem(final BaseLogItem.enEventType type, final String info, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.info = info;
        this.options = options.options;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, final Options options) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.options = options.options;
    }

    /**
     * Leaves options at 0. Every overload that takes no Options argument does the same.
     */
    public LocalLogItem(final BaseLogItem.enEventType type) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
    }

    /**
     * Which of the int or long constructors runs depends on the static type of the argument. An
     * int literal like 7 fills waiter, and 7L fills waiterid.
     */
    public LocalLogItem(final BaseLogItem.enEventType type, int waiter) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, int waiter, final String msg) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.msg = msg;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, int waiter, final String msg, final String info) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.msg = msg;
        this.info = info;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiterid = waiterid;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, int waiter) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.waiterid = waiterid;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, int waiter, final String msg) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.waiterid = waiterid;
        this.msg = msg;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, int waiter, final String msg, final String info) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiter = waiter;
        this.waiterid = waiterid;
        this.msg = msg;
        this.info = info;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, final String msg) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiterid = waiterid;
        this.msg = msg;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, long waiterid, final String msg, final String info) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.waiterid = waiterid;
        this.msg = msg;
        this.info = info;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, final String info) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.info = info;
    }

    public LocalLogItem(final BaseLogItem.enEventType type, final String msg, final String info) {
        init();
        this.EventType = type.name();
        this.EventTypeID = type.getActionTypeCode();
        this.msg = msg;
        this.info = info;
    }

    /**
     * Calendar.getInstance() gives the current moment in the default time zone. Constructors call
     * this before setting any other field, and it only assigns time.
     */
    protected void init() {
        Calendar cal = Calendar.getInstance();

        // The pattern has no separators and only two year digits. Stamps made in the same second
        // are identical, so the order of items within a second is known only from their position
        // in the list.
        time =  ThreadSaveSimpleDateFormat.formatDate(cal.getTime(), (String)"yyMMddHHmmss");
    }
}
