/*
 * Registers itself for Wi-Fi network-state and signal-strength broadcasts, and on each one
 * republishes the net type, IP address and SSID into DevState. The handler is called only when the
 * SSID differs from the last one seen. startListen begins listening once, ignores repeated calls
 * and runs one update at once. Each getter queries WifiManager afresh and falls back to an empty
 * string or zero when there is no connection info.
 */
package ru.welrozo.rkmobwaiter4.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

import ru.welrozo.rkmobwaiter4.interfaces.IWifiStateHandler;
import ru.welrozo.rkmobwaiter4.models.DevState;

/**
 * Follows the Wi-Fi connection: keeps the network entries of DevState up to date and tells the
 * handler when the SSID changes.
 */
public class WifiStateChangedReceiver extends BroadcastReceiver {
    private final Context _context;
    private final IWifiStateHandler _handler;
    /**
     * Starts empty, so no Wi-Fi at start reports nothing and the first known SSID is reported.
     */
    private volatile String _ssid = "";
    private boolean _listening = false;

    public WifiStateChangedReceiver(Context context, IWifiStateHandler handler) {
        _context = context;
        _handler = handler;
    }

    public void startListen() {
        if (_listening)
            return;
        _listening = true;
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        _context.registerReceiver(this, filter);
        // This first update fills DevState before any broadcast arrives.
        update();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        update();
    }

    private void update() {
        String ssid = getSSID();
        DevState.setParam(DevState.enParamType.NETTYPE, "WIFI");
        DevState.setParam(DevState.enParamType.NETIP, getWifiIpAddress());
        DevState.setParam(DevState.enParamType.NETNAME, ssid);
        if (!ssid.equals(_ssid)) {
            _ssid = ssid;
            _handler.onSSIDUpdate(ssid);
        }
    }

    private WifiInfo info() {
        WifiManager wifi = (WifiManager) _context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    public String getSSID() {
        WifiInfo info = info();
        if (info == null || info.getSSID() == null)
            return "";
        // Quotes are stripped, so a reported "Cafe" with its quotes becomes Cafe.
        return info.getSSID().replace("\"", "");
    }

    public String getWifiIpAddress() {
        WifiInfo info = info();
        int ip = info == null ? 0 : info.getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public int getWifiSignalLevel() {
        WifiInfo info = info();
        // The RSSI is mapped to levels 0 to 4.
        return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), 5);
    }
}
