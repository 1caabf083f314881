/*
 * Holds the one order being paid (visit, order, waiter, seat, its CalcOrder2 result and bindings)
 * and runs remote commands against it, keeping the last failure in a shared error state. Order
 * data is filled either by loadRK7OrderInfo, which calls CalcOrder2Cmd and then OrderBindingsCmd,
 * or by setRK7OrderInfoFromFastCheckData from a payload already received. The pay-off and void
 * helpers then read that stored data, so one of those loaders must run first. Each command-running
 * method first clears the error; on a failed command it maps the failure through
 * setErrorByCommandResult and logs it to RemoteLog on a new thread, and callers read getErrorMsg
 * after a false or null result.
 */
package ru.welrozo.rkmobwaiter4.controllers;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.CalcOrder2Data;
import ru.welrozo.rkmobwaiter4.models.FastCheckData;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.OrderBindingsData;
import ru.welrozo.rkmobwaiter4.models.PayQueue;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.rk7commands.CalcOrder2Cmd;
import ru.welrozo.rkmobwaiter4.rk7commands.CheckVisitExistsCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.DeleteReceiptCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.OrderBindingsCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.PayOffCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.QueryCommand;
import ru.welrozo.rkmobwaiter4.rk7commands.VoidOrderCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;

public class PaymentDataController {

    /**
     * The controller's last failure: a code and its readable text. Both the constructor and Clear
     * reset it to OK with empty strings, so a fresh state reads as "no error".
     */
    public class ErrorState {
        public enErrors error;
        public String mas;
        public String comment;

        public ErrorState() {
            error = enErrors.OK;
            mas = "";
            comment = "";
        }
        public void Clear() {
            error = enErrors.OK;
            mas = "";
            comment = "";
        }
    }

    /**
     * Each value other than OK maps to a fixed message index, 50 to 57 in declaration order, in
     * getErrorComment.
     */
    public enum enErrors {
        OK,
        NoTMSConnection,
        NoRK7Connection,
        RK7ReceiveError,
        RK7WrongJSON,
        NoDataForPMOrder,
        WrongFastCheckData,
        WrongCommandCallData,
        TerminalDataProcessError
    }

    /**
     * Only stored and returned through setMode and getMode; no other method in this class reads
     * it.
     */
    public enum enWorkMode {
        Undef,
        Restaurant,
        FastCheck
    }


    protected long _visit = 0;
    public long getVisit() {
        return _visit;
    }
    protected int _order = 0;
    public int getOrder() {
        return _order;
    }
    protected long _waiter = 0;
    public long getWaiter() {
        return _waiter;
    }
    protected int _seat = 0;
    /**
     * Both stay null until an order is loaded, and Clear and each loader null them again; the
     * pay-off helpers refuse to run unless both are set.
     */
    protected CalcOrder2Data _CalcOrder2 = null;
    protected OrderBindingsData _Bindings = null;

    public OrderBindingsData getBindings() {return _Bindings;}
    public CalcOrder2Data getCalcOrder2() {return _CalcOrder2;}
    /**
     * Copies the seat into the CalcOrder2 object as well, so its seat matches _seat. A null
     * CalcOrder2 is accepted and just skips that copy. Visit, order and the error state are left
     * alone.
     */
    public void setCalcOrder2AndBindings(final int Seat, final CalcOrder2Data CalcOrder2, final OrderBindingsData Bindings) {
        _seat = Seat;
        _CalcOrder2 = CalcOrder2;
        if (_CalcOrder2 != null)
            _CalcOrder2.seat = Seat;
        _Bindings = Bindings;
    }
    private enWorkMode _mode = enWorkMode.Undef;
    public enWorkMode getMode() {return _mode;}
    public void setMode(final enWorkMode mode) {_mode = mode;}
    protected ErrorState _error = new ErrorState();
    public String getErrorMsg() {
        return _error.comment;
    }

    /**
     * Looks the text up by a fixed index in PayTermMessages; for example RK7WrongJSON gives string
     * 53, and OK gives an empty string.
     */
    protected static String getErrorComment(final enErrors error) {
        switch (error) {
            case OK:
                return "";
            case NoTMSConnection:
                return PayTermMessages.getInscance().getString(50);
            case NoRK7Connection:
                return PayTermMessages.getInscance().getString(51);
            case RK7ReceiveError:
                return PayTermMessages.getInscance().getString(52);
            case RK7WrongJSON:
                return PayTermMessages.getInscance().getString(53);
            case NoDataForPMOrder:
                return PayTermMessages.getInscance().getString(54);
            case WrongFastCheckData:
                return PayTermMessages.getInscance().getString(55);
            case WrongCommandCallData:
                return PayTermMessages.getInscance().getString(56);
            case TerminalDataProcessError:
                return PayTermMessages.getInscance().getString(57);
        }
        // Every constant already returns inside the switch, so this return is needed only because
        // the compiler requires one.
        return "";
    }

