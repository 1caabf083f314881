/*
 * Requests an order's bindings by sending query code 328 with a visit, order and seat number, and
 * parses the JSON reply into Res, whose Data getResData returns. call maps server error 11111 to
 * NoRK7Connection, other positive numbers to RK7ReceiveError, and an unparsable or empty reply to
 * RK7WrongJSON.
 */
package ru.welrozo.rkmobwaiter4.rk7commands;

import com.google.gson.Gson;

import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;

public class OrderBindingsCmd extends QueryCommand{
    private  long _visit = 0;
    private int _order = 0;
    private int _seat = 0;
    private Res _res = null;

    public OrderBindingsCmd(long visit, int order, int seat) {
        _visit = visit;
        _order = order;
        _seat = seat;
    }

    public OrderBindingsData getResData() {
        return _res!=null ? _res.Data : null;
    }

    @Override
    public boolean call() {
        // Clearing the previous result first means a failed doQuery leaves getResData returning
        // null rather than data from an earlier call.
        this._res=null;
        Query query = new Query(328, _visit,_order);
        query.seatno = _seat;
        String qstring = query.toJSON();
        boolean r=this.doQuery(qstring);
        // doQuery returning true with no response is reported as NoTMSConnection; a false result
        // keeps the code doQuery set.
        if (r && this.cmdResponse!=null) {

            Gson gson = new Gson();

            try {
                _res = gson.fromJson(this.cmdResponse.Response, Res.class);
                if (_res != null){
                    if (_res.Error.no>0){
                        if (_res.Error.no==11111){
                            this._errorQC=enQCError.NoRK7Connection;
                        }else{
                            this._errorQC=enQCError.RK7ReceiveError;
                        }
                    }else{
                        return true;
                    }

                }else this._errorQC=enQCError.RK7WrongJSON;

            }catch (Exception e) {
                this._errorQC=enQCError.RK7WrongJSON;
            }

        }	else if (r) this._errorQC=enQCError.NoTMSConnection;
        return false;
    }


    class Res{
        OrderBindingsData Data;
        Error Error;
    }

}
