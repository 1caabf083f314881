/*
 * Sends a payment for an order seat as query code 310, with the user's long and short numbers, the
 * order's user, visit, order, seat, amount, currency, shift and a payment object, and parses the
 * reply into Res. Success yields Data with the check number and sum to pay; server error 2016 is
 * logged locally and also counted as success with checknum -1. Because getError prefers the parsed
 * server Error, callers see the server's number and text after a failed payment.
 */
package ru.welrozo.rkmobwaiter4.rk7commands;

import com.google.gson.Gson;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;

public class PayOffCmd extends QueryCommand {

    private long _visit=0;
    private int _order=0;
    private long _who=0;
    private long _whoid=0;
    private long  _orderwho = 0;
    private int _seatno=0;
    private int _amount=0;
    private String _currency="";
    private int _shift=0;
    private Query.Payment _payment=null;

    private Res _res=null;
    /*
     * _who - длительный номер пользователя
     * _whoid - короткий номер пользователя
     * _visit - визит
     * _order - порядковый
     * _seatno - номер места на чеке
     * _amount -сумма
     * _shift - номер кассовой смены
     * */

    public PayOffCmd(long who, long whoid, long orderwho, long visit, int order, int seatno, int amount, String currency, int shift, Query.Payment payment) {
        this._visit=visit;
        this._order=order;
        this._who=who;
        this._whoid=whoid;
        this._orderwho=orderwho;
        this._seatno=seatno;
        this._amount=amount;
        this._currency=currency;
        this._shift=shift;
        this._payment=payment;
    }

    /**
     * Reads the parsed reply; when call has parsed none, it returns the base method's error.
     * Unlike the base method, it returns the server's error when a reply was parsed.
     */
    @Override
    public Error getError(){ return (this._res!=null && this._res.Error!=null) ? this._res.Error : super.getError();}

    /**
     * Dereferences _res directly, so it needs a call that parsed a reply; after the 2016 case it
     * gives checknum -1 and sumtopay 0.
     */
    public Data getData(){
        return this._res.Data;
    }

    @Override
    public boolean call(){
        String qstring = "";
        // Cleared first so that, if this call fails before parsing, getError falls back to the
        // inherited error instead of an older reply.
        this._res=null;
        Query query = new Query(310,this._who,this._whoid,this._orderwho,this._visit,this._order, this._seatno, this._amount, this._currency, this._shift, this._payment);

        qstring=query.toJSON();

        boolean r=this.doQuery(qstring);
        if (r && this.cmdResponse!=null){

            Gson gson = new Gson();

            try {
                // cut off anything after the last closing brace
                int l=	this.cmdResponse.Response.lastIndexOf('}');
                // Example: a 10-character Response whose last '}' is at index 7 is cut to its
                // first 8 characters; with no '}' at all, l is -1, the empty string makes Gson
                // return null, and the call ends as RK7WrongJSON.
                if (l<this.cmdResponse.Response.length()-1) {
                    String s = this.cmdResponse.Response.substring(0, l + 1);
                    this._res = gson.fromJson(s, Res.class);
                }else this._res = gson.fromJson(this.cmdResponse.Response, Res.class);

                if (this._res!=null){
                    if(this._res.Error.no>0){
                        if (_res.Error.no==2016){
                            //Визит закрыт - игнорируем
                            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_VISITWASCLOSED, _whoid, String.valueOf(_visit));
                            this._res.Data = new Data();
                            this._res.Data.checknum=-1;
                            return true;
                        } else if(this._res.Error.no==11111 || this._res.Error.no == 101){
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
        Data Data;
        Error Error;
    }

    public class Data{
        public long checknum=0;
        public long sumtopay=0;
    }
}
