/*
 * Wraps one status payload as raw text plus fields parsed from its JSON (timestamp, version, shift
 * state and number). The last non-empty TMS version is kept in a static that all instances share,
 * and is pushed to DataController. Each instance also tracks when it was last sent, so callers can
 * tell whether a minute has passed. It builds the outgoing ping JSON too, attaching one pending
 * RemoteLog event when the TMS is connected.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.seconddatastream.controllers.DataController;
import ru.welrozo.rkmobwaiter4.utilities.ThreadSaveSimpleDateFormat;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

public class PingerData
{
    /**
     * Compared against a difference of Date.getTime values, so it is in milliseconds: 60 seconds.
     */
    private final static int EXPIRED_TIMEOUT = 60000;
    public Date sendTime = null;

    static String _TMSVer = "";

    public String Data;
    public String TimeStamp;
    public int Version ;
    public boolean shiftOpened;
    public int ShiftNumber;

    public PingerData(String data)
    {
        TimeStamp = "";
        Version = 0;
        shiftOpened = false;
        ShiftNumber = 0;
        Data = data;
        try
        {
            VisivilityData jdata = VisivilityData.fromJSON(data);
            if (jdata != null)
            {
                TimeStamp = jdata.tm;
                Version = jdata.ver;
                // Opened values of 1 and above count as an open shift.
                shiftOpened = jdata.opened > 0;
                ShiftNumber = jdata.csno;
            }
            // When parsing returned null this dereference throws, and the empty catch leaves the
            // defaults set above; only a non-empty tmsver replaces the shared value.
            if (jdata.tmsver != null && jdata.tmsver.length() > 0) {
                _TMSVer = jdata.tmsver;
                DataController.getInstance().setTMSVersion(_TMSVer);
            }
        }
        catch ( Exception ignored)
        {
        }
        sendTime = null;
    }

    public PingerData clone()
    {
        // Rebuilding from Data reruns the parsing and the TMS version update; sendTime is copied
        // afterwards because the constructor resets it to null.
        PingerData pd = new PingerData(this.Data);
        pd.sendTime = this.sendTime;
        return pd;
    }

    public boolean isExpired()
    {
        if (sendTime == null)
            return true;

        Date now = Calendar.getInstance().getTime();

        // Example: sent at 10000 ms and checked at 69999 gives 59999, not expired; checked at
        // 70000 it is expired.
        return (now.getTime() - sendTime.getTime()) >= EXPIRED_TIMEOUT;
    }

    public void update()
    {
        sendTime = Calendar.getInstance().getTime();
    }

    public String getDefaultPingString(int waiterCode, String ipCamera, int signalValue, boolean isTMSConnected)
    {
        String ping_with_logs = "{\"wc\":%d,\"ip\":\"%s\",\"tm\":\"%s\",\"wf\":%d,\"prev\":0,\"dt\":[], \"e\":%s, \"av\":\"%s\" }";
        String ping_without_logs = "{\"wc\":%d,\"ip\":\"%s\",\"tm\":\"%s\",\"wf\":%d,\"prev\":0,\"dt\":[], \"av\":\"%s\"}";
        Date now = new Date();
        String tm = ThreadSaveSimpleDateFormat.formatDate(now, "yyMMddHHmmssSSS", Locale.getDefault());
        LogItem li = RemoteLog.getEventToSend();
        // The event is taken off the RemoteLog queue only when it is sent; without a TMS
        // connection it stays for a later ping. Its toString text goes in unquoted as the value of
        // the e field.
        if (li != null && isTMSConnected) {
            RemoteLog.removeSentEvent();
            return String.format(Locale.getDefault(), ping_with_logs, waiterCode, ipCamera, tm, signalValue, li.toString(), Utilities.getAppVer());
        }
        return String.format(Locale.getDefault(), ping_without_logs, waiterCode, ipCamera, tm, signalValue, Utilities.getAppVer());
    }
}
