/*
 * Reads the current Wi-Fi connection to report its SSID, a signal-strength label and whether a
 * network is present, using localized strings for the no-network and unknown cases. getSsid is the
 * entry point. It refreshes the WifiManager and the cached WifiInfo that fetchSsid and
 * getSignalStrengthText depend on, and stores the availability flag that isNetworkAvailable reads
 * later.
 */
package com.siemens.notifier.connectivity;

import static com.siemens.notifier.AppResources.Strings.NO_NETWORK;
import static com.siemens.notifier.AppResources.Strings.unknown_network;
import static com.siemens.notifier.AppResources.Strings.wifi_medium;
import static com.siemens.notifier.AppResources.Strings.wifi_strong;
import static com.siemens.notifier.AppResources.Strings.wifi_weak;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiHelper {

    private final String tag = WifiHelper.class.getSimpleName();

    private static WifiHelper instance;
    private Context context;

    private boolean networkAvailable;
    private WifiInfo wifiInfo;

    private WifiHelper(Context context) {
        this.context = context;
    }

    public static WifiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHelper(context);
        }
        return instance;
    }


    private WifiManager wifiManager;

    private String fetchSsid() {
        String ssid = context.getResources().getString(NO_NETWORK);

        try {
            // Falls back to the no-network string when there is no connection info or the network
            // id is -1. It also falls back when any step throws, for example substring on an SSID
            // shorter than two characters.
            if (wifiInfo != null) {
                wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo.getNetworkId() != -1) {
                    ssid = wifiInfo.getSSID();
                    // strip the surrounding quotes (or angle brackets) from the SSID
                    ssid = ssid.substring(1, ssid.length() - 1);

                }
            } else {
                ssid = context.getResources().getString(NO_NETWORK);
            }
        } catch (Exception e) {
            ssid = context.getResources().getString(NO_NETWORK);
        }

        return ssid;
    }

    public String getSignalStrengthText() {
        //Get current Wifi Strength
        String signal = "";
        // getSsid runs first here and refreshes wifiInfo, so the RSSI read below belongs to the
        // current connection.
        if (!getSsid().equals(context.getResources().getString(NO_NETWORK)) && wifiInfo != null) {
            int numberOfLevels = 6;
            // Levels run from 0 to 5: levels 3 to 5 give the strong label, 1 and 2 give medium,
            // and 0 gives weak. For example, level 4 reads as strong.
            int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
            if (level >= 3)
                signal = context.getResources().getString(wifi_strong);
            else if (level > 0 && level < 3)
                signal = context.getResources().getString(wifi_medium);
            else
                signal = context.getResources().getString(wifi_weak);
        } else {
            signal = context.getResources().getString(NO_NETWORK);
        }
        return signal;
    }

    public String getSsid() {
        String ssid = context.getResources().getString(NO_NETWORK);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
            ssid = fetchSsid();
            // After stripping, the platform's angle-bracketed unknown SSID reads unknown ssid and
            // is swapped for the localized unknown_network string.
            if (ssid.equals("unknown ssid"))
                ssid = context.getResources().getString(unknown_network);
        }
        // The unknown-network case still counts as available, because only the no-network string
        // clears the flag.
        networkAvailable = !ssid.equals(context.getResources().getString(NO_NETWORK));
        return ssid;

    }

    public boolean isWifiAvailable() {
        Logger.log("Wifi", "isWifi available");
        return !getSsid().equals(context.getResources().getString(NO_NETWORK));
    }

    /**
     * Reports the flag stored by the last getSsid() without checking the network again.
     */
    public boolean isNetworkAvailable() {
        Logger.log(tag, "getNetworkAvailability " + networkAvailable);
        return networkAvailable;
    }
}
