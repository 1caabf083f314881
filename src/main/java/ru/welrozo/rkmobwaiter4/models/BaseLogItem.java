/*
 * A serializable base log record that holds a timestamp string, a message and an event type.
 * init() fills the timestamp from the current clock, and subclasses have to call it because
 * nothing in this class does. The nested enum gives each event kind a fixed integer code. Names
 * that share a prefix (fiscal print, bank service, TMS, battery and so on) mostly sit together in
 * one numeric block, and the blocks leave gaps between them.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.Serializable;
import java.util.Calendar;

import ru.welrozo.rkmobwaiter4.utilities.ThreadSaveSimpleDateFormat;

public class BaseLogItem implements Serializable {

    /**
     * Stamps the record with the current local time as two-digit year, month, day, hour, minute
     * and second. Until this runs, time stays the empty string it was initialised with.
     */
    protected void init() {
        try {
            // The pattern always gives a fixed-width 17-character string, so records stamped this
            // way line up and sort as text in time order within a century.
            time = ThreadSaveSimpleDateFormat.formatDate(Calendar.getInstance().getTime(),  "yy-MM-dd HH:mm:ss");
        } catch (Exception ee) {
            ee.printStackTrace();
            // The fallback keeps the same "yy-MM-dd HH:mm:ss" shape, so anything reading time
            // still gets a well-formed value after a formatting failure.
            time = "01-01-01 00:00:01";
        }
    }

    /**
     * Empty until init() is called.
     */
    public String time = "";

    public String msg = "";
    /**
     * Defaults to UNDEF, whose code is 0, when nothing sets an event type.
     */
    public enEventType EventType = enEventType.UNDEF;

    public enum enEventType {
        UNDEF(0),
        TEST_TEST(10),
        FISCPRINT_OK(100),
        FISCPRINT_OUTOFPAPER(101),
        FISCPRINT_MECKERR(102),
        FISCPRINT_ERROR(103),
        FISCPRINT_REFUND_OK(104),
        SBERSERVICES_OK(200),
        SBERSERVICES_UNAVAILABEL(201),
        SBERSERVICES_CONNECTIONLOST(202),
        SBERSERVICES_TRANSACTIONERROR(203),
        SBERSERVICES_PAYMENTCANCEL(204),
        SBERSERVICES_REFUNDCANCEL(205),
        SBERSERVICES_CALL(210),
        SBERSERVICES_CALLREFUND(211),
        SBERSERVICES_REFUND_OK(212),
        PM_HTTP_OK(300),
        PM_HTTP_NOTSEND(301),
        PM_HTTP_CALL(310),
        FISCREPRINT_OK(400),
        FISCREPRINT_OUTOFPAPER(401),
        FISCREPRINT_MECKERR(402),
        FISCREPRINT_ERROR(403),
        FISCREPRINT_CALL(410),
        FISCREPRINT_DISHRECEIPTS(411),
        FISCREPRINT_TYPEHEADER(412),
        FISCREPRINT_TEXT(413),
        FISCREPRINT_REFUND_CALL(414),
        FISCREPRINTCOPY_ERROR(415),
        TMS_OK(500),
        TMS_NOCONNECTION(501),
        TMS_QUERYERROR(502) ,
        TMS_WRONGJSON(503),
        TMS_ORDERWASNOTFOUND(504),
        TMS_NORK7CONNECTION(505),
        TMS_UNEXPCONNECTIONERROR(506),
        TMS_WRONCMDENCRYPTION(507),
        TMS_SHIFTISABOUTTOBECLOSED(508),
        REPEAT_FISCREPRINT_OK(600),
        REPEAT_FISCREPRINT_OUTOFPAPER(601),
        REPEAT_FISCREPRINT_MECKERR(602),
        REPEAT_FISCREPRINT_ERROR(603),
        REPEAT_FISCREPRINT_CALL(610),
        SLIP_OK(700),
        SLIP_OUTOFPAPER(701),
        SLIP_MECKERR(702),
        SLIP_ERROR(703),
        SLIP_CALL(710),
        REFUND_CALLDELETERECEIPTE(750),
        REFUND_DELETERECEIPTEERROR(751),
        REFUND_RECEIPTEDELETED(752),

        QUERYNUMBER_OK(800),
        QUERYNUMBER_OUTOFPAPER(801),
        QUERYNUMBER_MECKERR(802),
        QUERYNUMBER_ERROR(803),
        QUERYNUMBER_CALL(810),

        LLOG_START_APP(1000),
        LLOG_CLOSE_APP(1002),
        LLOG_START_MAINACTIVITY(1003),
        LLOG_CLOSE_MAINACTIVITY(1004),
        LLOG_START_SESSION(1010),
        LLOG_CLOSE_SESSION(1011),
        LLOG_NAV_OPENPAYFORM(1100),
        LLOG_NAV_BACKTOORDER(1101),
        LLOG_NAV_BACKTONEWORDER(1102),
        LLOG_NAV_PAYWITHCARD(1103),
        LLOG_NAV_PAYWITHCASH(1104),
        LLOG_NAV_CLOSETERMSHIFTREQUEST(1105),
        LLOG_NAV_CALLCLOSETERMSHIFT(1106),
        LLOG_NAV_TERMSHIFTCLOSED(1107),
        LLOG_NAV_CLOSECOMMONSHIFTREQUEST(1108),
        LLOG_NAV_CLOSEPAYFORMNONFORMCALL(1109),
        LLOG_NAV_REFUND(1110),

        LLOG_SBER_CONNECTIONCLOSED(1150),
        LLOG_SBER_CONNECTIONSET(1151),
        LLOG_SBER_TRANSACTIONERROR(1152),
        LLOG_SBER_NONFARMCALL(1153),

        LLOG_TERM_SHIFTISABOUTTOBECLOSED(1200),
        LLOG_TERM_OFDLASTSEND(1201),
        LLOG_TERM_OFDUNSENTDOCNUMBER(1203),
        LLOG_TERM_DISPLAYON(1204),
        LLOG_TERM_DISPLAYOFF(1205),

        LLOG_MSG_NORIGHTTOBEORDERWAITER(1300),

        LLOG_ERR_DEVSTATE(1500),
        LLOG_ERR_NOFACTIRYNUMBERINRESPONCE(1501),
        LLOG_ERR_NOSERINALNUMBERINRESPONCE(1502),
        LLOG_ERR_VISITWASCLOSED(1503),
        LLOG_ERR_CLOSETERMSHIFT(1504),
        LLOG_ERR_TERMCOMMAND(1505),
        LLOG_ERR_READTERMSTATE(1506),

        TCP_ERR_CONNECTION(1600),
        TCP_ERR_DISCONNECTION(1601),
        TCP_ERR_SEND(1602),
        TCP_ERR_RECV(1603),

        HTTP_ERR_CONNECTION(1610),
        HTTP_ERR_DISCONNECTION(1611),
        HTTP_ERR_SEND(1612),
        HTTP_ERR_RECV(1613),

        BATTERY_STATE_PLUGGED(1700),
        BATTERY_STATE_UNPLUGGED(1701),

        BATTERY_HEALTH_COLD(1702),
        BATTERY_HEALTH_DEAD(1703),
        BATTERY_HEALTH_GOOD(1704),
        BATTERY_HEALTH_OVER_VOLTAGE(1705),
        BATTERY_HEALTH_OVERHEAT(1706),
        BATTERY_HEALTH_UNSPECIFIED_FAILURE(1707),
        BATTERY_HEALTH_UNKNOWN(1708),

        BATTERY_PLUGGED_WIRELESS(1709),
        BATTERY_PLUGGED_USB(1710),
        BATTERY_PLUGGED_AC(1711),

        BATTERY_STATUS_CHARGING(1712),
        BATTERY_STATUS_DISCHARGING(1713),
        BATTERY_STATUS_FULL(1714),
        BATTERY_STATUS_UNKNOWN(1715),
        BATTERY_STATUS_NOT_CHARGING(1716),

        BATTERY_POURCENTAGE( 1717),
        BATTERY_VOLTAGE(1718),
        BATTERY_CAPACITY(1719);

        /**
         * Each constant's code is set in its declaration above. The codes are not contiguous: for
         * example, 1001 and 1202 are skipped.
         */
        private final int _eventCode;
        enEventType(int eventCode){
            _eventCode = eventCode;
        }

        /**
         * Returns the declared numeric code. Because of the gaps, it cannot be derived from
         * ordinal(). For example, FISCPRINT_OK has ordinal 2 but code 100.
         */
        public int getActionTypeCode(){
            return this._eventCode;
        }
    }
}
