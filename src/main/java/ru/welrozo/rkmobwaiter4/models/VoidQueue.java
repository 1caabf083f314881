/*
 * Keeps a file-backed first-in-first-out list of orders to void and works through it on a
 * background thread. The lazily created singleton loads the stored entries and starts the worker,
 * and addVoidItem appends on a short-lived thread. Every 500 ms the worker sends the head entry
 * with VoidOrderCmd; on success it clears that visit from the current register type's in-process
 * storage, then removes the entry and saves. A failed head stays and is retried. stopVoidQueue
 * sets a static flag that ends the loop.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;
import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.rk7commands.QueryCommand;
import ru.welrozo.rkmobwaiter4.rk7commands.VoidOrderCmd;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.utilities.ItemsStorage;

public class VoidQueue
{
	static class ItemToVoidStore extends ItemsStorage<ItemToVoid>
	{
		private static int _ver = 1;
        @Override
        public boolean checkFormatVer() {
            return FormatVer == _ver;
        }

        public ItemToVoidStore()
		{
			_FileName = "tovoidqueue.dat";
			Items = new ArrayList<>();
            FormatVer = _ver;
		}
	}

	private ItemToVoidStore _saved;
	private volatile static VoidQueue _instance;
    private volatile boolean _threadstarted = false;
    private final Object _threadLock = new Object();
	private static volatile boolean _term;

	/**
	 * Stored entries are loaded before the worker starts, so a queue saved before a restart
	 * resumes.
	 */
	private VoidQueue()
	{
		_saved = new ItemToVoidStore();
		load();
        startVoidQueueThread();
	}

	public ItemToVoidStore load()
	{
		synchronized (_saved)
		{
			_saved.load();
			return _saved;
		}
	}

    private void startVoidQueueThread()
    {
        // This flag is set here under _threadLock and cleared by the worker when it exits.
        synchronized (_threadLock)
        {
            // Starting clears any earlier stop request, so a worker still running keeps going.
            _term = false;
            // A second start while a worker runs returns here, so no second worker is spawned.
            if(_threadstarted)
                return;
            _threadstarted = true;
        }

        new Thread(() ->
        {
            while (true)
            {
                // _voidNextItem returns only after _term is set; the recheck under the lock
                // decides whether this worker exits or goes round again.
                _voidNextItem();
                synchronized (_threadLock)
                {
                    if (_term)
                    {
                        _threadstarted = false;
                        return;
                    }
                }
            }
        }).start();
    }

    public static void startVoidQueue()
    {
        // On first use getInstance already starts the worker, and this call then returns at the
        // flag check.
        getInstance().startVoidQueueThread();
    }

    public static void stopVoidQueue()
    {
        // The worker sees this only after its current sleep or void call, so stopping can take
        // over 500 ms; addVoidItem refuses new entries meanwhile.
        _term = true;
    }

	public static VoidQueue getInstance()
	{
		if (_instance == null)
            _instance = new VoidQueue();
		return _instance;
	}

	public static int queueSize()
	{
        // Returns 0 without creating the singleton.
        if (_instance == null)
            return 0;

		synchronized (_instance)
		{
            return _instance._saved.Items.size();
		}
	}

	private void add(long visit, int order, long who, long whoid, boolean delreceite)
	{
		ItemToVoid itv = new ItemToVoid();
		itv._visit = visit;
		itv._order = order;
		itv._who = who;
		itv._whoid = whoid;
		itv._delreceite = delreceite;
		synchronized (_saved)
		{
			_saved.Items.add(itv);
			_saved.save();
		}
	}
	public static boolean addVoidItem(long visit, int order, long who, long whoid, boolean delreceite)
	{
		// Returns false while stopped or before the singleton exists, and this method does not
		// create it. True only means a thread was started to append, so two quick calls may land
		// in either order.
		if (_term)
			return false;
		
		if (_instance == null)
            return false;

        new Thread(() ->
        {
            synchronized (_instance)
            {
                _instance.add(visit, order, who, whoid, delreceite);
            }
        }).start();

        return true;
	}
	
	private static boolean _voidItem(long visit, int order, long who, long whoid, boolean delreceite)
	{
		VoidOrderCmd qcmd = new VoidOrderCmd(who, visit, order, false, delreceite);
		boolean res = qcmd.call();
		if (!res)
		{
			// Only three error kinds are logged, each on its own thread; any other failure returns
			// false without a log entry.
			if (qcmd.getCommandError() == QueryCommand.enQCError.NoRK7Connection)
            {
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "VoidOrder NoRK7Connection"))).start();
            }
			else if (qcmd.getCommandError() == QueryCommand.enQCError.RK7ReceiveError)
            {
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "VoidOrder RK7ReceiveError"))).start();
            }
			else if (qcmd.getCommandError() == QueryCommand.enQCError.RK7WrongJSON)
            {
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "VoidOrder RK7WrongJSON"))).start();
            }
			return false;
		}
		else
        {
            new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, "VoidOrder"))).start();
        }
		return true;
	}

	public static void _voidNextItem()
	{
		ItemToVoid itemtodelete;
		
		while (!_term)
		{
			try
			{
				// Interruptions of this pause are ignored; the loop ends only through _term.
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
			}
			
			synchronized (_instance)
			{
				if (_instance._saved.Items.size() > 0)
				{
					itemtodelete = _instance._saved.Items.get(0);
					// Only the head is tried, so a head that keeps failing is retried every pass
					// and holds back later entries. The instance lock is held during the call, so
					// appends and queueSize wait for it.
					if (_voidItem(itemtodelete._visit, itemtodelete._order, itemtodelete._who, 
							      itemtodelete._whoid, itemtodelete._delreceite))
					{
						// The cleanup result is ignored: the entry is removed even when cleanup
						// failed.
						_saveVoidItemResult(itemtodelete._visit);
						_instance._saved.Items.remove(0);
						_instance._saved.save();
					}
				}
			}
		}
	}
	
	/**
	 * Entries keyed by the visit and 0 are removed from the storage of the current register type;
	 * other types have nothing to clear. Exceptions are logged with code -1 and return false.
	 */
	private static boolean _saveVoidItemResult(long visit)
	{
		try
		{
			IFiscRegComproller.enControllerType fiscregtype = MainActivity.mainactivity.getFiscRegType();
			if (fiscregtype == IFiscRegComproller.enControllerType.PAYMOB)
			{
				OrderInProcessStorage oips = PayMobController.getInstance().getOrderInProcessStorage();
				if (oips.getInfo(visit, 0) != null)
				{
                    oips.removeInfo(visit, 0);
				}
			}
            else if (fiscregtype == IFiscRegComproller.enControllerType.AQSI)
            {
                aQsiOrderInProcessStorage aqsioips = aQsiOrderInProcessStorage.getInstance();
                if (aqsioips.getInfo(visit, 0) != null)
                {
                    aqsioips.removeInfo(visit, 0);
                }
            }
            else if (fiscregtype == IFiscRegComproller.enControllerType.APPEX)
            {
                AppexOrderInProcessStorage aops = AppexOrderInProcessStorage.getInstance();
                if (aops.getInfo(visit,0) != null)
                {
                    aops.removeInfo(visit,0);
                }
            }
			return true;
		}
		catch (Exception ex)
		{
			String msg = ex.toString();
            new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, -1, msg))).start();
		}
		return false;
	}
	
	/**
	 * One queued request as stored in tovoidqueue.dat.
	 */
	private static class ItemToVoid implements Serializable
	{
		long _visit = 0;
		int _order = 0;
		long _who = 0;
		long _whoid = 0;
		boolean _delreceite = false;
	}
}
