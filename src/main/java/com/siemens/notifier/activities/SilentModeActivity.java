/*
 * Screen holding one switch that shows and edits the stored SILENT_MODE_FLAG preference. On create
 * it binds the views, shows the stored value, then attaches the listener, so the initial
 * setChecked does not write back. While resumed it listens for CONNECTION_STATUS local broadcasts
 * through the inherited refreshReceiver.
 */
package com.siemens.notifier.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.VibrationHelper;

public class SilentModeActivity extends WatchBaseActivity {

    Switch silentModeSwitch;
    VibrationHelper vibrationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_mode);
        setAmbientEnabled();
        enableNotificationPopup();
        bindViews();
        showStoredValue();
        setSwitchListener();
    }

    private void bindViews() {
        silentModeSwitch = findViewById(R.id.silent_mode_switch);
        vibrationHelper = VibrationHelper.getInstance(getApplicationContext());
    }

    private void showStoredValue() {
        // With no preferences the switch keeps its layout default.
        if(preferences != null){
            boolean silentModeCheck = preferences.getBoolean("SILENT_MODE_FLAG");
            silentModeSwitch.setChecked(silentModeCheck);
        }
    }

    private void setSwitchListener() {
        silentModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is written at once, with no separate save step.
                preferences.setBoolean("SILENT_MODE_FLAG", isChecked);
            }
        });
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
        // Registered on resume and removed on pause, so the receiver only runs while the screen is
        // in front; refreshHomeScreen then runs once without waiting for a broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,new IntentFilter("CONNECTION_STATUS"));
        refreshHomeScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }
}
