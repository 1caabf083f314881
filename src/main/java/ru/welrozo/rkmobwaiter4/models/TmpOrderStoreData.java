/*
 * Holds an order snapshot mapped to and from JSON with Gson, plus one process-wide cached copy
 * kept in step with a file through TmpOrderStore. save caches this object and writes it, load
 * replaces the cache with what the file store returns, delete clears both, and get reads the cache
 * without touching the file.
 */
package ru.welrozo.rkmobwaiter4.models;

import com.google.gson.Gson;

import java.io.Serializable;

import ru.welrozo.rkmobwaiter4.utilities.ItemStorage;

public class TmpOrderStoreData implements Serializable
{
	public long visit;
    public int order;
    public int guests;
    public int gueststype;
    public String name;
    public int sumtopay;
    public String comment;
	public int lock;

    public static class Item implements Serializable
    {
        public String name;
        public String flag;
        public int seat;
        public int qnt;
        public int price;
        public Item[] items;
        public long ident;
        public int dignum;
        public boolean saved;

        /**
         * Gson uses this no-argument constructor, so saved is false when the JSON lacks it.
         */
        public Item()
        {
            saved = false;
        }
    }
    public Item[] items;
    public int precheckseat;
    public int printprecheck;
    public int ordertype = 0;
    public int deftype = 0;

    public static TmpOrderStoreData fromJSON(String data)
    {
        TmpOrderStoreData res;
        try
        {
            Gson gson = new Gson();
            res = gson.fromJson(data, TmpOrderStoreData.class);
        }
        catch (Exception ex)
        {
            return null;
        }
        return res;
    }


    private static TmpOrderStoreData _saved = null;
    public boolean save()
    {
        // The cache is set before writing, so get returns this object even when save reports
        // failure.
        _saved = this;
        return new TmpOrderStore().save(this);
    }
    public static TmpOrderStoreData load()
    {
        _saved = new TmpOrderStore().load();
        return _saved;
    }
    public static boolean delete()
    {
        _saved = null;
        return new TmpOrderStore().delete();
    }
    public static TmpOrderStoreData get()
    {
        return _saved;
    }

    public String toJSON()
    {
        String res = "";
        try
        {
            Gson gson = new Gson();
            res = gson.toJson(this);
        }
        catch (Exception ex)
        {
            // On failure the stack trace is printed and an empty string is returned.
            ex.printStackTrace();
        }
        return res;
    }

    static class TmpOrderStore extends ItemStorage<TmpOrderStoreData>
    {
        private static int _ver = 5;

        public boolean checkFormatVer() {
            // True only when the inherited FormatVer equals 5; the constructor sets FormatVer to
            // that same value.
            return FormatVer == _ver;
        }

        public TmpOrderStore()
        {
            _FileName = "tmporderstorage.dat";
            FormatVer = _ver;
        }
    }

}
