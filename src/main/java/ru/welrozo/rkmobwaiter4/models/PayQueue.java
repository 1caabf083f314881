/*
 * Persists card payments that still have to be posted to the RK7 server with PayOffCmd, and
 * retries each until it is accepted. add appends to a file-backed store and saves at once. A
 * background worker wakes every second and copies the head item; it sends the copy on another
 * thread and removes the head only after the result has been written into the active terminal's
 * order record. _inProcess allows one send at a time, and _term stops the worker. getInstance
 * creates the queue, which loads the file and starts the worker; until then the static helpers
 * return defaults.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;
import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.rk7commands.PayOffCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.QueryCommand;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;
import ru.welrozo.rkmobwaiter4.utilities.ItemsStorage;

public class PayQueue {
    /**
     * The in-memory queue and its file; index 0 is always the next item sent.
     */
    private ItemToPayStore _saved = null;

    /**
     * True while a worker thread is alive; read and written only under the PayQueue instance lock.
     */
    private volatile boolean _threadstarted = false;

    /**
     * Loads the file before starting the worker, so payments saved in an earlier run are sent
     * first.
     */
    private PayQueue()
    {
        _saved = new ItemToPayStore();
        load();
        startPayQueueThread();
    }

    /**
     * Runs the store's own load under the store's lock and returns the same store object.
     */
    public ItemToPayStore load()
    {
        synchronized (_saved)
        {
            _saved.load();
            return _saved;
        }
    }

    /**
     * Clears _term, so startPayQueue can restart the worker after stopPayQueue. Starts no second
     * worker while one is running.
     */
    private synchronized void startPayQueueThread() {

        // _term is cleared before the running check. If a stopped worker has not yet left its
        // loop, it then keeps running instead of a second one starting.
        _term = false;
        if (_threadstarted)
            return;

        _threadstarted = true;
        new Thread(() -> {
            _payNextItem();
            // The loop exits only once _term is set. If startPayQueue ran meanwhile and cleared
            // _term, it found _threadstarted still true and returned, so this block starts the new
            // worker in its place.
            synchronized (PayQueue.this) {
                _threadstarted = false;
                if (!_term)
                    startPayQueueThread();
            }
        }).start();
    }

    public static void startPayQueue()
    {
        getInstance().startPayQueueThread();
    }

    /**
     * Only raises the flag. The worker notices it after its current one-second sleep, and a send
     * already in flight still finishes.
     */
    public static void stopPayQueue()
    {
        _term = true;
    }

    static class ItemToPayStore extends ItemsStorage<PayQueue.ItemToPay>
    {
        /**
         * Format version written with the file; checkFormatVer compares the loaded FormatVer
         * against it.
         */
        private static int _ver = 2;
        @Override
        public boolean checkFormatVer() {
            return FormatVer == _ver;

        }

        public ItemToPayStore()
        {
            _FileName = "topayqueue.dat";
            Items = new ArrayList<ItemToPay>();
            FormatVer = _ver;
        }
    }

    /**
     * Serializable so the store can write it to the file. _fisc is kept as text and parsed to an
     * int only when sent, while _rrn is only read back for display.
     */
    static private class ItemToPay implements Serializable
    {
        long _visit = 0;
        int _order = 0;
        long _who = 0;
        long _whoid = 0;
        long _orderwho = 0;
        int _seatno = 0;
        int _amount = 0;
        String _currency = "";
        int _shift = 0;
        String _owner = "";
        String _cardnum = "";
        String _accountident = "";
        String _authcode = "";
        String _authtype = "";
        String _fisc = "";
        String _rrn = "";

        /**
         * Field-by-field copy, so the send works on a snapshot that later changes to the stored
         * object do not touch.
         */
        void Assign(ItemToPay src)
        {
            this._visit = src._visit;
            this._order = src._order;
            this._who = src._who;
            this._whoid = src._whoid;
            this._orderwho = src._orderwho;
            this._seatno = src._seatno;
            this._amount = src._amount;
            this._currency = src._currency;
            this._shift = src._shift;
            this._owner = src._owner;
            this._cardnum = src._cardnum;
            this._accountident = src._accountident;
            this._authcode = src._authcode;
            this._authtype = src._authtype;
            this._fisc = src._fisc;
            this._rrn = src._rrn;


        }
    }

    /**
     * Builds the payment, runs PayOffCmd synchronously and returns its data on success. On failure
     * it logs one remote event, chosen by the command error kind, on its own thread and returns
     * null, which keeps the item queued.
     */
    private static PayOffCmd.Data _payItem(long visit, int order, long who, long whoid, long orderwho,
                                           int seatno, int amount, final String currency, int shift,
                                           final String owner, final String cardnum,
                                           final String accountident, final String authcode, final String authtype, int fiscnum)
    {

        Query.Payment pmnt = new Query.Payment();

        pmnt.amount = amount;
        pmnt.currency = currency;
        pmnt.accountident = accountident;
        pmnt.authcode = authcode;
        pmnt.authtype = authtype;
        pmnt.cardnum = cardnum;
        pmnt.owner = owner;
        pmnt.fiscdocnumber = fiscnum;

        PayOffCmd cmd = new PayOffCmd(who, whoid, orderwho, visit, order, seatno, amount, currency, shift, pmnt);
        boolean callres = cmd.call();
        if (!callres)
        {
            if (cmd.getCommandError() == QueryCommand.enQCError.NoRK7Connection) {
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_NOCONNECTION, "PayOff NoRK7Connection"))).start();
            }
            else if (cmd.getCommandError() == QueryCommand.enQCError.RK7ReceiveError) {
                // The server's own error text is used only when the error number is positive and
                // the text non-empty; otherwise a generic message is logged.
                if (cmd.getError() != null && cmd.getError().no > 0  && cmd.getError().text.length() > 0)
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, cmd.getError().text))).start();
                else
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "PayOff RK7ReceiveError"))).start();
            }
            else if (cmd.getCommandError() == QueryCommand.enQCError.RK7WrongJSON)
            {
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_WRONGJSON, "PayOff RK7WrongJSON"))).start();
            }
            else
            {
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, "PayOff error No: " + cmd.getCommandError()))).start();
            }

            return null;
        }
        return cmd.getData();
    }

    /**
     * Finds the order record by visit and seat in the storage of the current fiscal controller
     * type, stores the check number, and saves the storage. PAYMOB and AQSI records are also
     * marked RK7_PAYD; APPEX records are not. It returns true even when no record matches or the
     * type is none of these three, so the item is still dequeued. An exception is logged and shown
     * on the UI thread and returns false, so the item is retried.
     */
    private  static boolean _savePayItemResult(final PayOffCmd.Data cmdData, long visit, int seatno)
    {
        if (cmdData == null)
            return false;

        try {
            IFiscRegComproller.enControllerType fiscRegType = MainActivity.mainactivity.getFiscRegType();

            if (fiscRegType == IFiscRegComproller.enControllerType.PAYMOB) {
                OrderInProcessStorage ops = PayMobController.getInstance().getOrderInProcessStorage();

                OrderInProcess oip = ops.getInfo(visit, seatno);
                if (oip != null) {
                    oip.checkNum = cmdData.checknum;
                    oip.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;

                    String ttl = "PayOff " + cmdData.checknum;
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, ttl))).start();

                    ops.update();
                }
            }
            else if (fiscRegType == IFiscRegComproller.enControllerType.AQSI)
            {
                aQsiOrderInProcessStorage ops = aQsiOrderInProcessStorage.getInstance();

                aQsiOrderInProcess oip = ops.getInfo(visit, seatno);
                if (oip != null) {
                    oip.checkNum = cmdData.checknum;
                    oip.state = TerminalOrderInProcess.enOrderState.RK7_PAYD;

                    String ttl = "PayOff " + cmdData.checknum;
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, ttl))).start();


                    ops.update();
                }
            }
            else if (fiscRegType == IFiscRegComproller.enControllerType.APPEX)
            {
                AppexOrderInProcessStorage ops = AppexOrderInProcessStorage.getInstance();

                AppexOrderInProcess oip = ops.getInfo(visit, seatno);
                if (oip != null) {
                    oip.checkNum = cmdData.checknum;

                    String ttl = "PayOff " + cmdData.checknum;
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, ttl))).start();


                    ops.update();
                }
            }

            return true;
        }
        catch (Exception ex) {
            String msg = ex.toString();
            new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, -1, msg))).start();

            MainActivity.mainactivity.runOnUiThread(() -> {
                MainActivity.mainactivity.showInformation(msg);
            });
            return false;
        }
    }


    private static volatile PayQueue _instance;
    /**
     * True from the moment the worker claims the head until _finishPayNextItem ends or the queue
     * turns out empty.
     */
    private static volatile boolean _inProcess;
    private static volatile boolean _term;

    /**
     * The first call creates the queue, loading its file and starting the worker.
     */
    public static PayQueue getInstance()
    {
        if (_instance == null)
            _instance = new PayQueue();

        return _instance;
    }

    /**
     * Polls once per second until _term is set; an interrupted sleep simply starts the next check.
     */
    private static void _payNextItem() {

        _inProcess = false;
        while (!_term) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            // A new send starts only when none is running. The head is copied under the instance
            // lock and sent on its own thread, so the loop keeps ticking during a slow call. An
            // item that keeps failing is resent on about every tick after the previous attempt
            // ends.
            if (!_inProcess){

                _inProcess = true;
                synchronized(_instance){
                    if (_instance._saved.Items.size() > 0)
                    {
                        ItemToPay ei = new ItemToPay();
                        ei.Assign(_instance._saved.Items.get(0));

                        new Thread(() -> {
                            _finishPayNextItem(ei);
                        }).start();
                    } else
                    {
                        _inProcess = false;
                    }
                }

            }

        }
    }

    /**
     * Removes index 0 on success. That is the item just sent, because only this method removes
     * items, add appends at the end, and one send runs at a time.
     */
    private static void _finishPayNextItem(final ItemToPay ei)
    {
        PayOffCmd.Data cmdData = _payItem(ei._visit, ei._order, ei._who, ei._whoid, ei._orderwho,
                ei._seatno, ei._amount, ei._currency, ei._shift,
                ei._owner, ei._cardnum, ei._accountident, ei._authcode, ei._authtype, Integer.parseInt(ei._fisc));

        if (_savePayItemResult(cmdData, ei._visit, ei._seatno))
        {
            synchronized(_instance) {
                _instance._saved.Items.remove(0);
                _instance._saved.save();
            }
        }

        // Cleared whatever the outcome, so the next tick may resend the same head after a failure.
        _inProcess = false;
    }

    /**
     * Returns 0 before the queue has been created.
     */
    public static int queueSize()
    {
        int res = 0;
        if (_instance != null)
            synchronized(_instance) {
                 res = _instance._saved.Items.size();
            }

        return res;
    }

    /**
     * Saves right after appending, so a queued payment survives a restart of the app.
     */
    public void add(long visit, int order, long who, long whoid, long orderswho,
                    int seatno, int amount, final String currency, int shift,
                    String owner, String cardnum, String accountident,
                    String authcode, String authtype, final String fisc,
                    final String rrn)
    {
        ItemToPay ei = new ItemToPay();
        ei._visit = visit;
        ei._order = order;
        ei._who = who;
        ei._whoid = whoid;
        ei._orderwho = orderswho;
        ei._seatno = seatno;
        ei._amount = amount;
        ei._currency= currency;
        ei._shift = shift;
        ei._owner = owner;
        ei._cardnum = cardnum;
        ei._accountident = accountident;
        ei._authcode = authcode;
        ei._authtype = authtype;
        ei._fisc = fisc;
        ei._rrn = rrn;

        synchronized(_saved)
        {
            _saved.Items.add(ei);
            _saved.save();
        }
    }

    /**
     * The two fields of the head item exposed for display.
     */
    public static class ShowItemToPayInfo
    {
        public String fisc = "";
        public String rrn = "";
    }

    /**
     * Returns null before the queue has been created and on an empty queue, otherwise the item the
     * worker sends next.
     */
    public static ShowItemToPayInfo getShowItemToPayInfo()
    {
        if (_instance == null)
            return null;
        synchronized(_instance) {
            ShowItemToPayInfo info = null;
            if (_instance._saved.Items.size() > 0)
            {
                info = new ShowItemToPayInfo();
                info.rrn = _instance._saved.Items.get(0)._rrn;
                info.fisc = _instance._saved.Items.get(0)._fisc;
            }
            return info;
        }
    }

    /**
     * Returns false when the queue is stopped or not yet created. True only means the add was
     * scheduled on a background thread, not that it was saved or paid. The add then holds the
     * instance lock and takes the store lock inside it.
     */
    public static boolean addPayItem(long visit, int order, long who, long whoid, long orderswho,
                                     int seatno, int amount, final String currency, int shift,
                                     final String owner, final String cardnum,
                                     final String accountident, final String authcode, final String authtype,
                                     final String fisc, final String rrn)
    {
        if (_term)
            return false;

        if (_instance == null)
            return false;

        new Thread(() -> {
            synchronized(_instance)
            {
                _instance.add(visit, order, who, whoid, orderswho, seatno, amount, currency, shift,
                        owner, cardnum, accountident, authcode, authtype, fisc, rrn);
            }
        }).start();

        return true;
    }

}
