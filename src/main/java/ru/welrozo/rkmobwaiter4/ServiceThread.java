/*
 * Background loop that exchanges UDP ping strings with one host:port about every half second,
 * tracking two liveness flags: RK, set by packets of version 7, and TMS, set by packets with a
 * non-empty TimeStamp. Each received packet can also trigger closing of the common shift when its
 * shift number changes, and one pending PingerData payload at a time is resent until the peer
 * echoes its TimeStamp. Callers drive it with start, doPause/doResume and stopWork; the flags are
 * volatile so other threads can read them through the package getters.
 */
package ru.welrozo.rkmobwaiter4;

import android.util.Log;

import java.io.IOException;
import java.util.Date;

import ru.welrozo.rkmobwaiter4.models.PingerData;
import ru.welrozo.rkmobwaiter4.net.UDPClient;
import ru.welrozo.rkmobwaiter4.net.WifiStateChangedReceiver;
import ru.welrozo.rkmobwaiter4.terminals.appex.controllers.AppexController;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers.aQsiController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;

public class ServiceThread extends Thread {

    private static final String TAG = ServiceThread.class.getSimpleName();

    private String host;
    private int port;
    private int pingNumber;
    private WifiStateChangedReceiver wifiStateChangedReceiver;
    private JavaScriptInterface javaScriptInterface;
    private final Object mPauseLock = new Object();
    private boolean mPaused = false;
    private boolean mFinished = false;

    private volatile boolean isRkConnected = false;
    private volatile boolean isTmsConnected = false;
    private int rkPingCounter = 0;
    private int tmsPingCounter = 0;
    /**
     * Guards pingerData, which setPingerData writes from other threads while ping() reads and
     * updates it on this one.
     */
    private final Object pingerDataLock = new Object();
    private PingerData pingerData = null;

    private UDPClient udpClient;
    private int waiterCode = 0;
    /**
     * Static, so it is shared by every instance; ping() resets it to false right after requesting
     * the shift close.
     */
    private static volatile boolean _csIntProcess = false;
    public static void setClosingCommonShift(boolean val) { _csIntProcess = val; }
    public static boolean getClosingCommonShift() { return _csIntProcess; }
    private int prevShiftNo = 0;
    private int curShiftNo = 0;
    private Date _start = null;

