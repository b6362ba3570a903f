/*
 * Asks the user what to do about an expired session. The screen shows a title, a message and two
 * floating buttons: cancel only logs and closes, while OK disconnects the edge device, logs out
 * and closes. onCreate must inflate the layout before setupButtons, which finds every view by id.
 */
package com.siemens.notifier.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;

public class SessionExpiryDialogActivity extends WatchBaseActivity {


    private void onLogoutClicked(View view) {
        Logger.log("SessionExpired", "Ok ");
        // The edge device is disconnected and logged out before the screen closes.
        disconnectEdgeDevice(true);
        logoutAndFinish();
        finish();
    }

    @Override
    public void onCode(int code) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_expiry);
        setAmbientEnabled();
        // Runs after setContentView so that the lookups inside find the buttons and text views;
        // earlier they would return null.
        setupButtons();
    }

    public void setupButtons() {
        // The fab_ack button is wired as the cancel action and fab_logout as the logout action.
        FloatingActionButton cancelButton = findViewById(R.id.fab_ack);
        FloatingActionButton okButton = findViewById(R.id.fab_logout);
        TextView titleTextView = findViewById(R.id.popup_title);
        titleTextView.setText(getResources().getString(R.string.token_expiry));
        titleTextView.setVisibility(View.VISIBLE);
        TextView textView = findViewById(R.id.demo_popup_text);
        textView.setText(getResources().getString(R.string.edge_logout_on_session_expiry));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log("SessionExpired", "Cancel ");
                finish();
            }
        });
        // Delegates to onLogoutClicked, which performs the whole disconnect, logout and close
        // sequence.
        okButton.setOnClickListener((View v) -> {
            onLogoutClicked(v);
        });
    }
}
