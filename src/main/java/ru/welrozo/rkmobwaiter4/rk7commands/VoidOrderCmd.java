/*
 * Voids an order by sending query code 330 with the user, visit, order, the _closed flag and the
 * _checkdelete flag, then parses the JSON reply into Res for getResData. call returns true only
 * for a reply whose Error number is zero or less, mapping 11111 to NoRK7Connection, other positive
 * numbers to RK7ReceiveError and unparsable or empty replies to RK7WrongJSON.
 */
package ru.welrozo.rkmobwaiter4.rk7commands;

import com.google.gson.Gson;

import ru.welrozo.rkmobwaiter4.models.VoidOrderData;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;

public class VoidOrderCmd extends QueryCommand {
    private long _visit;
    private int _order;
    private long _who;
    private boolean _closed;
    private boolean _checkdelete=false;

    private Res _res=null;

    public VoidOrderCmd(long who, long visit, int order, boolean closed) {
        this._visit = visit;
        this._order = order;
        this._who=who;
        this._closed=closed;
    }

    /**
     * The four-argument constructor leaves _checkdelete false; this one sets it from delreceite.
     */
    public VoidOrderCmd(long who, long visit, int order, boolean closed, boolean delreceite) {
        this._visit = visit;
        this._order = order;
        this._who=who;
        this._closed=closed;
        this._checkdelete=delreceite;
    }


    /**
     * Unlike OrderBindingsCmd, call does not clear _res first, so after a failed doQuery this
     * still returns the Data from an earlier call.
     */
    public VoidOrderData getResData (){
        return this._res!=null ? this._res.Data : null;
    }

    @Override
    public boolean call() {
        Query query = new Query(330,_who, _visit, _order,_closed,_checkdelete);
        String qstring = query.toJSON();

        boolean r=this.doQuery(qstring);
        // A doQuery failure keeps the code doQuery set; a null response ends as NoTMSConnection.
        if (r && this.cmdResponse!=null) {

            Gson gson = new Gson();

            try {
                this._res = gson.fromJson(this.cmdResponse.Response, Res.class);
                if (this._res != null) {
                    if (this._res.Error.no > 0) {
                        if (_res.Error.no==11111) {
                            this._errorQC=enQCError.NoRK7Connection;
                        }else{
                            this._errorQC=enQCError.RK7ReceiveError;
                        }
                    } else {
                        return true;
                    }
                } else this._errorQC = enQCError.RK7WrongJSON;
            }

            catch (Exception e) {
                this._errorQC=enQCError.RK7WrongJSON;
                e.printStackTrace();
            }

        } else if (r) this._errorQC = enQCError.NoTMSConnection;

        return false;
    }

    class Res{
        VoidOrderData Data;
        Error Error;
    }
}
