/*
 * Reads the cash box status by GET during construction and maps the JSON into the nested Res
 * classes with Gson. The registration number and serial are copied into static fields, so the
 * static getters keep returning them after the object is gone, and each later status read that
 * supplies them overwrites them. The constructor also derives timeShiftRemained from the cycle
 * open, close and status times. The instance getters answer null, -1, 0 or false whenever the
 * parsed tree lacks the part they need.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import android.util.Log;

import com.google.gson.Gson;

import java.util.Date;
import java.util.Locale;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.utilities.ThreadSaveSimpleDateFormat;

public class CashBoxStatusPMCmd extends BasePMCommand {

    /**
     * Holds the last non-null value seen by any instance; empty until one is received.
     */
    private static String _regNumber = "";
    private static String _serial = "";

    public class transport
    {
        public int firstDocNumber;
        public String firstDocDt;
        public boolean docIsReading=false;
        public int offlineDocsCount;
        public int state;
    }

    class Res
    {
        int protocol;
        String version;
        cashboxStatus cashboxStatus;
    }

    class lifeTime
    {
        int availableRegistrations;
        int completedRegistrations;
        String expirationDt;
    }

    class fsStatus
    {
        int phase;
        String fsNumber;
        String fsVersion;
        boolean debugMode;
        int cycleIsOpen = 0;
        String lastDocDt;
        int lastDocNumber;
        ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CashBoxStatusPMCmd.lifeTime lifeTime;
        transport transport;
    }

    class cashboxStatus
    {
        String serial;
        String cycleOpened;
        String cycleClosed;
        int lastCheckNumber;
        String dt;
        String ipAddresses;
        int model;
        String modelstr;
        int mode;
        int subMode;
        int flags;
        int shortFlags;
        int cashBoxNumber;
        int regDocNumber;
        String regDate;
        int cycleNumber;
        String regNumber;
        boolean hasNotPrintedCheck = false;
        int cash;
        String regCashierName;
        String fnsSite;
        int fSfDfVersion;
        int introductionsSum;
        int payoutsSum;
        int taxes;
        String ofdName;
        String ofdInn;
        String userName;
        String userInn;
        String fsNumber;
        int ver;
        int subver;
        int fdfVersion;
        String paymentAddress;
        String paymentPlace;
        String email;
        boolean internetOnly;
        boolean automatMode;
        boolean offlineMode;
        boolean allowServices;
        boolean allowGames;
        boolean allowLotteries;
        boolean externPrinter;
        boolean useEncryption;
        boolean makeBso;
        boolean excisableGoods;
        int cashier;
        int introductions;
        int payouts;
        int agentFlags;
        fsStatus fsStatus;
    }

    /**
     * Hides the inherited _res, so getDocument() returns the base field, which this class leaves
     * null.
     */
    private Res _res;
    /**
     * Text of the last date parsing exception; empty when parsing succeeded or was not tried.
     */
    private String timeShiftParseError="";
    /**
     * Seconds left of the 24-hour window since the shift opened; a closed or never-opened shift
     * gets the full 86400, and it stays 0 if dt is missing or the open or status time cannot be
     * parsed.
     */
    public long timeShiftRemained = 0;

    public CashBoxStatusPMCmd() {
        super("cashboxstatus.json");

        String sres = callGET();

        if (OK())
        {
            Log.i("UCS", sres);
            _res = new Gson().fromJson(sres, Res.class);
            if (_res!=null && _res.cashboxStatus!=null && _res.cashboxStatus.regNumber!=null)
                _regNumber = _res.cashboxStatus.regNumber;
            if (_res!=null && _res.cashboxStatus!=null && _res.cashboxStatus.serial!=null)
                _serial = _res.cashboxStatus.serial;
            if (_res!=null && _res.cashboxStatus!=null && _res.cashboxStatus.dt!=null) {
                // The pattern uses English month abbreviations, hence Locale.ENGLISH.
                String timerFmt = "d MMM yyyy HH:mm:ss";
                if (_res.cashboxStatus.cycleOpened!=null&&_res.cashboxStatus.cycleClosed!=null) {
                    try {
                        Date opend = ThreadSaveSimpleDateFormat.parseDate(_res.cashboxStatus.cycleOpened, timerFmt, Locale.ENGLISH);
                        Date closed = ThreadSaveSimpleDateFormat.parseDate(_res.cashboxStatus.cycleClosed, timerFmt, Locale.ENGLISH);
                        // An open time before the close time means the last shift was closed, so a
                        // full window is reported.
                        if (opend != null && closed != null && opend.getTime() < closed.getTime()) {
                            timeShiftRemained = 24 * 3600;
                            return;
                        }
                    } catch (Exception e) {
                        timeShiftParseError = e.toString();
                    }
                }
                // Reached when either time is missing, cannot be parsed, or the close is not after
                // the open; a missing open time means a full window.
                if (_res.cashboxStatus.cycleOpened==null) {
                    timeShiftRemained = 24 * 3600;
                    return;
                }
                try {
                    Date opend = ThreadSaveSimpleDateFormat.parseDate(_res.cashboxStatus.cycleOpened, timerFmt, Locale.ENGLISH);
                    Date checkTime = ThreadSaveSimpleDateFormat.parseDate(_res.cashboxStatus.dt, timerFmt, Locale.ENGLISH);
                    // Example: opened at 10:00:00 and dt the next day at 08:00:00 give elapsed
                    // 79200 seconds and 7200 remaining.
                    long elapsed = (long)((checkTime.getTime() - opend.getTime()) / 1000.0);
                    if (elapsed <= 24 * 3600) {
                        timeShiftRemained = 24 * 3600 - elapsed;
                    } else {
                        // Past 24 hours this reports 0 instead of a negative value.
                        timeShiftRemained = 0;
                    }
                } catch (Exception e) {
                    timeShiftParseError = e.toString();
                }
            }
        }
        else
        {
            // A failed request is logged locally; errMessage is not set here.
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, "CashBoxStatusPMCmd");
        }
    }

    /**
     * Static value from the newest status read that carried a registration number.
     */
    public static String getRegNumber() {
        return _regNumber;
    }

    public static String getSerial() {
        return _serial;
    }

    public transport getTransport()
    {
        if (_res==null||_res.cashboxStatus==null
                ||_res.cashboxStatus.fsStatus==null||_res.cashboxStatus.fsStatus.transport==null) return null;
        return _res.cashboxStatus.fsStatus.transport;
    }
    /**
     * Returns -1 when the status has no fsStatus; 0 may also mean the key was absent from the
     * JSON.
     */
    public int getLastDocNumbrer()
    {
        if (_res==null||_res.cashboxStatus==null
                ||_res.cashboxStatus.fsStatus==null) return -1;
        return _res.cashboxStatus.fsStatus.lastDocNumber;
    }
    /**
     * Returns 0 when the number is unknown. cycleNumber is returned as is while the shift is open.
     * Otherwise the next number, cycleNumber + 1, is returned.
     */
    public int getShiftNumbrer()
    {
        if (_res==null||_res.cashboxStatus==null
            ||_res.cashboxStatus.cycleNumber<=0) return 0;
        if (getShiftOpened()) {
            return _res.cashboxStatus.cycleNumber;
        }
        return _res.cashboxStatus.cycleNumber+1;
    }
    /**
     * Gson leaves a missing cycleIsOpen at 0, which counts as closed.
     */
    public boolean getShiftOpened()
    {
        if (_res==null||_res.cashboxStatus==null
                ||_res.cashboxStatus.fsStatus==null
                ||_res.cashboxStatus.fsStatus.cycleIsOpen<=0) return false;
        return true;
    }
}
