/*
 * Keeps one process-wide list of device parameters, each a typed string value. setParam updates
 * the entry for a type or appends one, and toJSON sorts the entries by type code and serialises
 * them with Gson. Both of these static methods take the same static lock before touching the
 * singleton's list, so an update and a serialisation never interleave. Entries sit in memory
 * inside a DevParamStore.
 */
package ru.welrozo.rkmobwaiter4.models;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import ru.welrozo.rkmobwaiter4.utilities.ItemsStorage;

public class DevState {

    /**
     * Shared monitor for setParam and toJSON. Any new code that reads or changes _items should
     * also hold it.
     */
    private static final Object _lock = new Object();

    private static volatile DevState _instance = null;
    private DevState(){
    }

    public static DevState getInstance() {
        if (_instance == null) {
            _instance = new DevState();
        }
        return _instance;
    }

    /**
     * The list is created empty with the instance. Only the code shown here adds to it, through
     * setParam.
     */
    private DevParamStore _items = new DevParamStore();

    public class DevParam implements Serializable, Comparable<DevParam> {
        public enParamType Type = enParamType.UNDEF;
        public String Value = "";

        public DevParam(enParamType type, String value) {
            Type = type;
            Value = value;
        }

        @Override
        public int compareTo(DevParam o) {
            // Orders parameters by the declared code of their type. All codes are small and
            // non-negative, so the subtraction cannot overflow. For example, DEVID (1) against
            // OSINFO (30) gives -29, which puts DEVID first.
            return Type.getActionTypeCode() - o.Type.getActionTypeCode();
        }
    }

    public enum enParamType {
        UNDEF(0),
        DEVID(1),
        EXTLIC(2),

        SBERSERVICESATET(10),

        BATTERYPOURSENTAGE(20),

        OSINFO(30),

        TMSPING(40),
        TMSVER(41),
        TMSTIME(42),
        CONNECTIONIP(43),
        CONNECTIONPORT(44),
        LOGPARAMS(45),

        RK7VER(51),
        RK7TIME(52),
        RK7IP(60),

        NETTYPE(70),
        NETIP(71),
        NETNAME(72),
        NETPROVIDER(73);

        private final int _eventCode;
        enParamType(int eventCode){
            _eventCode = eventCode;
        }

        public int getActionTypeCode(){
            return this._eventCode;
        }
    }


    /**
     * Overwrites the value of the first entry with the same type. Only when no such entry exists
     * does it append a new one. Going through this method therefore keeps at most one entry per
     * type.
     */
    public static void setParam(enParamType type, String value) {
        synchronized (_lock) {

            DevState instance = DevState.getInstance();

            for (DevParam item : instance._items.Items) {
                if (item.Type == type) {
                    item.Value = value;
                    return;
                }
            }

            instance._items.add(type, value);
        }
    }

    /**
     * Records the type with an empty value, or clears the value of an existing entry.
     */
    public static void setParam(enParamType type) {
        DevState.setParam(type, "");
    }

    public static String toJSON() {
        synchronized (_lock) {

            DevState instance = DevState.getInstance();

            String result;

            // Sorts the stored list in place, so the order of _items changes for later readers as
            // well.
            Collections.sort(instance._items.Items);

            try {
                result = new Gson().toJson(instance._items.Items);
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to the JSON literal null, so callers always get a valid JSON text.
                result = "null";
            }
            return result;
        }
    }

    class DevParamStore extends ItemsStorage<DevParam> {

        /**
         * Format version written by this store. checkFormatVer accepts only data carrying the same
         * number.
         */
        private final int _ver = 1;

        public DevParamStore() {
            super();
            _FileName = "devparams.dat";
            Items = new ArrayList<DevParam>();
            this.FormatVer = _ver;
        }

        @Override
        public boolean checkFormatVer() {
            return this.FormatVer == this._ver;
        }

        /**
         * Appends without checking for duplicates. setParam does that check before calling this
         * method.
         */
        public void add(enParamType type, String value) {
            this.Items.add(new DevParam(type, value));
        }
    }

}