    public void errorClear() {
        _error.Clear();
    }

    /**
     * Resets order data and the error but keeps the work mode, so a controller can be reused for
     * the next order in the same mode.
     */
    public void Clear() {
        _visit = 0;
        _order = 0;
        _waiter = 0;
        _seat = 0;
        _CalcOrder2 = null;
        _Bindings = null;
        _error.Clear();
    }

    /**
     * Does not touch _CalcOrder2 or _Bindings, so callers that load a new order null those
     * themselves to avoid pairing the new ids with old data.
     */
    protected void setRK7OrderInfo(final long visit, final int order, final int seat) {
        _visit = visit;
        _order = order;
        _seat = seat;
    }

    /**
     * The int waiter is widened into the long _waiter before the shared fields are set.
     */
    protected void setRK7OrderInfo(final int waiter, final long visit, final int order, final int seat) {
        _waiter = waiter;
        setRK7OrderInfo(visit, order, seat);
    }

    // Maps a failed command's error to the controller's error state; the command's own text wins when present
    protected void setErrorByCommandResult(final QueryCommand cmd) {
        errorClear();
        QueryCommand.enQCError commandError = cmd.getCommandError();
        // A missing TMS connection always uses the fixed message. A missing RK7 connection prefers
        // the command's text, but only when it is non-empty.
        switch (commandError) {
            case NoTMSConnection:
                _error.error = enErrors.NoTMSConnection;
                _error.comment = getErrorComment(_error.error);
                return;
            case NoRK7Connection: {
                _error.error = enErrors.NoRK7Connection;
                if (cmd.getError() != null && cmd.getError().text != null && cmd.getError().text.length() > 0)
                    _error.comment = cmd.getError().text;
                else
                    _error.comment = getErrorComment(_error.error);
                return;
            }
            case RK7WrongJSON:
                _error.error = enErrors.RK7WrongJSON;
                break;
            case RK7ReceiveError:
                _error.error = enErrors.RK7ReceiveError;
                break;

        }
        // Reached for RK7WrongJSON, RK7ReceiveError and any error the switch does not list.
        // Unlisted errors leave the code at OK after errorClear. The command's text is copied
        // without the emptiness check used above; with no command error object, an unlisted error
        // yields the OK message, an empty string.
        if (cmd.getError() != null)
            _error.comment = cmd.getError().text;
        else
            _error.comment = getErrorComment(_error.error);
    }

    protected void setError(enErrors Err) {
        _error.error = Err;
        _error.comment = getErrorComment(_error.error);
    }

