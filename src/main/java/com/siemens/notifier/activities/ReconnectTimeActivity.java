/*
 * Lets the user choose a reconnection timeout from radio buttons built out of the
 * reconnect_timeout_array resource, storing the checked button id, which is also the option's
 * array index. onCreate builds the buttons, attaches connection callbacks and the check listener,
 * then shows the stored choice. Checking a button saves its id and shows an info line for it.
 * While a local or edge reconnect is in progress, the group is dimmed to 0.25 alpha and disabled
 * with an in-progress message; the connection callbacks reapply this state when the status
 * changes.
 */
package com.siemens.notifier.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.connection.SimpleCallback;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.util.NotifierPreferences;

public class ReconnectTimeActivity extends WatchBaseActivity {

    RadioGroup radioGroup;
    TextView infoText;
    String[] timeoutOptions;
    NotifierPreferences settings;


    private int getSelectedId() {
        return readSelectedId();
    }

    /**
     * The stored id must be a valid index into reconnect_timeout_array, since showInfoForOption
     * uses it directly.
     */
    private int readSelectedId() {
        return settings.getReconnectionTimeout("RECONNECT_SELECTED_RADIO_BUTTON_ID");
    }


    /**
     * Alpha and enabled state go together: 1.0 with enabled buttons for normal use, 0.25 with
     * disabled buttons during a reconnect.
     */
    private void updateInfo(float alpha, boolean enabled, String info) {
        radioGroup.setAlpha(alpha);
        setOptionsEnabled(enabled);
        infoText.setText(info);
    }


    private void saveSelectedId(int id) {

        settings.setInt("RECONNECT_SELECTED_RADIO_BUTTON_ID", id);
    }

    private void setOptionsEnabled(boolean enabled) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    private void checkOption(int id) {
        radioGroup.check(id);
    }

    private void addOptions() {

        radioGroup = findViewById(R.id.reconnecttime_rg);
        infoText = findViewById(R.id.reconnction_info_tv);
        timeoutOptions = getResources().getStringArray(R.array.reconnect_timeout_array);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Button ids equal their array indexes, 0 to length-1, so a checked id can be used
        // directly as an index into reconnect_timeout_array. The margins are in pixels.
        for (int i = 0; i < timeoutOptions.length; ++i) {
            RadioButton useBtn = (RadioButton) inflater.inflate(R.layout.radio_button, null);
            RadioGroup.LayoutParams params =
                    new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 10, 5, 5);
            useBtn.setLayoutParams(params);
            useBtn.setText(timeoutOptions[i]);
            useBtn.setId(i);
            radioGroup.addView(useBtn);
        }
    }

    /**
     * id indexes reconnect_timeout_array. The entry equal to the "always" string gets its own
     * message; any other entry's label is formatted into reconnection_info.
     */
    private void showInfoForOption(int id) {
        String info;

        if (getResources().getStringArray(R.array.reconnect_timeout_array)[id].equals(getResources().getString(R.string.always))) {
            info = getResources().getString(R.string.reconnection_always_info);
        } else {
            String count = getResources().getStringArray(R.array.reconnect_timeout_array)[id];
            info = getResources().getString(R.string.reconnection_info, count);
        }
        updateInfo(1.0f, true, info);
    }

    /**
     * Both callbacks create the preferences themselves if they are still missing, since
     * showSelectedOption reads them.
     */
    private void setReconnectListeners() {
        connectionManager.setStatusListener(new SimpleCallback() {
            @Override
            public void execute() {

                if (settings == null) {
                    settings = new NotifierPreferences(getApplicationContext());
                }
                showSelectedOption();

            }
        });
        edgeConnectionManager.setCallback(new SimpleCallback() {
            @Override
            public void execute() {

                if (settings == null) {
                    settings = new NotifierPreferences(getApplicationContext());
                }
                showSelectedOption();
            }
        });
    }

    private void setCheckedChangeListener() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // radioGroup.check in checkOption also fires this listener when the choice
                // changes, so showing the stored choice writes the same id back.
                int checkedId = radioGroup.getCheckedRadioButtonId();
                saveSelectedId(checkedId);
                showInfoForOption(checkedId);


            }
        });
    }

    private void showSelectedOption() {
        int id = getSelectedId();
        checkOption(id);
        // A reconnect in progress on either connection overrides the per-option info and locks the
        // choices.
        if (localConnectionManager.isReconnecting() || edgeConnectionManager.isUiReconnecting()) {
            updateInfo(0.25f, false, getResources().getString(R.string.reconnection_inprogress_info));
        } else {
            showInfoForOption(id);
        }
    }

    @Override
    public void onCode(int reason) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_reconnect_time);
        setAmbientEnabled();
        addOptions();
        // The callbacks and the check listener are attached before the preferences exist; the
        // preferences are created before showSelectedOption, which reads them.
        setReconnectListeners();
        setCheckedChangeListener();
        if (settings == null) {
            settings = new NotifierPreferences(this);
        }
        showSelectedOption();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // refreshReceiver is registered only while the activity is in the foreground, matching
        // onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        refreshHomeScreen();
    }


}