    public ServiceThread(String host, int port, int pingNumber, WifiStateChangedReceiver wifiStateChangedReceiver, JavaScriptInterface javaScriptInterface) {

        super();

        this.host = host;
        this.port = port;
        this.pingNumber = pingNumber;
        this.wifiStateChangedReceiver = wifiStateChangedReceiver;
        this.javaScriptInterface = javaScriptInterface;

        try {
            udpClient = new UDPClient(this.host, this.port);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        super.run();

        try {
            // An interrupt only cuts the current sleep or wait short and is logged; the loop ends
            // solely when mFinished is set, and the finally block closes the socket on that exit
            // or when ping() rethrows an Error.
            while (!mFinished) {
                try {
                    ping();

                    Thread.sleep(500);

                    synchronized (mPauseLock) {
                        // The timed wait re-checks mPaused every 500 ms even if no notify arrives.
                        while (mPaused) {
                            mPauseLock.wait(500);
                        }
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException: " + e.toString());
                }
            }
        } finally {
            if (udpClient != null) {
                udpClient.close();
            }
        }
    }

    /**
     * Resumes first so a paused loop leaves its wait, then sets mFinished and interrupts to end
     * the current sleep early.
     */
    void stopWork() {
        if (mPaused) doResume();
        mFinished = true;
        interrupt();
    }

    void doPause() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    void doResume() {
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }

    boolean isRkConnected() {
        return isRkConnected;
    }

    boolean isTmsConnected() {
        return isTmsConnected;
    }

    public void setInfo(int waiterCode){
        this.waiterCode = waiterCode;
    }

    /**
     * null clears the pending payload; a non-null value is stored only when none is pending, so
     * later calls are ignored until the current one is confirmed and cleared.
     */
    void setPingerData(String _pingerData) {
        synchronized (pingerDataLock) {
            if (_pingerData == null) {
                pingerData = null;
                return;
            }
            if (pingerData != null) {
                return;
            }
            pingerData = new PingerData(_pingerData);
        }
    }

    /**
     * Returns a clone so ping() can read the fields after the lock is released.
     */
    private PingerData getPingerData() {
        synchronized (pingerDataLock) {
            PingerData pd = null;
            if (pingerData != null) {
                pd = pingerData.clone();
            }
            return pd;
        }
    }

    private void updatePingerData() {
        synchronized (pingerDataLock) {
            pingerData.update();
        }
    }

    private void ping() {

        boolean rkAlive = false;
        boolean tmsAlive = false;

        try {
            PingerData data;
            try {
                String strData = "";
                try {
                    strData = udpClient.receiveString();
                } catch (Exception e) {
                    Log.e(TAG, "ping() exception: " + e.toString());
                }

                data = new PingerData(strData);

                // версия 7 — пакет от сервера RK
                if (data.Version == 7) {
                    isRkConnected = true;
                    rkAlive = true;
                    rkPingCounter = 0;

                    // The first positive shift number is only recorded; later a different number
                    // triggers the close. If no controller has use enabled, prevShiftNo is kept,
                    // so the change is detected again on every packet until one does.
                    if (data.ShiftNumber > 0) {
                        if (prevShiftNo == 0) {
                            prevShiftNo = data.ShiftNumber;
                            curShiftNo = data.ShiftNumber;
                        } else {
                            curShiftNo = data.ShiftNumber;
                            if (curShiftNo != prevShiftNo) {
                                if ((PayMobController.getInstance() != null && PayMobController.getInstance().getSettings().use) ||
                                        (aQsiController.getInstance() != null && aQsiController.getInstance().getSettings().use) ||
                                        (AppexController.getInstance() != null && AppexController.getInstance().getSettings().use)) {
                                    // This pause delays the whole ping cycle by another 500 ms
                                    // before the close request is made.
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Закрытие общей смены
                                    javaScriptInterface.callCloseCommonShift(curShiftNo);
                                    setClosingCommonShift(false);
                                    prevShiftNo = curShiftNo;
                                }
                            }
                        }
                    }
                }
                if (!data.TimeStamp.isEmpty()) {
                    isTmsConnected = true;
                    tmsAlive = true;
                    tmsPingCounter = 0;
                }

                PingerData pd = getPingerData();

                // A packet echoing the pending payload's TimeStamp confirms delivery: the
                // interface is told and the pending slot is freed.
                if (pd != null && !data.TimeStamp.isEmpty() && data.TimeStamp.equals(pd.TimeStamp)) {
                    javaScriptInterface.conQualityLogPassed(pd.TimeStamp);
                    setPingerData(null);
                }

                pd = getPingerData();

                // Re-reads after a possible clear. An expired pending payload is sent in place of
                // the normal ping, and only while TMS answers; otherwise the default ping string
                // with waiter code, Wi-Fi address, signal level and TMS flag goes out.
                if (pd != null && pd.isExpired() && !data.TimeStamp.isEmpty()) {
                    udpClient.sendStringWithShortLen(pd.Data);
                    updatePingerData();
                } else {
                    strData = data.getDefaultPingString(waiterCode, wifiStateChangedReceiver.getWifiIpAddress(), wifiStateChangedReceiver.getWifiSignalLevel(), isTmsConnected);
                    udpClient.sendStringWithShortLen(strData);
                }

            } catch (Exception e) {
                Log.e(TAG, "udpClient.receiveString() exception: " + e.toString());
            }

            // Each cycle without a matching packet adds one miss, and reaching pingNumber clears
            // the flag and restarts the count; with pingNumber 3, three consecutive misses mark
            // the link down, and the flag returns only when a packet arrives.
            if (!tmsAlive) {
                ++tmsPingCounter;
                if (tmsPingCounter >= pingNumber) {
                    tmsPingCounter = 0;
                    isTmsConnected = false;
                }
            }
            if (!rkAlive) {
                ++rkPingCounter;
                if (rkPingCounter >= pingNumber) {
                    rkPingCounter = 0;
                    isRkConnected = false;
                }
            }
        } catch (Throwable th) {
            // Only Errors reach here, since the inner catch takes every Exception; misses are
            // still counted before rethrowing, which ends run().
            if (!tmsAlive) {
                ++tmsPingCounter;
                if (tmsPingCounter >= pingNumber) {
                    tmsPingCounter = 0;
                    isTmsConnected = false;
                }
            }
            if (!rkAlive) {
                ++rkPingCounter;
                if (rkPingCounter >= pingNumber) {
                    rkPingCounter = 0;
                    isRkConnected = false;
                }
            }
            throw th;
        }
    }
}
