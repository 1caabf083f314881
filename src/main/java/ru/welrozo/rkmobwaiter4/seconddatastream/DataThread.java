/*
 * Runs a background loop that wakes once a second and, on every fifth tick, builds a status or log
 * message through DataController and exchanges it with the restaurant server over TCP or HTTP. run
 * drives the loop and honours pause and stop requests made from other threads through _PauseLock,
 * _Paused and _Term. _do performs one tick: it chooses the message from LoginInfo and the log
 * queues, sends it, and hands any reply to DataController.recvData. The tick counter, the
 * in-process flag and the last reply are kept in fields between ticks.
 */
package ru.welrozo.rkmobwaiter4.seconddatastream;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.welrozo.rkmobwaiter4.models.DevState;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.net.HTTPClient;
import ru.welrozo.rkmobwaiter4.net.NetClient;
import ru.welrozo.rkmobwaiter4.net.ReceiveException;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.net.WifiStateChangedReceiver;
import ru.welrozo.rkmobwaiter4.seconddatastream.controllers.DataController;

/**
 * Start it with start(); doPause and doResume suspend and continue the loop, and stopWork ends it
 * for good.
 */
public class DataThread extends Thread  {

    private static final String TAG = DataThread.class.getSimpleName();

    private NetClient _tcpClient = null;

    /**
     * Passed to NetClient.setReadTimeout for every TCP connection _do opens.
     */
    private int _readTimeout = 10000;

    private String _host;
    private int _port;

    /**
     * Set by stopWork; it ends the loop at its next check and also releases the pause wait.
     */
    private boolean _Term = false;

    private final Object _PauseLock = new Object();
    /**
     * Guarded by _PauseLock; doResume notifies on the same lock so that a waiting run loop wakes.
     */
    private boolean _Paused = false;

    private String _Response = null;

    /**
     * Counts one-second ticks from 1 to 15; _do sends only at 5, 10 and 15 and resets to 0 once
     * the count reaches 15. After a failed exchange it jumps ahead by 4, so the next send comes
     * one tick later instead of five.
     */
    private int _count = 0;

    private WifiStateChangedReceiver _wifiStateChangedReceiver;
    
    /**
     * Set while _do is between its guard and its finally block; a call that finds it set returns
     * without counting a tick.
     */
    private volatile boolean _inprocess = false;

    /**
     * Publishes the host and port + 1 to DevState as the connection address. Port + 1 is also the
     * port the HTTP branch of _do connects to, while TCP uses port itself.
     */
    public DataThread(String host, int port, int pingNumber, WifiStateChangedReceiver wifiStateChangedReceiver){
        super();

        _host = host;
        _port = port;
        String tm = host;
        DevState.setParam(DevState.enParamType.CONNECTIONIP, tm);
        String tp = String.valueOf(port+1);
        DevState.setParam(DevState.enParamType.CONNECTIONPORT, tp);

        _wifiStateChangedReceiver = wifiStateChangedReceiver;

    }

    /**
     * Each pass first blocks while paused, then runs one tick and sleeps one second. An
     * InterruptedException from the wait or the sleep is logged and the loop goes on, so only
     * _Term ends it.
     */
    public void run(){
        super.run();

        try {
            while (!_Term) {
                try {

                    synchronized (_PauseLock) {
                        // The wait sits in a loop, so a wakeup that finds _Paused still set waits
                        // again, and the loop is left at once when _Term is set.
                        while (_Paused && !_Term) {
                            _PauseLock.wait();
                        }
                    }

                    _do();

                    sleep(1000);

                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException: "+e.toString());
                }
            } // end while
        } finally {
            if (_tcpClient != null) _tcpClient.Close();
        }
    }

    /**
     * Resumes first so that a thread blocked in the pause wait is notified and can see _Term; the
     * interrupt then breaks off a sleep in progress, so the loop ends after the current tick.
     */
    public void stopWork()
    {
        if (_Paused)
        {
            doResume();
        }

        _Term = true;

        interrupt();
    }

