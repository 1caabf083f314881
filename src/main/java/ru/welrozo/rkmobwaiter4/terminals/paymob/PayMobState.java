/*
 * Holds the connected and authorized flags for the terminal. Both start false, and every read and
 * write locks one private object, so they can be shared across threads.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob;

public class PayMobState {
    private Object _lock = new Object();
    private boolean _connected = false;
    private boolean _authorized = false;

    public boolean chechConnected() {
        synchronized(_lock) {
            return _connected;
        }
    }
    public void setConnected(boolean _connected) {
        synchronized(_lock) {
            this._connected = _connected;
        }
    }
    public boolean chechAuthorized() {
        synchronized(_lock) {
            return _authorized;
        }
    }
    public void setAuthorized(boolean _authorized) {
        synchronized(_lock) {
            this._authorized = _authorized;
        }
    }
}
