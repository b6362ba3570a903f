/*
 * Shows a help screen with a fixed app version, build version and an empty change-set text. Like
 * HealthCheckActivity, it registers the connection-status receiver only between onResume and
 * onPause.
 */
package com.siemens.notifier.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;

/**
 * Activity to show help information
 *
 */

public class HelpActivity extends WatchBaseActivity {

    /**
     * No message codes are handled on this screen; each call is only logged.
     */
    @Override
    public void onCode(final int messageId) {
        // No need to implementation here
        Logger.log("SonarQube_Log","No need to implementation here as per current requirements");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentView(R.layout.help_layout);
        setAmbientEnabled();
        // Unlike HealthCheckActivity, this screen enables notification popups.
        enableNotificationPopup();
        TextView appVersionView = findViewById(R.id.app_version_value_textView);
        TextView buildVersionView = findViewById(R.id.build_version_value_textView);
        TextView changeSetView = findViewById(R.id.changeset_value_textView);
        appVersionView.setText("01.00.00.05");
        buildVersionView.setText("2519_01.00.00.00_04.00.08");
        changeSetView.setText("");
    }
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("CONNECTION_STATUS"));
        // Runs on every resume, after the receiver is registered.
        refreshHomeScreen();
    }
}
