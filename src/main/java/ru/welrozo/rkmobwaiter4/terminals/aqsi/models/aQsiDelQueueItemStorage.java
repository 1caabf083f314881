/*
 * Persistent first-in, first-out queue of aQsiDelQueueItem entries, held in one instance that is
 * created at class load and loads its file in the constructor. Callers append with add, read the
 * head with getTop and drop it with removeTop. Every change is saved to the file at once, and each
 * of these methods locks the instance.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi.models;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.utilities.ItemsStorage;

public class aQsiDelQueueItemStorage extends ItemsStorage<aQsiDelQueueItem>
{
    private static volatile aQsiDelQueueItemStorage _Instance = new aQsiDelQueueItemStorage();
    private static int _ver = 1;

    public static aQsiDelQueueItemStorage getInstance()
    {
        return _Instance;
    }

    @Override
    public boolean checkFormatVer()
    {
        return FormatVer == _ver;
    }

    private aQsiDelQueueItemStorage()
    {
        Items = new ArrayList<>();
        _FileName = "aqsidelquue.dat";
        FormatVer = _ver;
        load();
    }

    public boolean add(long who, long visit, int order, String pwd)
    {
        synchronized (this)
        {
            Items.add(new aQsiDelQueueItem(who, visit, order, pwd));
            return save();
        }
    }

    public aQsiDelQueueItem getTop()
    {
        synchronized (this)
        {
            if (Items.size() > 0)
                return new aQsiDelQueueItem(Items.get(0).who, Items.get(0).visit, Items.get(0).order, Items.get(0).pwd);
            return null;
        }
    }

    public boolean removeTop()
    {
        synchronized (this)
        {
            boolean bRes = false;
            if (Items.size() > 0)
            {
                Items.remove(0);
                // The result of save() is returned here; an empty queue returns false without
                // saving.
                return save();
            }
            return bRes;
        }
    }

}
