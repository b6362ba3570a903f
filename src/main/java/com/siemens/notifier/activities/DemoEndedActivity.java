/*
 * Shows the end-of-demo popup, using the same custom_layout as DemoActivity's confirm dialog with
 * a different text. As soon as it is created it sets ConnectionStateHolder to UiState.CONNECT and
 * the edge manager's UI state to ConnectionAction.CONNECT, before the user answers. Agree opens
 * ChooseConnectionTypesActivity and disagree returns to HomeScreenActivity; both close this popup
 * and show a toast.
 */
package com.siemens.notifier.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connection.ConnectionStateHolder.UiState;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.notification.type.ConnectionAction;

/**
 * @category UI
 * Class to show popup to user indicating demo is ended
 */
public class DemoEndedActivity extends WatchBaseActivity {

    @Override
    public void onCode(int code){
        // No need to implementation here as per current requirements
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_layout);

        setAmbientEnabled();
        // These states are set whichever button is pressed, and also when the popup is left with
        // back.
        ConnectionStateHolder.getInstance().setState(UiState.CONNECT);
        EdgeConnectionManager.getInstance(getApplicationContext()).setConnectionUiState(ConnectionAction.CONNECT);

        final FloatingActionButton disagreeButton = findViewById(R.id.popup_disagree);
        final FloatingActionButton agreeButton = findViewById(R.id.popup_agree);
        TextView demoDescription = findViewById(R.id.demo_popup_text);

        demoDescription.setText(getResources().getString(R.string.demo_ended_dialog_text));

        agreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ChooseConnectionTypesActivity.class);
                startActivity(intent);
                // finish comes after startActivity here and before it in the disagree handler;
                // either order works because the activity is torn down only after the click
                // handler returns.
                finish();

                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.confirmed_toast));
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
                startActivity(intent);
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.cancelled_toast));
            }
        });

    }
}
