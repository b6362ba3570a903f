/*
 * Screen with one switch for the VIBRATE_FOR_WIFI preference, which also controls the
 * ReconnectManager timer. Turning it off cancels that timer; turning it on, when no such timer
 * runs, restarts it from whichever connection manager still has a reconnect timer running. Like
 * the other settings screens it shows the stored value before attaching the listener and listens
 * for CONNECTION_STATUS only while resumed.
 */
package com.siemens.notifier.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ReconnectManager;

public class VibrateOnWiFiLostActivity extends WatchBaseActivity {

    private Switch vibrateSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrate_on_wifi_lost);
        setAmbientEnabled();
        enableNotificationPopup();
        bindViews();
        showStoredValue();
        setSwitchListener();
    }

    private void bindViews() {
        vibrateSwitch = findViewById(R.id.vibrateOnWiFiLost_switch);
    }

    private void showStoredValue() {
        // Without preferences the switch keeps its layout default.
        if(preferences != null){
            boolean vibrateWifiCheck = preferences.getBoolean("VIBRATE_FOR_WIFI");
            vibrateSwitch.setChecked(vibrateWifiCheck);
        }
    }

    private void setSwitchListener() {
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Read before the write, so the change test below compares against the earlier
                // value.
                boolean isVibrateForWifiPrefOld = preferences.getBoolean("VIBRATE_FOR_WIFI");
                preferences.setBoolean("VIBRATE_FOR_WIFI", isChecked);
                ReconnectManager reconnectManager = ReconnectManager.getInstance(getApplicationContext());
                // Only a real change touches the timer; setting the same value again leaves it
                // alone.
                if(isVibrateForWifiPrefOld != isChecked){
                    if(!isChecked){
                        reconnectManager.cancelTimer();
                    }else if(isChecked && !reconnectManager.isTimerRunning()) {
                        restartWifiLossTimer();
                    }
                }
            }
        });
    }

    /**
     * Each connection manager with a running timer is handled in turn, so both blocks can start
     * the vibration timer. The interval is the ReconnectManager's full interval when the stored
     * selection is 0, otherwise that manager's remaining time; e.g. a local timer with 30000 ms
     * left and a non-zero selection starts the timer with 30000 ms.
     */
    private void restartWifiLossTimer(){
        ReconnectManager reconnectManager = ReconnectManager.getInstance(getApplicationContext());
        int selectedClockInt = preferences.getReconnectionTimeout("RECONNECT_SELECTED_RADIO_BUTTON_ID");
        if(connectionManager.isTimerRunning()) {
            long reconnectInterval = 0;
            if (selectedClockInt == 0) {
                reconnectInterval = reconnectManager.getReconnectIntervalMs();
            } else {
                reconnectInterval = connectionManager.getRemainingTime();
            }
            // A zero or negative interval starts nothing.
            if (reconnectInterval > 0) {
                boolean shouldVibrateForWifi = reconnectManager.shouldVibrateForWifi();
                // Still gated on shouldVibrateForWifi, even though the switch was just turned on.
                if (shouldVibrateForWifi) {
                    reconnectManager.startReconnectTimer(reconnectInterval);
                }
            }
        }
        if(edgeConnectionManager.isTimerRunning()) {

            long reconnectInterval  = 0;
            if (selectedClockInt == 0) {
                reconnectInterval = reconnectManager.getReconnectIntervalMs();
            } else {
                reconnectInterval = edgeConnectionManager.getRemainingTime();
            }
            if (reconnectInterval > 0) {
                boolean shouldVibrateForWifi = reconnectManager.shouldVibrateForWifi();
                if (shouldVibrateForWifi) {
                    reconnectManager.startReconnectTimer(reconnectInterval);
                }
            }
        }
    }

    /**
     * Overrides the inherited onCode; it only logs.
     */
    @Override
    public void onCode(int size) {
        // No need to implementation here as per current requirements
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,new IntentFilter("CONNECTION_STATUS"));
        refreshHomeScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

}
