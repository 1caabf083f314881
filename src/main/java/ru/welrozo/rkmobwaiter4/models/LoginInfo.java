/*
 * Keeps the parsed login response as one process-wide instance: hall plans, permissions, terminal
 * settings, waiter and session data, and the current shift. getFromJSON parses a JSON string with
 * Gson, fills in a few derived values, and swaps the new object in only if nothing failed. The
 * shift itself is private and is read or changed only through accessors that take the same lock as
 * the swap. Every nested class mirrors a part of the JSON, so field names must match the JSON keys
 * exactly.
 */
package ru.welrozo.rkmobwaiter4.models;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginInfo implements Serializable {
    public HallPlan[] hallplans = null;
    public Settings settings = null;
    public CanDo cando = null;
    /**
     * Private, yet Gson still fills it from JSON because it sets fields by reflection.
     */
    private Shift shift = null;
    public Params params = null;
    public String mode = "";
    public Waiter waiter = null;
    public String sessionGUID = "";
    public String devID = "";
    public String message = "";

    /**
     * _lock guards the instance swap in getInstance, setInstance and getFromJSON, and also every
     * shift accessor. A shift read therefore never overlaps a swap.
     */
    private static volatile LoginInfo _instance;
    private static final Object _lock = new Object();

    /**
     * The first call, if getFromJSON has not run yet, creates an empty instance with default
     * values. A later getFromJSON or setInstance replaces the object, so a caller that kept the
     * old reference keeps reading old data.
     */
    public static LoginInfo getInstance() {
        synchronized (_lock) {
            if (_instance == null) {
                _instance = new LoginInfo();
            }
            return _instance;
        }
    }

    /**
     * Accepts null; the next getInstance then creates a fresh empty instance.
     */
    public static void setInstance(LoginInfo src)
    {
        synchronized (_lock) {
            _instance = src;
        }
    }

    private LoginInfo() {}

    // shift props flow to Shift class
    public String getShiftDate() {
        synchronized (_lock) {
            if (shift != null)
                return shift.date;
            else
                return "";
        }
    }

    public String getShiftTime() {
        synchronized (_lock) {
            if (shift != null)
                return shift.time;
            else
                return "";
        }
    }

    public int getShiftNo() {
        synchronized (_lock) {
            if (shift != null)
                return shift.no;
            else
                return 0;
        }
    }

    public int getShiftLen() {
        synchronized (_lock) {
            if (shift != null)
                return shift.len;
            else
                return 0;
        }
    }

    public boolean getShiftOpened() {
        synchronized (_lock) {
            if (shift != null)
                return shift.opened;
            else
                return false;
        }
    }

    public Date getShiftShDate() {
        synchronized (_lock) {
            if (shift != null)
                return shift.shdate;
            else
                return null;
        }
    }

    /**
     * Ignored when no shift is loaded, so no shift object is ever created here.
     */
    public void setShiftShDate(Date shdate) {
        synchronized (_lock) {
            if (shift != null) {
                shift.shdate = shdate;
            }
        }
    }

    /**
     * Returns true only when the JSON parsed and every later step succeeded. Any exception leaves
     * the previous instance in place and returns false. This includes null or empty input, which
     * makes Gson return null and the settings access throw, as well as a date that does not parse.
     */
    public static boolean getFromJSON(String sJSON)
    {
        boolean res = false;
        synchronized (_lock) {
            try {
                LoginInfo item = (new Gson()).fromJson(sJSON, LoginInfo.class);
                // Puts in a LOG with every flag true when the parsed settings carry none, so
                // callers can read settings.LOG without a null check.
                if (item.settings!= null && item.settings.LOG == null) {
                    item.settings.LOG = new LOG();
                }
                // set shift date
                if (item.shift!= null && item.shift.date!=null && item.shift.time!=null) {
                    // Pattern letters accept unpadded numbers but need both a date part and a time
                    // part. A string holding only a date throws ParseException and the whole load
                    // fails.
                    SimpleDateFormat sdf = new SimpleDateFormat("y-M-d H:m:s");
                    // Parsing date first also validates it, even when an open shift then
                    // overwrites shdate from time.
                    item.shift.shdate = sdf.parse(item.shift.date);
                    // An open shift takes shdate from its time string. A closed one takes the
                    // current moment and is marked opened, so after a load with both strings
                    // present, getShiftOpened is always true.
                    if (item.shift.opened) {
                        item.shift.shdate = sdf.parse(item.shift.time);
                    } else {
                        item.shift.shdate = new Date();
                        item.shift.opened = true;
                    }
                }
                // Only a non-null result replaces the instance and reports success.
                if (item != null){
                    _instance = item;
                    res = true;
                }
            } catch (Exception ex)
            {
            }
        }
        return res;
    }

    /**
     * Non-static inner classes like this one are filled by Gson. Building one by hand needs an
     * enclosing LoginInfo.
     */
    public class Params implements Serializable
    {
        public int    maxdishcount;
        public  int    ordertypeisobligatory;
        public int    usegueststype; 
        public int brigadecommonreceipts;
        public int showdeleteddishes;
  
     }


    /**
     * date, time, no, len and opened come from JSON, while shdate is derived in getFromJSON or set
     * through setShiftShDate.
     */
    public class Shift implements Serializable
    {
        public int   no;
        public int   len;
        public String date;
        public String time;
        public boolean opened;
        public Date shdate;
    }


    public class Waiter implements Serializable
    {
        public long id;
        public String name;
        public int   code; 
     }

    /**
     * One int per permission, matched to JSON keys by exact field name, so renaming a field, even
     * to correct its spelling, stops it from loading.
     */
    public class CanDo implements Serializable
    {
        public  int Zrepprintafterfail;
        public  int editorderproperties;
        public  int openclosedseat;
        public  int cashreports;
        public  int closecommonshift;
        public  int cancelregistration;
        public  int cancelallregistrations;
        public  int printprecheck;
        public  int printprecheckbyseats;
        public  int closecashershift;
        public  int seltregister;
        public  int registerpersonel;
        public  int line;
        public  int delreadydishes;
        public  int refusereason;
        public  int shiftclosewithopenedorders;
        public  int setmainorderwaiter;
        public  int registerpersonelregregime;
        public  int unregisterpersonelregregime;
        public  int payoff;
        public  int undobill;
        public  int decordersum;
        public  int enterinsystem;
        public  int editotherrecords;
        public  int tobeorderwaiter;
        public  int voidorderwithoutmoneypay;
        public  int closeorderwithsaving;
        public  int closeorderwitouthsaving;
        public  int adddishestootherorders;
        public  int extratables;
        public  int closevisit;
        public  int createvisit;
        public  int changeordertype;
        public  int createandeditorder;
        public  int openorder;
        public  int closeseat;
        public  int splitbyseats;
        public  int addseat;
        public  int calculatecheck;
        public  int calculatecheckbyseats ;
        public  int changeordercategory;
        public  int changecource;
        public  int splitprintedbypackeges;
        public  int splitprinteddishesbyorders;    
        public  int splitdishesbycources;
        public  int editguestmarks;
        public  int enteropenprice;
        public  int firstregafterreload;    
        public  int enterseatnumber;
        public  int splitbypackeges;
        public  int splitbyorders;
        public  int changerefusereason;
        public  int editvisitcomment;
        public  int registerothers;
        public  int calculatevisit;
     }


    public class Table implements Serializable
    {
        public long id;
        public String name;
        public int code;
        public int imgindex;
        public int left;
        public int top;
        public int visible;
    }


    /**
     * tables comes from JSON as is and may be null when the plan has none.
     */
    public class HallPlan implements Serializable
    {
        public long id;
        public String name;
        public Table[] tables;
    }

    public class ORDERTYPETITLE implements Serializable
    {
        public long id;
        public String ttl;
        public boolean rcpt;
    }

    /**
     * The initializer values hold for objects made through the constructor; JSON values overwrite
     * them when present.
     */
    public class MOBCASSA implements Serializable
    {
        public ORDERTYPETITLE[] OrderTypeTitles;
        public int PayQueueSize = 0;
        public int CheckSecBeforeShiftEnd = 180;
    }

    public class PAYMOB implements Serializable
    {
        public  boolean Use;
        public  int     TaxScheme;
        
        public  boolean UseCard;
        public  boolean UseCash;
        public  boolean UseCashReturn;
        public  boolean UseCloseCommonShift;
        public  boolean UseRK7CashPay;
        
        public  String bankLogin;
        public  String bankPassword;
        public  int BankType;

        public  String PreCheckHeader;
        public  String PreCheckFooter;
        public  String RK7CashHeader;
        public  String RK7CashFooter;
        
        public  int StrBeforeSlip = 1;
        public  int StrAfterSlip = 1;
        public  int StrBeforeSeqNum = 1;
        public  int StrAfterSeqNum = 1;

//        дополнительные настройки
        public boolean ShowToasts;
        public boolean ShowDebugToasts;
        public  boolean ETDFiscPrint;
        public  boolean ETDFFPayOff;

        public boolean PreCheckBySeats;

    }


    public class AQSI implements Serializable
    {
        public  boolean Use;
        public  int     TaxScheme;
        
        public  boolean UseSber; // У Appex нет
        public  boolean UseCard;
        public  boolean UseCash;
        public  boolean UseCashReturn;
        public  boolean UseCloseCommonShift;
        public  boolean UseRK7CashPay;
    
        public  int StrBeforeSeqNum = 2;
        public  int StrAfterSeqNum = 4;

        public  String RK7CashHeader;
        public  String RK7CashFooter;

//        дополнительные настройки
        public  boolean ShowToasts;
        public  boolean ShowDebugToasts;
        public boolean PreCheckBySeats;
    }

    public class APPEX implements Serializable
    {
        public  boolean Use;
        public  boolean UseCard;
        public  boolean UseCash;
        public  boolean UseCashReturn;
        public  boolean UseCloseCommonShift;
        public  boolean UseRK7CashPay;

        public  String CashierCode;
        public  String CashierPassword;
        public  int     TaxScheme;

        public  String RK7CashHeader;
        public  String RK7CashFooter;

//        дополнительные настройки
        public  boolean ShowToasts;
        public  boolean ShowDebugToasts;

        public boolean PreCheckBySeats;
    }

    /**
     * One section per payment terminal type plus language and logging. Sections absent from the
     * JSON stay null, apart from LOG, which getFromJSON always fills in.
     */
    public class Settings implements Serializable
    {
        public MOBCASSA MOBCASSA = null;
        public PAYMOB PAYMOB = null;
        public AQSI   AQSI = null;
        public APPEX   APPEX = null;
        public LANG LANG = null;
        public LOG LOG = new LOG();
    }

    /**
     * words is a raw LinkedTreeMap, Gson's own map type for JSON objects, so its values come back
     * as Object and need a cast.
     */
    public class LANG
    {
        public String name;
        public String country;
        public LinkedTreeMap words;
    }

    /**
     * Static, unlike its siblings, so getFromJSON can create one without an enclosing LoginInfo.
     * Every flag defaults to true.
     */
    public static class LOG
    {
        public boolean navigation = true;
        public boolean sberconnection = true;
        public boolean sbertransactions = true;
        public boolean rk7termshift = true;
        public boolean termshift = true;
        public boolean termstate = true;
    }
}