    /**
     * Fetches a fresh calculation for any visit, order and seat, using the stored waiter. The
     * result is returned, not stored, so the loaded order data is unchanged. Returns null on
     * failure, with the error set.
     */
    public CalcOrder2Data loadRK7CalcOrder2(final long visit, final int order, final int seat) {
        errorClear();
        CalcOrder2Cmd cmd = new CalcOrder2Cmd(_waiter, visit, order, seat);
        if (cmd.call())
            return cmd.getResData();

        if (cmd.getCommandError() == QueryCommand.enQCError.NoRK7Connection) {
            // Logging runs on its own thread so the caller does not wait for it. Only the three
            // listed failure kinds are logged.
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "CalcOrder2 NoRK7Connection"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7ReceiveError) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "CalcOrder2 RK7ReceiveError"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7WrongJSON){
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "CalcOrder2 RK7WrongJSON"));
            }).start();
        }

        setErrorByCommandResult(cmd);
        return null;
    }

    /**
     * The waiter is stored first because the overload below builds CalcOrder2Cmd from _waiter.
     */
    public boolean loadRK7OrderInfo(final long waiter, final long visit, final int order, final int seat) {
        _waiter = waiter;
        return loadRK7OrderInfo(visit, order, seat);
    }

    public boolean loadRK7OrderInfo(final long visit, final int order, final int seat) {
        // Old data is dropped before any call, so after a failure the getters return null rather
        // than the previous order's data.
        _CalcOrder2 = null;
        _Bindings = null;
        errorClear();
        setRK7OrderInfo(visit, order, seat);
        // The bindings are requested only after the calculation succeeds. Both results are stored
        // only when both calls succeed, so the pair always belongs to the same order. The ids set
        // just above stay in place even when a call fails.
        CalcOrder2Cmd cmd1 = new CalcOrder2Cmd(_waiter, _visit, _order, _seat);
        if (cmd1.call()) {
            OrderBindingsCmd cmd2 = new OrderBindingsCmd(_visit, _order, _seat);
            if (cmd2.call()) {
                _CalcOrder2 = cmd1.getResData();
                _Bindings = cmd2.getResData();
                return true;
            }

            // On a bindings failure the calculation already fetched is discarded, and only cmd2's
            // error is reported.
            if (cmd2.getCommandError() == QueryCommand.enQCError.NoRK7Connection) {
                new Thread(() -> {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "OrderBindings NoRK7Connection"));
                }).start();
            } else if (cmd2.getCommandError() == QueryCommand.enQCError.RK7ReceiveError) {
                new Thread(() -> {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "OrderBindings RK7ReceiveError"));
                }).start();
            } else if (cmd2.getCommandError() == QueryCommand.enQCError.RK7WrongJSON) {
                new Thread(() -> {
                    RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "OrderBindings RK7WrongJSON"));
                }).start();
            }

            setErrorByCommandResult(cmd2);
            return false;
        }
        if (cmd1.getCommandError() == QueryCommand.enQCError.NoRK7Connection) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "CalcOrder2 NoRK7Connection"));
            }).start();
        } else if (cmd1.getCommandError() == QueryCommand.enQCError.RK7ReceiveError) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "CalcOrder2 RK7ReceiveError"));
            }).start();
        } else if (cmd1.getCommandError() == QueryCommand.enQCError.RK7WrongJSON) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "CalcOrder2 RK7WrongJSON"));
            }).start();
        }

        setErrorByCommandResult(cmd1);
        return false;
    }

    /**
     * Loads order data from a fast-check payload without any remote call. Only the first order is
     * used, and seat is fixed at 0.
     */
    public boolean setRK7OrderInfoFromFastCheckData(final FastCheckData.CMDData data) {
        FastCheckData.CMDOrder order = null;
        _CalcOrder2 = null;
        _Bindings = null;
        errorClear();

        // An empty orders array, or a null first entry, leaves order null and reports
        // WrongFastCheckData.
        if (data.orders.length > 0)
            order = data.orders[0];

        if (order == null) {
            setError(enErrors.WrongFastCheckData);
            return false;
        }

        setRK7OrderInfo(order.visit, order.order, 0);
        _CalcOrder2 = order.CalcOrder2;
        _Bindings = order.Bindings;
        _waiter = order.waiter;
        return true;
    }

    /**
     * Queues the payment through PayQueue instead of sending it, so no remote command runs here
     * and no command error can occur. Visit and order come from _CalcOrder2, not from _visit and
     * _order. The bindings are required even though they are not passed on.
     */
    protected boolean _fastcheckQueuePayOffOrder(final long waiter, final long waiterid, final long orderwaiter,
                                      final int seatno, final int amount, final String currency, final int shift,
                                      final String owner, final String cardnum, final String accountident,
                                      final String authcode, final String authtype, final String fisc, final String rrn) {
        errorClear();
        if (_CalcOrder2 == null || _Bindings == null) {
            setError(enErrors.WrongCommandCallData);
            return false;
        }

        PayQueue.addPayItem(_CalcOrder2.visit, _CalcOrder2.order, waiter, waiterid, orderwaiter,
                seatno, amount, currency, shift, owner, cardnum, accountident,
                authcode, authtype, fisc, rrn);
        return true;
    }

    /**
     * Sends the payment at once for the order held in _CalcOrder2 and returns the command's data,
     * or null when the order data is missing or the call fails.
     */
    protected PayOffCmd.Data _fastcheckPayOffOrder(final long waiter, final long waiterid, final long orderwaiter,
                            final int seatno, final int amount, final String currency, final int shift,
                            final Query.Payment payment) {
        errorClear();
        if (_CalcOrder2 == null || _Bindings == null) {
            setError(enErrors.WrongCommandCallData);
            return null;
        }

        PayOffCmd cmd = new PayOffCmd(waiter, waiterid, orderwaiter, _CalcOrder2.visit, _CalcOrder2.order, seatno, amount,
                currency, shift, payment);
        if (cmd.call())
            return cmd.getData();

        // The error is set before logging here so the final branch can log its message.
        setErrorByCommandResult(cmd);

        if (cmd.getCommandError() == QueryCommand.enQCError.NoRK7Connection) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "PayOff NoRK7Connection"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7ReceiveError) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "PayOff RK7ReceiveError"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7WrongJSON) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "PayOff RK7WrongJSON"));
            }).start();
        } else {
            // The message is copied into a final local because the lambda needs an effectively
            // final value, and _error may be cleared by another call before the thread runs.
            final String errorMsg = getErrorMsg();
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, errorMsg));
            }).start();
        }

        return null;
    }

    /**
     * Voids the given visit and order using the stored waiter, with the closed flag false. A zero
     * in any of the three ids returns WrongCommandCallData without calling the command.
     */
    public boolean removeOrder(final long visit, final int order) {
        errorClear();
        if (_waiter == 0 || visit == 0 || order == 0) {
            setError(enErrors.WrongCommandCallData);
            return false;
        }

        VoidOrderCmd cmd = new VoidOrderCmd(_waiter, visit, order, false);
        if (cmd.call())
            return true;

        setErrorByCommandResult(cmd);

        if (cmd.getCommandError() == QueryCommand.enQCError.NoRK7Connection) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "VoidOrder NoRK7Connection"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7ReceiveError) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "VoidOrder RK7ReceiveError"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7WrongJSON) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "VoidOrder RK7WrongJSON"));
            }).start();
        }

        return false;
    }
    /**
     * Same as removeOrder, but it uses the stored visit and order and passes the closed and
     * receipt-deletion flags to the command unchanged.
     */
    protected boolean _voidOrder(final boolean closed, final boolean delreceite) {
        errorClear();
        if (_waiter == 0 || _visit == 0 || _order == 0) {
            setError(enErrors.WrongCommandCallData);
            return false;
        }

        VoidOrderCmd cmd = new VoidOrderCmd(_waiter, _visit, _order, closed, delreceite);
        if (cmd.call())
            return true;

        setErrorByCommandResult(cmd);

        if (cmd.getCommandError() == QueryCommand.enQCError.NoRK7Connection) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "VoidOrder NoRK7Connection"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7ReceiveError) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "VoidOrder RK7ReceiveError"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7WrongJSON) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "VoidOrder RK7WrongJSON"));
            }).start();
        }

        return false;
    }

    // The command's result is returned even when the call failed
    protected DeleteReceiptCmd.Res _checkVisitExists(final long who, final long visit, final int order) {
        // A not-found order is logged as its own event. setErrorByCommandResult does not map that
        // case, so the error code stays OK while the comment takes the command's text when an
        // error object exists. Callers should inspect the returned result rather than the error
        // code.
        errorClear();

        CheckVisitExistsCmd cmd = new CheckVisitExistsCmd(who, visit, order);
        if (cmd.call())
            return cmd.getRes();

        setErrorByCommandResult(cmd);

        if (cmd.getCommandError() == QueryCommand.enQCError.NoRK7Connection) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "CheckVisitExists NoRK7Connection"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7ReceiveError) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "CheckVisitExists RK7ReceiveError"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7WrongJSON) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "CheckVisitExists RK7WrongJSON"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7ORDERWASNOTFOUND) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_ORDERWASNOTFOUND, "CheckVisitExists order was not found"));
            }).start();
        }
        return cmd.getRes();
    }


    /**
     * Deletes the receipt with the given password and, like _checkVisitExists, returns the
     * command's result whether or not the call succeeded. The failure is logged by kind, including
     * order-not-found.
     */
    protected DeleteReceiptCmd.Res _deleteReceipt(final long who, final long visit, final int order, final String pwd) {
        errorClear();

        DeleteReceiptCmd cmd = new DeleteReceiptCmd(who, visit, order, pwd);
        if (cmd.call())
            return cmd.getRes();

        setErrorByCommandResult(cmd);

        if (cmd.getCommandError() == QueryCommand.enQCError.NoRK7Connection) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "DeleteReceipt NoRK7Connection"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7ReceiveError) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "DeleteReceipt RK7ReceiveError"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7WrongJSON) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "DeleteReceipt RK7WrongJSON"));
            }).start();
        } else if (cmd.getCommandError() == QueryCommand.enQCError.RK7ORDERWASNOTFOUND) {
            new Thread(() -> {
                RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_ORDERWASNOTFOUND, "DeleteReceipt order was not found"));
            }).start();
        }
        return cmd.getRes();
    }

}
