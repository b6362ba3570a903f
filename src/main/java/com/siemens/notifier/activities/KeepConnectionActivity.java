/*
 * Screen with one switch for keeping the connection. On each resume the switch is set from the
 * stored keep-connection flag, and each change is passed to
 * KeepConnectionManager.setWakeupEnabled. The connection status receiver is registered only while
 * the screen is visible.
 */
package com.siemens.notifier.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.KeepConnectionManager;
import com.siemens.notifier.util.NotifierPreferences;

public class KeepConnectionActivity extends WatchBaseActivity  {


    final KeepConnectionManager keepConnectionManager = KeepConnectionManager.getInstance();



    private void setupSwitch(){
        Switch keepConnectionSwitch = findViewById(R.id.doze_mode_switch_keep_conn);
        if (keepConnectionSwitch != null) {
            keepConnectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (keepConnectionManager != null) {
                        keepConnectionManager.setWakeupEnabled(getApplicationContext(), isChecked);
                    }
                }
            });
        }
    }
    @Override
    public void onCode(int code) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_keep_connection);

        setAmbientEnabled();

        enableNotificationPopup();

        setupSwitch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                refreshReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                refreshReceiver, new IntentFilter("CONNECTION_STATUS"));

        refreshHomeScreen();
        Switch keepConnectionSwitch = findViewById(R.id.doze_mode_switch_keep_conn);
        NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());

        if (keepConnectionSwitch != null) {
            // This runs after onCreate has attached the listener. When the stored value changes
            // the checked state, setChecked also calls the listener, which passes that value to
            // setWakeupEnabled again.
            keepConnectionSwitch.setChecked(preferences.isKeepConnectionFlag());
        }

    }

}
