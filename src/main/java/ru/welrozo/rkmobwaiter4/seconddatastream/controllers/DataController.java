/*
 * Holds the app-wide state of the link to the restaurant server and converts between that link and
 * the message models. It builds the JSON bodies DataThread sends, through StoreData and SendData,
 * and parses replies in recvData. A reply updates the connection flags, copies server and RK7
 * details into DevState, records the server version and passes the parsed data to StoreData. It
 * then checks on a new thread whether the RK7 shift number changed, so that a waiter's shift can
 * be closed through the JavaScript interface. The flags and version fields are volatile because
 * different threads write and read them.
 */
package ru.welrozo.rkmobwaiter4.seconddatastream.controllers;

import java.util.Date;
import java.util.Locale;

import ru.welrozo.rkmobwaiter4.JavaScriptInterface;
import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.models.DevState;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.seconddatastream.models.RecvData;
import ru.welrozo.rkmobwaiter4.seconddatastream.models.SendData;
import ru.welrozo.rkmobwaiter4.seconddatastream.models.StoreData;
import ru.welrozo.rkmobwaiter4.terminals.appex.controllers.AppexController;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers.aQsiController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.utilities.ThreadSaveSimpleDateFormat;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

/**
 * One shared instance is reached through getInstance; the version and closing-shift fields are
 * static, so they are shared whatever the instance.
 */
public class DataController {

	private static final String TAG = DataController.class.getSimpleName();

	private static final DataController _Instance = new DataController();

    public static DataController getInstance() {
        return _Instance;
    }

	private JavaScriptInterface _javaScriptInterface = null;

	/**
	 * DataThread sets this false on a failed exchange and true when a reply arrives; recvData also
	 * sets it true for every reply it can parse.
	 */
	private volatile boolean _TMSConnected = false;
	private volatile String _TMSConnectionError = "";
	private volatile boolean _RK7Connected = false;

    /**
     * _prevShiftNo stays 0 until the first positive shift number is seen; after that it holds the
     * last shift already handled, and _curShiftNo holds the latest one reported.
     */
    private volatile int _prevShiftNo = 0;
    private volatile int _curShiftNo = 0;

    /**
     * Set true only around the callCloseCommonShift calls in doData, so getClosingCommonShift
     * reports whether a close is in progress.
     */
    private static volatile boolean _csIntProcess = false;

    // minimal TMS version
    private static final long _minver = 100663369L;
    private static final String _minvername = "7.6.0.86";
    // TMS version reported by the server
    private static volatile long _tmsVer = 0;
    private static volatile String _tmsVerName = "";

    public void setTMSConnected(boolean tmsConnected)
    {
        _TMSConnected = tmsConnected;
    }


    public boolean getTMSConnected()
    {
        return _TMSConnected;
    }

    public void setTMSConnectionError(String error)
    {
        synchronized (_TMSConnectionError) {
            _TMSConnectionError = error;
        }
    }

    public String getTMSConnectionError()
    {
        synchronized (_TMSConnectionError) {
            return _TMSConnectionError;
        }
    }

    public void setRK7Connected(boolean rk7connected)
    {
        _RK7Connected = rk7connected;
    }

    public boolean getRK7Connected()
    {
        return _RK7Connected;
    }

    public static void setClosingCommonShift(boolean status) { _csIntProcess = status; }

    public static boolean getClosingCommonShift() { return _csIntProcess; }

    public static void setTMSVer(long ver) { _tmsVer = ver; }

    public static long getTMSVer() { return _tmsVer; }

    public static void setTMSVerName(final String verName) { _tmsVerName = verName; }

    public static String getTMSVerName() { return _tmsVerName; }

	public DataController() {

	}

    public String getMessages() {

        return StoreData.getInstance().getMessages();

    }

    /**
     * Each overload asks StoreData for a SendData and serializes it. A null from StoreData becomes
     * a null body, which DataThread takes as nothing to send on that tick.
     */
    public String getDataToSend(final int what, final String pingstring) {

        SendData _snd = StoreData.getInstance().dataToSend(what, pingstring);
        if (_snd == null) return null;
        return _snd.toJSON();

    }

    public String getDataToSend(final int what, final int waitercode, final String pingstring) {

        SendData _snd = StoreData.getInstance().dataToSend(what, waitercode, pingstring);
        if (_snd == null) return null;
        return _snd.toJSON();

    }

    public String getDataToSend(
            final LocalLog.LogPage logPage,
            final LogItem[] MC,
            int what, int waitercode, String pingstring) {
        SendData _snd = StoreData.getInstance().dataToSend(logPage, MC, what, waitercode, pingstring);
        if (_snd == null) return null;
        return _snd.toJSON();
    }