    /**
     * Only sets the flag; the worker finishes its current tick and sleep, then blocks at the top
     * of the next pass.
     */
    @SuppressWarnings("WeakerAccess")
    public void doPause() {
        synchronized (this._PauseLock) {
            _Paused = true;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void doResume() {
        synchronized (this._PauseLock) {
            _Paused = false;
            _PauseLock.notifyAll();
        }
    }

    /**
     * Runs one tick. Example: ticks 1 to 4 return at the counter check; at tick 5 a logged-in
     * waiter gets a ping with what 202; at tick 15, pending local or remote log entries are sent
     * with what 20 instead.
     */
    private void _do()
    {

        if (_inprocess) return;

        _Response = null;
        _count ++;
        // The counter is raised before this check, so ticks that send nothing still advance toward
        // 5, 10 and 15.
        if (_count != 5 && _count != 10 && _count != 15) return; // send only on 5,10 and 15 tick
        String _bodyForSend = null;
        int _what = 0;
        try {

            _inprocess = true;

            boolean haveToSend = false;
            LoginInfo loginfo = LoginInfo.getInstance();

            // LoginInfo is present but no waiter is signed in, so every send tick carries a ping
            // with what 10 and waiter code 0.
            if (loginfo != null && loginfo.waiter == null) {
                _what = 10;
                String ping = DataController.getInstance().getDefaultPingString(
                        0,
                        _wifiStateChangedReceiver.getWifiIpAddress(),
                        _wifiStateChangedReceiver.getWifiSignalLevel()
                );
                _bodyForSend = DataController.getInstance().getDataToSend(
                        _what,
                        ping);

            } else if (loginfo != null && loginfo.waiter != null) {
                switch (_count) {
                    case 5:
                    case 10: {
                        String ping = DataController.getInstance().getDefaultPingString(
                                loginfo.waiter != null ? loginfo.waiter.code : 0,
                                _wifiStateChangedReceiver.getWifiIpAddress(),
                                _wifiStateChangedReceiver.getWifiSignalLevel()
                        );
                        _what = 202;
                        _bodyForSend = DataController.getInstance().getDataToSend(
                                _what,
                                loginfo.waiter.code,
                                ping);
                        break;
                    }
                    case 15: {
                        String ping = DataController.getInstance().getDefaultPingString(
                                loginfo.waiter != null ? loginfo.waiter.code : 0,
                                _wifiStateChangedReceiver.getWifiIpAddress(),
                                _wifiStateChangedReceiver.getWifiSignalLevel()
                        );
                        // paymob logs
                        if (!LocalLog.checkLogIsEmpty() || !RemoteLog.checkIsEmpty()) {
                            haveToSend = true;
                            _what = 20;
                            // The local log page and every remote event from index 0 up to the
                            // first null go into one message, and each event is marked
                            // readyToSend. They are removed only after a reply arrives; on a
                            // failed exchange LocalLog.discardSentPage is called instead.
                            LocalLog.LogPage page_log = LocalLog.getLogPage();
                            List<LogItem> d = new ArrayList<LogItem>();
                            int i = 0;
                            for (LogItem itm = RemoteLog.getEventToSend(i); itm != null; itm = RemoteLog.getEventToSend(i)) {
                                itm.readyToSend = true;
                                d.add(itm);
                                i ++;
                            }
                            LogItem[] itemslist = d.toArray(new LogItem[d.size()]);
                            _bodyForSend = DataController.getInstance().getDataToSend(
                                    page_log,
                                    itemslist,
                                    _what,
                                    loginfo.waiter.code,
                                    ping
                            );
                        } else {
                            _what = 202;
                            _bodyForSend = DataController.getInstance().getDataToSend(
                                    _what,
                                    loginfo.waiter.code,
                                    ping
                            );
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // no login info, nothing to send
                if (_count >= 15) _count = 0;
                return;
            }

            // Wrapping happens before the exchange, so a failure on tick 15 leaves _count at 0 + 4
            // = 4, and the next send comes on tick 5, one second later.
            if (_count >= 15) _count = 0;

            // A null body, which DataController returns when StoreData builds nothing, skips the
            // exchange and leaves the connection state unchanged.
            if (_bodyForSend != null) {

                // A host without "http:" is treated as a TCP address; a new NetClient is opened
                // for every exchange and disconnected at the end.
                if (_host.indexOf("http:") < 0) {
                    // it is TCP
                    NetClient tcpClient = new NetClient(_host, _port);
                    tcpClient.setReadTimeout(_readTimeout);
                    try {

                        tcpClient.sendDataWithString2(_bodyForSend);

                        try {

                            _Response = tcpClient.receiveDataFromServer2();

                        } catch (Exception e1) {
                            // A failed receive records the client's error text, marks the server
                            // as disconnected with TMSPING false, and schedules an early retry by
                            // adding 4 to the counter.
                            DataController.getInstance().setTMSConnectionError(tcpClient.getErrorText());
                            e1.printStackTrace();
                            _Response = null;
                            _count = _count + 4;
                            DataController.getInstance().setTMSConnected(false);
                            DevState.setParam(DevState.enParamType.TMSPING,"false");
                            if (haveToSend && _what == 20) {
                                LocalLog.discardSentPage();
                            }
                            tcpClient.disconnectFromServer();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        _Response = null;
                        _count = _count + 4;
                        DataController.getInstance().setTMSConnected(false);
                        DevState.setParam(DevState.enParamType.TMSPING, "false");
                        DataController.getInstance().setTMSConnectionError(tcpClient.getErrorText());
                        if (haveToSend && _what == 20) {
                            LocalLog.discardSentPage();
                        }
                        try {
                            tcpClient.disconnectFromServer();
                        } catch (Exception e2) {
                            // skip
                        }
                        return;
                    }
                    try {
                        tcpClient.disconnectFromServer();
                    } catch (Exception e2) {
                        // skip
                    }
                } else {
                    // it is http
                    try {
                        HTTPClient httpc;
                        // HTTP requests go to port + 1, matching the CONNECTIONPORT value set in
                        // the constructor.
                        httpc = new HTTPClient(_host, _port + 1, "/api/v1/cmd");
                        httpc.send_recv_DataWithString(_bodyForSend);
                        _Response = httpc.getRes();
                    } catch (ReceiveException e) {
                        e.printStackTrace();
                        _Response = null;
                        _count = _count + 4;
                        DataController.getInstance().setTMSConnected(false);
                        if (haveToSend && _what == 20) {
                            LocalLog.discardSentPage();
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        _Response = null;
                        _count = _count + 4;
                        DataController.getInstance().setTMSConnected(false);
                        if (haveToSend && _what == 20) {
                            LocalLog.discardSentPage();
                        }
                        return;
                    }
                }

                // A reply marks the server as reachable and is parsed by DataController.recvData,
                // which starts a shift check on another thread; only after that are sent log
                // entries dropped from both queues.
                if (_Response != null) {
                    DevState.setParam(DevState.enParamType.TMSPING,"true");
                    // TMS is connected
                    DataController.getInstance().setTMSConnected(true);

                    DataController.getInstance().recvData(_Response);

                    if (haveToSend && _what == 20) {
                        LocalLog.removeSentPage();
                        RemoteLog.removeSentEvents();
                    }

                } else {
                    // A null reply that came without an exception also brings the retry one tick
                    // earlier.
                    _count = _count + 4;
                }

            }
        } finally {
            // Clears the guard on every exit path, including the early returns after a failed
            // exchange.
            _inprocess = false;
        }
        
    }



}
