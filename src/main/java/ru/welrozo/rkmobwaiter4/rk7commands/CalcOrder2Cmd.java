/*
 * Asks the server to calculate an order by sending query code 326 for a visit, order and seat,
 * then parses the JSON reply into Res and keeps it for getResData. call returns true only when the
 * reply's Error number is zero or less; otherwise it leaves an enQCError in _errorQC for
 * getCommandError.
 */
package ru.welrozo.rkmobwaiter4.rk7commands;

import com.google.gson.Gson;

import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;

public class CalcOrder2Cmd extends QueryCommand {
    private long _visit = 0;
    private int _order = 0;
    private long _who = 0;
    private int _seat = 0;
    private Res _res = null;

    public CalcOrder2Cmd(long who, long visit, int order, int seat) {
        _visit = visit;
        _order = order;
        _who = who;
        _seat = seat;
    }

    /**
     * Null until call has parsed a reply; a parsed reply's Data is returned even when call
     * returned false because of a server error.
     */
    public CalcOrder2Data getResData() {
        return _res != null ? _res.Data : null;
    }

    /**
     * A doQuery failure keeps the code doQuery set; a null response ends as NoTMSConnection. A reply
     * without an Error object throws inside the try and is reported as RK7WrongJSON.
     */
    @Override
    public boolean call() {
        Query query = new Query(326,_visit,_order);
        query.seatno = _seat;

        String qstring = query.toJSON();
        boolean r=this.doQuery(qstring);
        if (r && this.cmdResponse!=null) {

            Gson gson = new Gson();

            try {
                _res = gson.fromJson(this.cmdResponse.Response, Res.class);
                if (_res != null) {
                    if (_res.Error.no > 0) {
                        // Server error 11111 is reported as lost server connection, and every
                        // other positive number as a receive error.
                        if (_res.Error.no == 11111) {
                            this._errorQC = enQCError.NoRK7Connection;
                        } else {
                            this._errorQC = enQCError.RK7ReceiveError;
                        }
                    } else {
                        return true;
                    }
                } else {
                    this._errorQC = enQCError.RK7WrongJSON;
                }
            } catch (Exception e) {
                this._errorQC = enQCError.RK7WrongJSON;
            }

        } else if (r) this._errorQC = enQCError.NoTMSConnection;
        return false;
    }

    class Res{
        CalcOrder2Data Data;
        Error Error;
    }
}
