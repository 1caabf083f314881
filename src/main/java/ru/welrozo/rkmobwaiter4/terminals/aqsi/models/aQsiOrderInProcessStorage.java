/*
 * Keeps payments in progress in one shared, file-backed list. The instance is created at class
 * load, reads its file and then calls truncate(200, 100). Lookups find a record by visit and seat,
 * slip number, fiscal document number, check id, state or paper-copy flag. Methods that change the
 * list save the whole file afterwards, and update saves records whose fields were changed in
 * place. Lookups and changes lock the instance; update does not.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.utilities.ItemsStorage;

public class aQsiOrderInProcessStorage extends ItemsStorage<aQsiOrderInProcess>
{
    private static volatile aQsiOrderInProcessStorage _Instance = new aQsiOrderInProcessStorage();
    /**
     * checkFormatVer accepts only stored data whose FormatVer equals this value.
     */
    private static int _ver = 11;

    public static aQsiOrderInProcessStorage getInstance()
    {
        return _Instance;
    }

    @Override
    public boolean checkFormatVer()
    {
        return FormatVer == _ver;
    }

    private aQsiOrderInProcessStorage()
    {
        Items = new ArrayList<>();
        _FileName = "aqsiordersinprocess.dat";
        FormatVer = _ver;
        load();
        truncate(200, 100);
    }

    public boolean add(long visit, int order, int ordertype, int seat, long waiter, int _seqNum, String _title, CalcOrder2Data _CalcOrder2, OrderBindingsData _Bindings)
    {
        synchronized (this)
        {
            Items.add(new aQsiOrderInProcess(visit, order, ordertype, seat, waiter, _seqNum, _title, _CalcOrder2, _Bindings));
            return save();
        }
    }

    /**
     * Returns the stored record itself, not a copy, for the first visit and seat match, or null.
     * Edits to it reach the file only through update or another save.
     */
    public aQsiOrderInProcess getInfo(long visit, int seat)
    {
        synchronized (this)
        {
            for (aQsiOrderInProcess orderInProcess: Items)
            {
                if (orderInProcess.visit == visit && orderInProcess.seat == seat)
                    return orderInProcess;
            }
            return null;
        }
    }

    public aQsiOrderInProcess getBySlipNum(int slipNo)
    {
        synchronized (this)
        {
            for (aQsiOrderInProcess orderInProcess: Items)
            {
                // Records with a null or empty slip number are skipped; a non-numeric one makes
                // Integer.parseInt throw NumberFormatException out of the loop.
                if (orderInProcess.A_slipNumber != null && orderInProcess.A_slipNumber.length() > 0)
                {
                    Integer A_slipNumber = Integer.parseInt(orderInProcess.A_slipNumber);
                    if (A_slipNumber == slipNo)
                        return orderInProcess;
                }
            }
            return null;
        }
    }

    public aQsiOrderInProcess getByDocNum(int docNo)
    {
        synchronized (this)
        {
            for (aQsiOrderInProcess orderInProcess: Items)
            {
                // Same rule as getBySlipNum, applied to A_fd.
                if (orderInProcess.A_fd != null && orderInProcess.A_fd.length() > 0)
                {
                    Integer A_fd = Integer.parseInt(orderInProcess.A_fd);
                    if (A_fd == docNo)
                        return orderInProcess;
                }
            }
            return null;
        }
    }


    public aQsiOrderInProcess getLastOrder()
    {
        synchronized (this)
        {
            // The scan runs to the end, so the last RK7_PAYD record in list order wins; null if
            // there is none.
            aQsiOrderInProcess res = null;
            for (aQsiOrderInProcess orderInProcess: Items)
                if (orderInProcess.state == TerminalOrderInProcess.enOrderState.RK7_PAYD)
                    res = orderInProcess;

            return res;
        }
    }

    public boolean removeOld(long ttlHours)
    {
        synchronized (this)
        {
            boolean bres = false;
            long now = new Date().getTime();

            Iterator<aQsiOrderInProcess> it = Items.iterator();
            while (it.hasNext())
            {
                aQsiOrderInProcess item = it.next();

                // Age is now minus the record's id taken as milliseconds, then cut to whole hours.
                // A record is removed only when its age is strictly greater than ttlHours.
                // Example: ttlHours 24 and an id 24.9 hours old give 24, so it stays.
                long dif = now - item.id;
                long dif_h = dif / (1000 * 60 * 60);

                if(dif_h > ttlHours)
                {
                    it.remove();
                    bres = true;
                }
            }
            // Nothing removed means nothing to write, so true is returned without saving;
            // otherwise the result is save()'s.
            if (!bres)
                return true;

            return save();
        }
    }

    public boolean removeInfo(long visit, int seat)
    {
        synchronized (this)
        {
            boolean bres = false;
            Iterator<aQsiOrderInProcess> it = Items.iterator();

            while (it.hasNext())
            {
                aQsiOrderInProcess item = it.next();
                // Every matching record is removed, not only the first; with no match the method
                // returns true without saving.
                if(item.visit == visit && item.seat == seat)
                {
                    it.remove();
                    bres = true;
                }
            }
            if (!bres)
                return true;

            return save();
        }
    }

    public boolean update()
    {
        return save();
    }

    public aQsiOrderInProcess getUnfinished()
    {
        synchronized (this)
        {
            for (aQsiOrderInProcess orderInProcess: Items)
            {
                // Returns the first record in list order in one of these three states, or null.
                if((orderInProcess.state == TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED) || (orderInProcess.state == TerminalOrderInProcess.enOrderState.CARD_USED) || (orderInProcess.state == TerminalOrderInProcess.enOrderState.CASH_RECEIVED))
                    return orderInProcess;
            }
            return null;
        }
    }

    public aQsiOrderInProcess getByCheckId(final String CheckId)
    {
        synchronized (this)
        {
            for (aQsiOrderInProcess orderInProcess: Items)
            {
                if(orderInProcess.checkId.equals(CheckId))
                    return orderInProcess;
            }
            return null;
        }
    }

    /**
     * Returns the index of the first record from StartNum on without a paper copy, or -1. A
     * negative start is raised to 0, and a start past the end gives -1. Example: flags [true,
     * false, false] with start 2 give 2.
     */
    public int getNextNonPrintedIndex(int _StartNum)
    {
        int StartNum = _StartNum;
        if (StartNum < 0) StartNum = 0;
        synchronized (this)
        {
            for (int i = StartNum; i < Items.size(); i++)
            {
                if (!Items.get(i).papercopyOK)
                    return i;
            }
            return -1;
        }
    }

    /**
     * Counts from index 0 over the whole list, whatever start a caller later passes to
     * getNextNonPrintedIndex.
     */
    public int getNextNonPrintedCount()
    {
        int Count = 0;
        synchronized (this)
        {
            for (int i = 0; i < Items.size(); i++)
            {
                if (!Items.get(i).papercopyOK)
                    Count++;
            }
            return Count;
        }
    }

}
