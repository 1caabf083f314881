/*
 * Base for server commands: a subclass builds a JSON query in call, sends it through doQuery and
 * reads cmdResponse to decide success. Errors are kept two ways, as an enQCError category in
 * _errorQC and as number, text and command number in _error, which subclasses may overwrite with
 * the server's own error.
 */
package ru.welrozo.rkmobwaiter4.rk7commands;

import ru.welrozo.rkmobwaiter4.net.Command;
import ru.welrozo.rkmobwaiter4.net.ConnectException;
import ru.welrozo.rkmobwaiter4.net.ReceiveException;

public abstract class QueryCommand {
    public enum enQCError{
        OK(0),
        NoTMSConnection(1),
        NoRK7Connection(2),
        RK7ReceiveError(3),
        RK7WrongJSON(4),
        RK7ORDERWASNOTFOUND(5)
        ;
        private final int _errCode;
        enQCError(int errCode){
            this._errCode=errCode;
        }

        public int getCode(){
            return this._errCode;
        }
    }

    public class Error{
        public int what;
        public int no;
        public String text;
    }

    protected enQCError _errorQC=enQCError.OK;
    protected Error _error=new Error();

    public  enQCError getCommandError() {return this._errorQC;}

    public Error getError(){return this._error;}

    public Command.CmdResponse cmdResponse=null;


    public abstract boolean call();

    /**
     * Resets _errorQC to OK, then returns true whenever Command.process returns, even with a null
     * response, which callers check themselves. On an exception it returns false with _error.no
     * set to the category code, for example 2 for ConnectException; on success only _error.text is
     * refreshed, so no and what keep earlier values.
     */
    public boolean doQuery(final String sQuery){
        this._errorQC=enQCError.OK;
        Command cmd=new Command(Command.getHost(),Command.getPort(),sQuery,60*1000,false);
        try {
            this.cmdResponse=cmd.process();
            this._error.text=cmd.getErrText();

            return true;
        } catch (ReceiveException e) {
            this._errorQC=enQCError.RK7ReceiveError;
            this._error.text=cmd.getErrText();
            this._error.no=this._errorQC.getCode();
            this._error.what=cmd.cmdNo();
        } catch (ConnectException e) {
            this._errorQC=enQCError.NoRK7Connection;
            this._error.text=cmd.getErrText();
            this._error.no=this._errorQC.getCode();
            this._error.what=cmd.cmdNo();

        } catch (Exception e) {
            this._errorQC=enQCError.RK7ReceiveError;
            this._error.text=cmd.getErrText();
            this._error.no=this._errorQC.getCode();
            this._error.what=cmd.cmdNo();
        }
        return false;
    }

}
