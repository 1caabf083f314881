/*
 * Sends query code 342 with the user, visit and order, and parses the reply with
 * DeleteReceiptCmd.Res, the same shape the delete-receipt command uses. On a positive server error
 * it copies the server's number, and its text when non-empty, into the inherited _error before
 * choosing an enQCError, so getError then shows the server's message. call returns true only for a
 * reply whose Error number is zero or less.
 */
package ru.welrozo.rkmobwaiter4.rk7commands;

import android.util.Log;

import com.google.gson.Gson;

import ru.welrozo.rkmobwaiter4.models.DeleteReceiptData;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;

public class CheckVisitExistsCmd extends QueryCommand {
    private long _visit = 0;
    private int _order = 0;
    private long _who = 0;
    private DeleteReceiptCmd.Res _res = null;

    private static final String TAG = "CheckVisitExistsCmd";

    public CheckVisitExistsCmd(long who, long visit, int order) {
        _visit = visit;
        _order = order;
        _who = who;
    }

    /**
     * Null until call parses a reply; a reply that carries a server error is still returned here.
     */
    public DeleteReceiptCmd.Res getRes() {
        return _res;
    }

    @Override
    public boolean call() {
        //generate json query
        Query query = new Query(342,_who, _visit, _order);
        String qstring = query.toJSON();

        boolean r=this.doQuery(qstring);
        // A failed doQuery keeps the code doQuery set; a null response is reported as
        // NoTMSConnection.
        if (r && this.cmdResponse!=null) {

            Gson gson = new Gson();

            try {
                _res = gson.fromJson(this.cmdResponse.Response, DeleteReceiptCmd.Res.class);
                if (_res != null) {
                    // A reply without an Error object throws here and ends as RK7WrongJSON, with
                    // the exception logged under TAG.
                    if (_res.Error.no > 0) {
                        //assign RK7 error message to local error, which will be processed later
                        if (_res.Error.text!=null && _res.Error.text.length()>0) this._error.text = _res.Error.text;
                        this._error.no = _res.Error.no;

                        // 11111 maps to NoRK7Connection; any other positive number maps to
                        // RK7ReceiveError.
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
                Log.e(TAG,"call", e);
            }

        } else if (r) this._errorQC = enQCError.NoTMSConnection;
        return false;
    }

    public class Res{
        public DeleteReceiptData Data;
        public Error Error;
    }

}