    // fictive data "{"wc":0,"ip":"","tm":"","wf":0,"prev":0,"dt":[], "av":"" }"
    public String getDefaultPingString(final int waitercode, final String ip, final int wifilevel) {
        // Builds the ping JSON by plain text formatting from the waiter code, the IP, a
        // yyMMddHHmmssSSS timestamp in local time, the Wi-Fi level and the app version, with prev
        // fixed at 0 and dt empty. Example: waiter 7 and level -60 give "wc":7 and "wf":-60.
        String fstString = "";

        Date date = new Date();

        String tm = ThreadSaveSimpleDateFormat.formatDate(date,"yyMMddHHmmssSSS", Locale.getDefault());
        fstString = String.format(Locale.getDefault(), "{\"wc\":%d,\"ip\":\"%s\",\"tm\":\"%s\",\"wf\":%d,\"prev\":0,\"dt\":[], \"av\":\"%s\" }",
                    waitercode,
                    ip,
                    tm,
                    wifilevel,
                    Utilities.getAppVer());

        return fstString;

    }

    /**
     * Latest positive shift number seen by doData; it stays 0 until a reply carrying one has been
     * processed.
     */
    public int getRK7ShiftNumber() {
        return _curShiftNo;
    }

    /**
     * Synchronized, so the threads that recvData starts run one at a time. A non-positive shift
     * number is ignored, and the first positive one becomes the baseline without any action.
     * Example: 0 then 12 sets both fields to 12; a later 13 closes the shift for 13 if a waiter
     * with a positive code is logged in, stamps the shift date and makes 13 the new baseline.
     */
    private synchronized void doData() {

        int curSh = StoreData.getInstance().ShiftNumber;

        if (curSh > 0) {

            if (_prevShiftNo == 0) {
                // program was started first time
                _prevShiftNo = curSh;
                _curShiftNo = _prevShiftNo;
            } else {

                _curShiftNo = curSh;
                // shift number was changed
                if (_curShiftNo != _prevShiftNo) {

                    // do action on shift change
                    if ((PayMobController.getInstance() != null && PayMobController.getInstance().getSettings().use)
                            || (aQsiController.getInstance() != null && aQsiController.getInstance().getSettings().use)
                    || (AppexController.getInstance() != null && AppexController.getInstance().getSettings().use)) {
                        // aqsi, paymob or appex
                        try {
                            // When a payment terminal controller is in use, waits half a second
                            // before closing; apart from this pause the steps match the
                            // simple-mode branch.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (LoginInfo.getInstance().waiter != null && LoginInfo.getInstance().waiter.code > 0) {

                            setClosingCommonShift(true);
                            MainActivity.mainactivity.javaScriptIntarface.callCloseCommonShift(_curShiftNo);
                            setClosingCommonShift(false);

                        }
                        // The date is stamped and the baseline advanced even when no waiter is
                        // logged in, so each shift change triggers at most one close.
                        LoginInfo.getInstance().setShiftShDate(new Date());
                        _prevShiftNo = _curShiftNo;

                    } else {

                        // simple mode
                        // close waiters shift
                        if (LoginInfo.getInstance().waiter != null && LoginInfo.getInstance().waiter.code > 0) {

                            setClosingCommonShift(true);
                            MainActivity.mainactivity.javaScriptIntarface.callCloseCommonShift(_curShiftNo);
                            setClosingCommonShift(false);

                        }

                        LoginInfo.getInstance().setShiftShDate(new Date());
                        _prevShiftNo = _curShiftNo;
                    }
                } else {

                    if ((getClosingCommonShift()
                            && PayMobController.getInstance() != null && PayMobController.getInstance().getSettings().use)
                            || (aQsiController.getInstance() != null && aQsiController.getInstance().getSettings().use)
                    || (AppexController.getInstance() != null && AppexController.getInstance().getSettings().use) ) {
                        // reset close shift flag
                        setClosingCommonShift(false);

                    }

                } // if

            } // if prev

        } // curSh > 0

    }

    class TMSVer {
        int ver0 = 0;
        int ver1 = 0;
        int ver2 = 0;
        int ver3 = 0;
    }

