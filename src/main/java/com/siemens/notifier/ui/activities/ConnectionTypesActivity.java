/*
 * Lets the user pick one of three connection kinds. Each public add method makes the tapped row
 * unclickable and opens the matching registration activity with request code 202. onActivityResult
 * makes all three rows clickable again and copies RESET_ADD_CONNECTION_DIALOG into this activity's
 * own result. It finishes when the child reports CONNECTED_TO_SERVER, or when the stored
 * connection type is EDGE and the Edge connection is up.
 */
package com.siemens.notifier.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;

public class ConnectionTypesActivity extends BaseConnectionActivity {

    private RelativeLayout localConnectionLayout, mindsphereConnectionLayout;
    private RelativeLayout edgeConnectionLayout;

    private void openLocalRegistration() {
        Intent addLocalConnectionIntent = new Intent(this, LocalConnectionRegistrationActivity.class);
        // All three registrations share request code 202, so onActivityResult treats their results
        // alike.
        startActivityForResult(addLocalConnectionIntent, 202);
    }

    private void openEdgeRegistration() {
        Intent addEdgeConnectionIntent = new Intent(this, EdgeConnectionRegistrationActivity.class);
        startActivityForResult(addEdgeConnectionIntent, 202);
    }

    private void openMindsphereRegistration() {
        Intent addMindSphereConnectionIntent = new Intent(this, MindsphereTenentRegistrationActivity.class);
        startActivityForResult(addMindSphereConnectionIntent, 202);
    }

    private void setupToolbar() {
        initToolbar(" ", R.drawable.ic_back_white_24px, Severity.NONE);
        showToolbar();
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void addEdgeConnection(View v) {
        // Made unclickable to block a second launch while registration is open; onActivityResult
        // makes it clickable again.
        v.setClickable(false);
        openEdgeRegistration();

    }

    public void addLocalConnection(View v) {
        v.setClickable(false);
        openLocalRegistration();
    }

    public void addMindSphereConnection(View v) {
        v.setClickable(false);
        openMindsphereRegistration();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultIntent is used only if the child sent RESET_ADD_CONNECTION_DIALOG; otherwise this
        // method sets no result.
        Intent resultIntent = new Intent();
        super.onActivityResult(requestCode, resultCode, data);
        boolean isConnectedToServer = false;

        Logger.log("ActivityForResult", "ActivityFor result " + requestCode);
        if (requestCode == 202) {
                Logger.log("ActivityForResult", "ActivityFor result " + requestCode);
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Logger.log("ActivityForResult", "ActivityFor result " + resultCode);
                        Bundle extras = data.getExtras();
                        if (extras != null && extras.containsKey("RESET_ADD_CONNECTION_DIALOG")) {
                            resultIntent.putExtra("RESET_ADD_CONNECTION_DIALOG", extras.getBoolean("RESET_ADD_CONNECTION_DIALOG"));
                            setResult(Activity.RESULT_OK, resultIntent);
                        }
                        if(extras != null && extras.containsKey("CONNECTED_TO_SERVER")){
                            isConnectedToServer = extras.getBoolean("CONNECTED_TO_SERVER");
                            Logger.log("ActivityForResult", "ActivityFor isConnectedToServer " + isConnectedToServer);
                        }
                    }
                }
                // Runs for every result code under request 202, cancellations included, so the
                // rows become usable again.
                localConnectionLayout.setClickable(true);
                edgeConnectionLayout.setClickable(true);
                mindsphereConnectionLayout.setClickable(true);
        } else {
            //No need to implementation here as per current requirements
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
        // finish does not return from the method, so the Edge check below still runs.
        if(isConnectedToServer){
            finish();
        }
        // connectionTypeStore is created here on first use if it is still null.
        if(connectionTypeStore == null) {
            connectionTypeStore = new ConnectionTypeStore(this);
        }
        ConnectionType connectionType = connectionTypeStore.getConnectionType();
        // Checked for every request code, so returning from any child while an Edge connection is
        // up closes this screen.
        if(connectionType != null && connectionType.equals(ConnectionType.EDGE) && edgeConnectionManager.isConnected()){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_type);
        bindViews();
        // Outside taps are kept from closing the screen only in dialog mode.
        if(isShownAsDialog()) {
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupToolbar();
    }

    public void bindViews() {
        localConnectionLayout = findViewById(R.id.local_rlayout);
        mindsphereConnectionLayout = findViewById(R.id.mindsphere_rlayout);
        edgeConnectionLayout = findViewById(R.id.edge_rlayout);
    }

}
