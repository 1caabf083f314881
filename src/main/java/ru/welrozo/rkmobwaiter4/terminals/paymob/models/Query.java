/*
 * Builds a request that is serialised with Gson under a "Query" key. Each constructor fills a
 * different subset of the public fields for one request kind given by what, and leaves the rest at
 * their defaults. Every constructor copies devID and sessionGUID from the LoginInfo singleton when
 * they are non-empty. Any exception from that lookup is only logged, so construction never fails
 * on it. toJSON serialises the object's own fields and, when data is set, appends that data's
 * fragment inside the same outer object.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.models;

import android.util.Log;

import com.google.gson.Gson;

import ru.welrozo.rkmobwaiter4.models.LoginInfo;

public class Query {

    public static class Payment{
        public String owner = "";
        public String cardnum = "";
        public String accountident = "";
        public String authcode = "";
        public String authtype = "";
        public int amount = 0;
        public String currency = "";
        public int fiscdocnumber = 0;
    }

    /**
     * The returned text is spliced straight after a comma inside the outer braces, so it must be a
     * key-value fragment such as "\"Key\":{...}" rather than a full object for the result to be
     * valid JSON.
     */
    public interface QueryData{
        String toJSON();
    }

    /**
     * Stays null except in the payment constructor; with Gson's default settings a null field is
     * omitted from the JSON.
     */
    public Payment payment = null;

    public int what = 0;
    public long who = 0;
    public long waiterid = 0;
    public long orderwaiter = 0;
    public long visit = 0;
    public int order = 0;
    public int seatno = 0;
    public String pwd = "";
    public QueryData data = null;
    /**
     * This and receitedelete carry booleans as 1 or 0.
     */
    public int closed = 0;
    public String devID = "";
    public String sessionGUID = "";
    public int shift = 0;
    public int receitedelete = 0;
    public int amount = 0;
    public String currency = "";

    public Query(int _what, long _who, long _visit, int _order, int _seatno, final QueryData _data){
        what = _what;
        who = _who;
        visit = _visit;
        order = _order;
        data = _data;
        seatno = _seatno;
        // If the singleton is null, a value is empty, or the lookup throws, devID and sessionGUID
        // stay as empty strings.
        try {
            LoginInfo li = LoginInfo.getInstance();
            if (li != null){
                if (li.devID != null && li.devID.length() > 0){
                    devID = li.devID;
                }
                if (li.sessionGUID != null && li.sessionGUID.length() > 0){
                    sessionGUID = li.sessionGUID;
                }
            }
        }
        catch(Exception e)
        {
            // The exception is only logged at debug level under the tag UCS, and the rest of the
            // fields keep the values already assigned.
            Log.d("UCS", e.toString());
        }
    }

    //Закрытие заказа
    public Query(int _what, long _who, long _visit, int _order, boolean _closed){
        what = _what;
        who = _who;
        visit = _visit;
        order = _order;
        closed = _closed ? 1 : 0;
        try {
            LoginInfo li = LoginInfo.getInstance();
            if (li != null){
                if (li.devID != null && li.devID.length() > 0){
                    devID = li.devID;
                }
                if (li.sessionGUID != null && li.sessionGUID.length() > 0){
                    sessionGUID = li.sessionGUID;
                }
            }
        }
        catch(Exception e){
            Log.d("UCS", e.toString());
        }
    }
    public Query(int _what, long _visit, int _order){
        what = _what;
        visit = _visit;
        order = _order;
        try {
            LoginInfo li = LoginInfo.getInstance();
            if (li != null){
                if (li.devID != null && li.devID.length() > 0){
                    devID = li.devID;
                }
                if (li.sessionGUID != null && li.sessionGUID.length() > 0){
                    sessionGUID = li.sessionGUID;
                }
            }
        }catch(Exception e) { Log.d("UCS", e.toString()); }
    }

    /**
     * The caller's _whoid is stored as waiterid. This is the only constructor that sets payment,
     * amount, currency and shift.
     */
    public Query(int _what,
                 long _who,
                 long _whoid,
                 long _orderwaiter,
                 long _visit,
                 int _order,
                 int _seatno,
                 int _amount,
                 final String _currency,
                 int _shift,
                 final Payment payment){
        what = _what;
        who = _who;
        waiterid = _whoid;
        orderwaiter = _orderwaiter;
        visit = _visit;
        order = _order;
        seatno = _seatno;
        amount = _amount;
        currency = _currency;
        shift = _shift;
        this.payment = payment;
        try {
            LoginInfo li = LoginInfo.getInstance();
            if (li != null){
                if (li.devID != null && li.devID.length() > 0){
                    devID = li.devID;
                }
                if (li.sessionGUID != null && li.sessionGUID.length() > 0){
                    sessionGUID = li.sessionGUID;
                }
            }
        }catch(Exception e) { Log.d("UCS", e.toString()); }

    }

    public Query(int _what, long _who, long _visit, int _order, boolean _closed, boolean delete_receite_beforecalc){
        what = _what;
        who = _who;
        visit = _visit;
        order = _order;
        closed = _closed ? 1 : 0;
        // When true, the request asks for the receipt to be deleted before the calculation; it is
        // encoded as 1.
        receitedelete = delete_receite_beforecalc ? 1 : 0;
        try {
            LoginInfo li = LoginInfo.getInstance();
            if (li != null){
                if (li.devID != null && li.devID.length() > 0){
                    devID = li.devID;
                }
                if (li.sessionGUID != null && li.sessionGUID.length() > 0){
                    sessionGUID = li.sessionGUID;
                }
            }
        }catch(Exception e) { Log.d("UCS", e.toString()); }
    }
    public Query(int _what, long _who, long _visit, int _order, final String _pwd){
        what = _what;
        who = _who;
        visit = _visit;
        order = _order;
        // A null password keeps the empty-string default, so pwd is never serialised as null.
        if (_pwd != null) {
            pwd = _pwd;
        }
        try {
            LoginInfo li = LoginInfo.getInstance();
            if (li != null){
                if (li.devID != null && li.devID.length() > 0){
                    devID = li.devID;
                }
                if (li.sessionGUID != null && li.sessionGUID.length() > 0){
                    sessionGUID = li.sessionGUID;
                }
            }
        }
        catch(Exception e) { Log.d("UCS", e.toString()); }
    }
    /**
     * Same as the first constructor, except that seatno stays 0.
     */
    public Query(int _what, long _who, long _visit, int _order, final QueryData _data){
        what = _what;
        who = _who;
        visit  = _visit;
        order = _order;
        data = _data;
        try {
            LoginInfo li = LoginInfo.getInstance();
            if (li != null) {
                if (li.devID != null && li.devID.length() > 0) {
                    devID = li.devID;
                }
                if (li.sessionGUID != null && li.sessionGUID.length() > 0) {
                    sessionGUID = li.sessionGUID;
                }
            }
        }catch(Exception e){
            Log.d("UCS", e.toString());
        }
    }
    public Query(int _what, long _who, long _visit, int _order){
        what = _what;
        who = _who;
        visit = _visit;
        order = _order;
        try {
            LoginInfo li = LoginInfo.getInstance();
            if (li != null){
                if (li.devID != null && li.devID.length() > 0){
                    devID = li.devID;
                }
                if (li.sessionGUID != null && li.sessionGUID.length() > 0){
                    sessionGUID = li.sessionGUID;
                }
            }
        }
        catch (Exception e){
            Log.d("UCS", e.toString());
        }
    }

    public String toJSON(){
        Gson gson = new Gson();
        // With data null, the result is {"Query":{...}}. Otherwise it is {"Query":{...},
        // fragment}, where the fragment is whatever data.toJSON() returns.
        if (data == null)
        {
            return "{\"Query\":" + gson.toJson(this) + "}";
        }
        else {
            return "{\"Query\":" + gson.toJson(this) + ", " + data.toJSON() + "}";
        }
    }
}
