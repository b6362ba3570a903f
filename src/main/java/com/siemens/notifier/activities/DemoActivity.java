/*
 * Lets the user start one of two demo modes, tap or timer, or cancel a running one, with the
 * current mode kept in the DemoController flags. isRunning marks tap mode and isPaused marks timer
 * mode; onCreate reads them to show either the two mode buttons or the cancel button with a
 * running text. Starting a mode goes through a confirmation dialog that closes the local
 * connection, clears notifications, sets the flags, sends finish broadcasts and closes this
 * screen. A SHOW_DEMO_ENDED_POPUP broadcast, received from onCreate until onDestroy, puts the
 * buttons back to idle.
 */
package com.siemens.notifier.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connection.ConnectionStateHolder.UiState;
import com.siemens.notifier.connectivity.DemoController;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ToastUtils;

/**
 * @category UI
 * Class to start or cancel the tap and timer demo modes
 */
public class DemoActivity extends android.support.wearable.activity.WearableActivity {
    /**
     * Obtained with the activity as context when the instance is constructed; the mode checks in
     * onCreate and tapButton read its flags.
     */
    DemoController demoStore = DemoController.getInstance(this);
    ConnectionStateHolder connectionController;
    LocalConnectionManager connectionManager;
    TextView timeView;
    TextView runningView;

    ImageButton tapModeButton;
    ImageButton timerModeButton;
    ImageButton cancelButton;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also fires while the activity is
     * paused and resets the buttons then.
     */
    private BroadcastReceiver demoEndedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showIdleMode();
        }
    };
    /**
     * @param selectedButtonId
     * Shows popup which will ask for user confirmation based on the option selected in demo activity
     */
    private void showConfirmDialog(int selectedButtonId) {

        final int buttonId = selectedButtonId;
        final Dialog dialog = new Dialog(DemoActivity.this);

        dialog.setContentView(R.layout.custom_layout);
        // Cancelable, so the back button dismisses it like the disagree button, without touching
        // the demo state.
        dialog.setCancelable(true);

        dialog.show();
        final FloatingActionButton disagreeButton = dialog.findViewById(R.id.popup_disagree);
        final FloatingActionButton agreeButton = dialog.findViewById(R.id.popup_agree);
        TextView demoDescription = dialog.findViewById(R.id.demo_popup_text);

        demoDescription.setText(getResources().getString(R.string.demo_dialog_text));

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The connection is closed and the UI state set to DISCONNECT before the mode
                // starts; finishAndConnect then sets it to CONNECT again within the same click.
                closeConnection();
                connectionController.setState(UiState.DISCONNECT);
                DemoController demoController = DemoController.getInstance(getApplicationContext());
                demoController.clearNotifications();
                dialog.dismiss();

                if (buttonId == R.id.tap) {
                    demoStore.startTimeout();
                    demoStore.setRunning(true);
                    finishAndConnect();
                    finish();
                    ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.tap_mode_started_toast));
                } else if (buttonId == R.id.timer){
                    demoStore.setPaused(true);
                    demoStore.startDemo(demoController);
                    finishAndConnect();
                    finish();
                    ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.timer_mode_started_toast));
                } else {
                    Logger.log("SonarQube_Log", "Not supported");
                }
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }
    /**
     * Hides both mode buttons and shows the cancel button with the running text
     * @param showButton, hideButton, textId
     */
    private void showRunningMode(ImageButton showButton, ImageButton hideButton, int textId) {

        // Both buttons passed in are hidden, so swapping the first two arguments changes nothing;
        // only textId picks the message.
        showButton.setVisibility(View.GONE);
        hideButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.GONE);
        runningView.setText(getResources().getString(textId));
        runningView.setVisibility(View.VISIBLE);

    }

    private void finishAndConnect() {

        // Both actions go through LocalBroadcastManager and so reach only receivers registered
        // inside this app's process.
        Intent finishDemoEvent = new Intent("FINISH_DEMO_ACTIVITY");
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishDemoEvent);
        Intent finishTransparentActivityIntent = new Intent("FINISH_TRANSPARENT_ACTIVITY");
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishTransparentActivityIntent);
        connectionController.setState(UiState.CONNECT);
    }

    private void resetDemo() {

        // The flags are cleared last, so after a cancel the tap and timer checks in tapButton see
        // both flags false and accept a new start.
        demoStore.stopDemo();
        demoStore.clearNotifications();
        demoStore.setRunning(false);
        demoStore.setPaused(false);
    }

    private void showIdleMode() {

        tapModeButton.setVisibility(View.VISIBLE);
        timerModeButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        timeView.setVisibility(View.VISIBLE);
        runningView.setVisibility(View.GONE);
    }

    private void closeConnection() {
        connectionManager.closeConnection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        connectionController = ConnectionStateHolder.getInstance();
        connectionManager = LocalConnectionManager.getInstance(getApplicationContext());

        timeView = findViewById(R.id.demo_time);
        runningView = findViewById(R.id.demo_running);

        tapModeButton = findViewById(R.id.tap);
        timerModeButton = findViewById(R.id.timer);
        cancelButton = findViewById(R.id.cancel_demo);

        // Both checks run in turn; if both flags were set, the second call wins and the timer text
        // is shown.
        if (demoStore.isRunning()) {

            showRunningMode(tapModeButton, timerModeButton, R.string.tap_mode_running);
        }

        if ( demoStore.isPaused()) {

            showRunningMode(timerModeButton, tapModeButton, R.string.timer_mode_running);
        }
        setAmbientEnabled();
        LocalBroadcastManager.getInstance(this).registerReceiver(demoEndedReceiver, new IntentFilter("SHOW_DEMO_ENDED_POPUP"));

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(demoEndedReceiver);
        super.onDestroy();
    }
    /**
     * @param view
     * Based on button click showConfirmDialog/ reset demo will be called
     */
    public void tapButton(View view) {

        int buttonId = view.getId();

        switch(buttonId) {

            // Tap and timer open the dialog only when neither flag is set, so a second mode cannot
            // start over a running one. Cancel acts only when isActive is true, then resets the
            // controller and shows the idle buttons.
            case R.id.tap: if (!demoStore.isPaused() && !demoStore.isRunning()) {
                showConfirmDialog(R.id.tap);
            }
                break;
            case R.id.timer: if (!demoStore.isRunning() && !demoStore.isPaused()) {
                showConfirmDialog(R.id.timer);
            }
                break;
            case R.id.cancel_demo: if (demoStore.isActive()) {
                resetDemo();
                showIdleMode();
            }
                break;
            default:
        }
    }
}
