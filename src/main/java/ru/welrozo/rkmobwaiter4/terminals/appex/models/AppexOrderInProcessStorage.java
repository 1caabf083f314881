/*
 * Keeps the list of AppexOrderInProcess records in a local file and persists it after each change
 * through the inherited save(). The single instance loads the file when created, then calls
 * truncate(200, 100). Callers look records up by visit and seat, by document number or by state,
 * change fields directly and call update() to write them back. Most methods lock on the instance,
 * but getInfo and update do not.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.utilities.ItemsStorage;

public class AppexOrderInProcessStorage extends ItemsStorage<AppexOrderInProcess> {
    private static volatile AppexOrderInProcessStorage _Instance = new AppexOrderInProcessStorage();
    /**
     * Current format version; checkFormatVer compares the loaded FormatVer with it.
     */
    private static int _ver = 3;

    public static AppexOrderInProcessStorage getInstance(){
        return _Instance;
    }

    public boolean checkFormatVer(){
        return FormatVer == _ver;
    }

    private AppexOrderInProcessStorage() {
        Items = new ArrayList<>();
        _FileName = "appexordersinprocess.dat";
        FormatVer = _ver;

        // Loading runs before truncate, so the trimming applies to the records read from the file.
        load();
        truncate(200, 100);
    }

    /**
     * Same as the overload below, with an empty curTitle.
     */
    public synchronized boolean add(final long visit, final int order, final int seat, final long waiter, final int idx, final String title, final CalcOrder2Data CalcOrder2, final OrderBindingsData Bindings) {
        Items.add(new AppexOrderInProcess("", visit, order, seat, waiter, idx, title, CalcOrder2, Bindings));
        return save();
    }

    public boolean add(final String curTitle, final long visit, final int order, final int seat, final long waiter, final int idx, final String title, final CalcOrder2Data CalcOrder2, final OrderBindingsData Bindings) {
        synchronized (this) {
            Items.add(new AppexOrderInProcess(curTitle, visit, order, seat, waiter, idx, title, CalcOrder2, Bindings));
            return save();
        }
    }

    /**
     * Returns the first match only, or null when there is none.
     */
    public AppexOrderInProcess getInfo(final long visit, final int seat) {
        for (AppexOrderInProcess appexOrderInfo: Items) {
            if ( (appexOrderInfo.visit == visit) && (appexOrderInfo.seat == seat) ) return appexOrderInfo;
        }
        return null;
    }

    /**
     * The int argument is compared with the long docNumber field.
     */
    public AppexOrderInProcess getByDocNum(final int docNum) {
        synchronized (this) {
            for (AppexOrderInProcess appexOrderInfo: Items) {
                if (appexOrderInfo.docNumber == docNum) return appexOrderInfo;
            }

            return null;
        }
    }

    /**
     * Returns the last record in list order whose state is RK7_PAYD, or null.
     */
    public AppexOrderInProcess getLastOrder() {
        synchronized (this) {
            AppexOrderInProcess appexOrder = null;

            for (AppexOrderInProcess appexOrder1 : Items) {
                if (appexOrder1.state == TerminalOrderInProcess.enOrderState.RK7_PAYD) appexOrder = appexOrder1;
            }

            return appexOrder;
        }
    }

    /**
     * Matches by visit and order number, trying orderid, then orderid minus 256, and so on while
     * the value is at least 256, and stops at the first step that matches. Example: 600 tries 600
     * and 344, then stops because 88 is below 256. An orderid under 256 matches nothing. With
     * finished, matches are marked RK7_PAYD; otherwise they are removed. Returns true without
     * saving when nothing changed.
     */
    public boolean removeOrder(final long visit, int orderid, final boolean finished) {
        synchronized (this) {
            boolean changed = false;

            while (orderid >= 256) {
                Iterator<AppexOrderInProcess> iter = Items.iterator();

                while (iter.hasNext()) {
                    AppexOrderInProcess appexOrderInProcess = iter.next();

                    if ((appexOrderInProcess.visit == visit) && (appexOrderInProcess.order == orderid)) {
                        if (finished) {
                            appexOrderInProcess.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;
                        }
                        else {
                            iter.remove();
                        }

                        changed = true;
                    }
                }

                if (changed) break;

                orderid = orderid - 256;
            }

            if (!changed) return true;
            return save();
        }
    }


    /**
     * Treats each record's id as a time in milliseconds and drops records older than fromhours
     * whole hours. Integer division counts an age of 2.9 hours as 2.
     */
    public synchronized boolean removeOld(final long fromhours) {
        Long curdate = new Date().getTime();

        boolean found = false;
        Iterator<AppexOrderInProcess> iter = Items.iterator();

        while(iter.hasNext()){
            AppexOrderInProcess item = iter.next();

            if (((curdate - item.id) / 3600000) > fromhours) {
                iter.remove();
                found = true;
            }
        }

        if (!found) return true;
        return save();
    }

    public synchronized boolean removeInfo(final long visit, final int seat) {
        Iterator<AppexOrderInProcess> iter = Items.iterator();
        boolean found = false;

        while(iter.hasNext()){
            AppexOrderInProcess item = iter.next();

            // Removes every record for this visit and seat, not just the first.
            if ((item.visit == visit) && (item.seat == seat)) {
                iter.remove();
                found = true;
            }
        }

        if (!found) return true;
        return save();
    }

    public boolean update() {
        return save();
    }

    /**
     * Returns the first record in a mid-payment state (fiscal receipt printed, card used or cash
     * received), or null.
     */
    public AppexOrderInProcess getUnfinished() {
        synchronized (this) {
            for (AppexOrderInProcess appexOrderInfo: Items) {
                if ( (appexOrderInfo.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) || (appexOrderInfo.state == TerminalOrderInProcess.enOrderState.CARD_USED) || (appexOrderInfo.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED) )
                    return appexOrderInfo;
            }
            return null;
        }
    }
}
