/*
 * Collects local log entries in memory and on disk through one shared LocalLogItems store, and
 * hands them out a page at a time for sending. Every method goes through static members and takes
 * the store's own monitor, so calls from any thread are serialized. Each add overload stores the
 * entry before it returns. Each matching append overload starts a new thread to do the same work,
 * so the caller does not wait, and entries added with append may be stored in any order. The
 * sending cycle is getLogPage, then removeSentPage if the page was delivered or discardSentPage if
 * it must be sent again.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;
import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.App;

/**
 * Класс локального лога
 */

public class LocalLog {

    /**
     * Built when the class is first initialized, so the first call to any LocalLog method
     * constructs LocalLogItems, which loads the saved page titles and creates and saves a new
     * empty page. The object also serves as the lock for all access.
     */
    private static final LocalLogItems _logitems = new LocalLogItems();

    /**
     * A null item is dropped without error. The item is in the current page, and the save has been
     * attempted, by the time this returns.
     */
    public static void add(final LocalLogItem item) {
        if (item == null) return;
        synchronized (_logitems) {
            _logitems.add(item);
        }
    }

    /**
     * Returns at once. The item is written later on a new thread, so a getLogPage call made
     * straight after may not include it.
     */
    public static void append(final LocalLogItem item) {
        if (item == null) return;

        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(item);
            }
        }).start();
    }

    /**
     * Unlike the item overloads, this one has no null check. A null type fails inside the
     * LocalLogItem constructor when it reads the type's name.
     */
    public static void add(final BaseLogItem.enEventType EventType) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType));
        }
    }

    /**
     * Any exception from building the item is thrown on the background thread and never reaches
     * the caller.
     */
    public static void append(final BaseLogItem.enEventType EventType) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType));
            }
        }).start();
    }

    public static void add(final BaseLogItem.enEventType EventType, final String info) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, info));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, final String info) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, info));
            }
        }).start();
    }

    public static void add(final BaseLogItem.enEventType EventType, final String msg, final String info) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, msg, info));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, final String msg, final String info) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, msg, info));
            }
        }).start();
    }

    /**
     * Java overload resolution picks this long overload for add(type, 5L) and fills waiterid.
     * add(type, 5) picks the int overload and fills waiter instead.
     */
    public static void add(final BaseLogItem.enEventType EventType, long waiterid) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, waiterid));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, long waiterid) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, waiterid));
            }
        }).start();
    }

    /**
     * An int argument lands in the waiter field, and waiterid keeps its default of 0.
     */
    public static void add(final BaseLogItem.enEventType EventType, int waiter) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, waiter));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, int waiter) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, waiter));
            }
        }).start();
    }

    public static void add(final BaseLogItem.enEventType EventType, long waiterid, final String msg) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, waiterid, msg));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, long waiterid, final String msg) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, waiterid, msg));
            }
        }).start();
    }

    public static void add(final BaseLogItem.enEventType EventType, int waiter, final String msg) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, waiter, msg));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, int waiter, final String msg) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, waiter, msg));
            }
        }).start();
    }

    public static void add(final BaseLogItem.enEventType EventType, long waiterid, final String msg, final String info) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, waiterid, msg, info));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, long waiterid, final String msg, final String info) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, waiterid, msg, info));
            }
        }).start();
    }

    public static void add(final BaseLogItem.enEventType EventType, int waiter, final String msg, final String info) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, waiter, msg, info));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, int waiter, final String msg, final String info) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, waiter, msg, info));
            }
        }).start();
    }

    public static void add(final BaseLogItem.enEventType EventType, long waiterid, int waiter)  {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, waiterid, waiter));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, long waiterid, int waiter)  {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, waiterid, waiter));
            }
        }).start();
    }

    public static void add(final BaseLogItem.enEventType EventType, long waiterid, int waiter, final String msg)  {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, waiterid, waiter, msg));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, long waiterid, int waiter, final String msg)  {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, waiterid, waiter, msg));
            }
        }).start();
    }

    public static void add(final BaseLogItem.enEventType EventType, long waiterid, int waiter, final String msg, final String info) {
        synchronized (_logitems) {
            _logitems.add(new LocalLogItem(EventType, waiterid, waiter, msg, info));
        }
    }

    public static void append(final BaseLogItem.enEventType EventType, long waiterid, int waiter, final String msg, final String info) {
        new Thread(() -> {
            synchronized (_logitems) {
                _logitems.add(new LocalLogItem(EventType, waiterid, waiter, msg, info));
            }
        }).start();
    }

    /**
     * The device ID is read outside the lock. The items come from at most one stored page, and
     * that page is marked sent while the lock is held. If nothing is unsent, items is an empty
     * list. The page stays marked until removeSentPage or discardSentPage is called.
     */
    public static LogPage getLogPage() {
        LogPage logpage = new LogPage();
        logpage.DevID = App.getDeviceID();
        synchronized (_logitems) {
            logpage.items = _logitems.getUnsentPageItems();
        }
        return logpage;
    }

    /**
     * Pages already marked sent count as empty here, so the result can be true while a sent page
     * is waiting to be confirmed or discarded.
     */
    public static boolean checkLogIsEmpty() {
        synchronized (_logitems) {
          return _logitems.checkLogIsEmpty();
        }
    }

    /**
     * Call this after a page from getLogPage has been delivered. It deletes the first page marked
     * sent, both its title and its file.
     */
    public static void removeSentPage() {
        synchronized (_logitems) {
            _logitems.removeSentPage();
        }
    }

    /**
     * Call this when delivery failed. It clears the sent mark on the first marked page, so the
     * next getLogPage returns that page again.
     */
    public static void discardSentPage() {
        synchronized (_logitems) {
            _logitems.discardSentPage();
        }
    }

    /**
     * The serializable bundle that getLogPage returns. Both fields start non-null, so an empty
     * page is a blank device ID with an empty list.
     */
    public static class LogPage implements Serializable {
        public String DevID = "";
        public ArrayList<LocalLogItem> items = new ArrayList<>();
    }

    public final long OPTION_TECHSTATE = 0x000000001;

}