    private TMSVer getTMSVer(final String s) {
        TMSVer itm = new TMSVer();
        String[] verseparted = s.split("\\.");
        for (int q = 0; q < verseparted.length; q++) {
            switch (q) {
                case 0:
                    itm.ver0 = Integer.parseInt(verseparted[q]);
                    break;
                case 1:
                    itm.ver1 = Integer.parseInt(verseparted[q]);
                    break;
                case 2:
                    itm.ver2 = Integer.parseInt(verseparted[q]);
                    break;
                case 3:
                    itm.ver3 = Integer.parseInt(verseparted[q]);
                    break;
                default:
                    break;
            }
        }
        return itm;
    }

    /**
     * The last OS, log-parameter and RK7 address values written to DevState, so that recvData
     * writes each one only when it changes.
     */
    private String _os = "";
    private String _logparams = "";
    private String _rk7ip = "";

    /**
     * Ignores any data that RecvData.fromJSON returns null for. Otherwise RK7Connected is taken
     * from the reply, and only a reply whose Error block carries what 10 updates DevState with the
     * server version and time and, where present and non-empty, the RK7 details.
     */
    public void recvData(String data) {

        RecvData rd = RecvData.fromJSON(data);

        if (rd != null) {

            _TMSConnected = true;
            _RK7Connected = rd.RK7Connected;

            if (rd.Response != null
                    && rd.Response.Error != null
            && rd.Response.Error.what == 10) {

                // save tms version
                DevState.setParam(DevState.enParamType.TMSVER, rd.Response.Error.tmsver);
                // save current tms time
                DevState.setParam(DevState.enParamType.TMSTIME, rd.Response.Error.time);
                // save current rk7 version, time if it has
                if (rd.Response.Data != null) {
                    if (rd.Response.Data.rk7ver != null && rd.Response.Data.rk7ver.length() > 0) {
                        DevState.setParam(DevState.enParamType.RK7VER, rd.Response.Data.rk7ver);
                    }
                    if (rd.Response.Data.rk7time != null && rd.Response.Data.rk7time.length() > 0) {
                        DevState.setParam(DevState.enParamType.RK7TIME, rd.Response.Data.rk7time);
                    }

                    if (rd.Response.Data.os != null && rd.Response.Data.os.length() > 0 && !rd.Response.Data.os.equals(_os) ) {
                        _os = rd.Response.Data.os;
                        DevState.setParam(DevState.enParamType.OSINFO, rd.Response.Data.os);
                    }

                    if (rd.Response.Data.logparams != null && rd.Response.Data.logparams.length() > 0 && !rd.Response.Data.logparams.equals(_logparams) ) {
                        _logparams = rd.Response.Data.logparams;
                        DevState.setParam(DevState.enParamType.LOGPARAMS, rd.Response.Data.logparams);
                    }

                    if (rd.Response.Data.rk7ip != null && rd.Response.Data.rk7ip.length() > 0 && !rd.Response.Data.rk7ip.equals(_rk7ip) ) {
                        _rk7ip = rd.Response.Data.rk7ip;
                        DevState.setParam(DevState.enParamType.RK7IP, rd.Response.Data.rk7ip);
                    }

                }

                setTMSVersion(rd.Response.Error.tmsver);
            }

            // StoreData receives every parsed reply, whatever its what code.
            StoreData.getInstance().setRecvSend(rd);

            // Each reply starts a new thread for the shift check, so recvData returns without
            // waiting for a possible shift close or for the 500 ms pause in doData.
            Thread t1 = new Thread(
                    () -> {
                        doData();
                    }
            );
            t1.start();

        }

    }


    /**
     * Keeps the server version the restaurant server reports, from the second stream or the
     * pinger; null falls back to the minimum version.
     */
    public void setTMSVersion(final String tmsver) {
        if (tmsver != null) {
            // compare tms versions
            TMSVer itm = getTMSVer(tmsver);
            // Only a version whose first part is above 0 is accepted; any other leaves the stored
            // version as it is.
            if (itm != null && itm.ver0 > 0) {
                long _crVerLong = itm.ver0 * -1 + itm.ver1 * 16777215 + itm.ver2 * 65535 + itm.ver3;
                // Both static fields change only when the computed number differs, so repeated
                // replies with the same version write nothing.
                if (getTMSVer() != _crVerLong) {
                    setTMSVer(_crVerLong);
                    setTMSVerName(tmsver);
                }
            }
        } else {
            long _cur_ver = DataController.getTMSMinVer();
            if (getTMSVer() != _cur_ver) {
                setTMSVer(_cur_ver);
                setTMSVerName(DataController.getTMSMinVerName());
            }
        }
    }

    /**
     * The minimum version number and its dotted name, which setTMSVersion stores when it is given
     * null.
     */
    public static long getTMSMinVer() {
        return _minver;
    }

    public static String getTMSMinVerName() {
        return _minvername;
    }


}
