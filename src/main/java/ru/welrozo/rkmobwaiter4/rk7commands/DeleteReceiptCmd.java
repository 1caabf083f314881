/*
 * Asks the server to delete a receipt by sending query code 333 with the user, visit, order and a
 * password, then parses the reply into Res. A positive server error number is copied, with its
 * text when non-empty, into the inherited _error and mapped to an enQCError; call returns true
 * only when the number is zero or less. CheckVisitExistsCmd parses its replies with this class's
 * Res too, so changing its fields affects both commands.
 */
package ru.welrozo.rkmobwaiter4.rk7commands;

import android.util.Log;

import com.google.gson.Gson;

import ru.welrozo.rkmobwaiter4.models.DeleteReceiptData;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;

public class DeleteReceiptCmd extends QueryCommand {
    private long _visit = 0;
    private int _order = 0;
    private long _who = 0;

    private String _pwd="";

    private Res _res = null;

    private static final String TAG = "DeleteReceiptCmd";


    public DeleteReceiptCmd(long who, long visit, int order, String pwd) {
        _visit = visit;
        _order = order;
        _who = who;
        // A null or empty password leaves _pwd as the empty string, so _pwd is never null when the
        // query is built.
        if (pwd!=null && pwd.length()>0) _pwd=pwd;
    }

    public Res getRes() {
        return _res;
    }

    @Override
    public boolean call() {
        //generate json query
        Query query = new Query(333,_who, _visit, _order, _pwd);
        String qstring = query.toJSON();

        boolean r=this.doQuery(qstring);
        // A doQuery failure keeps the code doQuery set; a null response ends as
        // NoTMSConnection.
        if (r && this.cmdResponse!=null) {

            Gson gson = new Gson();

            try {
                _res = gson.fromJson(this.cmdResponse.Response, Res.class);
                if (_res != null) {
                    if (_res.Error.no > 0) {
                        //assign RK7 error message to local error, which will be processed later
                        if (_res.Error.text!=null && _res.Error.text.length()>0) this._error.text = _res.Error.text;
                        this._error.no = _res.Error.no;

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
