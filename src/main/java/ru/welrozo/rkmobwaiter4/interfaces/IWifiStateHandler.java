/*
 * Callback that receives a newly reported SSID string.
 */
package ru.welrozo.rkmobwaiter4.interfaces;

public interface IWifiStateHandler {
    void onSSIDUpdate(String newSSID);
}
