/*
 * Turns Wi-Fi broadcasts into calls to the wifi listener in the component registry, passing the
 * int state held in a field. A supplicant connection broadcast notifies only when it reports
 * connected. A state broadcast notifies on enabled or disabled, skips disabling and enabling, and
 * on unknown notifies only if a network is current. Both paths send the shared wifiState field.
 */
package com.siemens.notifier.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.siemens.notifier.callback.IntCallback;
import com.siemens.notifier.connectivity.ComponentRegistry;

public class WifiStateReceiver extends BroadcastReceiver {

    private static final String TAG = "WifiStateReceiver";

    /**
     * Read by notifyWifiState. onReceive overwrites it only after handleConnectionChange has run,
     * so that earlier path sends whatever value the field already held.
     */
    int wifiState;

    /**
     * Returns quietly without a registry; the wifi listener receives the stored wifiState.
     */
    private void notifyWifiState() {
        ComponentRegistry componentRegistry = ComponentRegistry.getInstance();
        if (componentRegistry == null) {
            return;
        }

        IntCallback callback = componentRegistry.getWifiListener();
        if (callback != null) {
            callback.onWifiStateChanged(wifiState);
        }
    }

    private void handleConnectionChange(Intent intent){
        // Only supplicant connection changes are examined here, and a disconnected report sends
        // nothing.
        if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            boolean connected= intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            if(connected){
                notifyWifiState();
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        handleConnectionChange(intent);

        // Any broadcast without the state extra reads as WIFI_STATE_UNKNOWN and falls to the
        // connection-info check below.
        wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_ENABLED:
                notifyWifiState();
                break;
            // Disabling is an intermediate step, so only the final disabled broadcast notifies.
            // WIFI_STATE_ENABLING has no case and is ignored as well.
            case WifiManager.WIFI_STATE_DISABLING:

                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                // Unknown state: only notify when the device is actually connected to a network
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
                // getNetworkId returns -1 when there is no current network, so any other value
                // counts as connected.
                if(wifiInfo != null && wifiManager.getConnectionInfo().getNetworkId() != -1) {
                    notifyWifiState();
                }
                break;
        }

    }
}
