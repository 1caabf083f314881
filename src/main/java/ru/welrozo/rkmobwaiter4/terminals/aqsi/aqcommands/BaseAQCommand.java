package ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands;

import android.content.Context;

/**
 * Base for commands sent to the aQsi cashier app. The app answers through a ResultReceiver on the
 * main looper; the callback sets OK and Finished, and a worker thread blocks in Wait() until then.
 */
public class BaseAQCommand
{
    // A card payment waits for the customer, so the wait is long but bounded.
    private static final long WAIT_LIMIT_MS = 5 * 60 * 1000;

    protected Context _context;
    protected String _errMessage = "";
    protected boolean _onError = false;
    private volatile boolean _OK = false;
    private boolean _Finished = false;

    public BaseAQCommand(Context context) {
        _context = context;
    }

    public void OK(boolean ok) {
        _OK = ok;
    }

    public boolean OK() {
        return _OK;
    }

    public synchronized void Finished(boolean finished) {
        _Finished = finished;
        notifyAll();
    }

    /**
     * Blocks until Finished(true) or the limit; on the limit OK() stays false.
     */
    public synchronized void Wait() {
        long end = System.currentTimeMillis() + WAIT_LIMIT_MS;
        while (!_Finished) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                break;
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public String getErrMessage() {
        return _errMessage;
    }

    public boolean getOnError() {
        return _onError;
    }
}
