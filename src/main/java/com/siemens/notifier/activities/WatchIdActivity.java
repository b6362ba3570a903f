/*
 * Screen that shows the watch identifier and lets the user generate a new one with a refresh
 * button. The edge layout's button sends the new ID with DeviceId.sendEdgeData; the local layout's
 * button and the one set in onCreate store it in local notifier storage. The button's visibility
 * follows the connection state and RefreshButtonFlag. On each resume listeners are installed on
 * both the local and edge managers, and every callback re-runs the matching update so the button
 * and ID stay current.
 */
package com.siemens.notifier.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connectivity.RefreshButtonFlag;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeDataStorage;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.util.DeviceId;

public class WatchIdActivity extends WatchBaseActivity {
    TextView deviceIdView;
    Button refreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_id);
        enableNotificationPopup();
        deviceIdView = findViewById(R.id.deviceID);
        refreshButton = findViewById(R.id.refresh_notifier_id_button);
        setAmbientEnabled();
        // Picks the edge or local layout once at create time; the listeners that keep it current
        // are only installed in onResume.
        updateForConnection();

        // Set after updateForConnection, so it replaces the listener installed there and a click
        // stores the new ID locally until a connection callback runs an update again.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Generated first, so both the display and the stored copy use the new ID.
               DeviceId.generateWatchId();
                showWatchId();
                DeviceId.storeWatchId((NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", getApplicationContext()));
            }
        });
    }

    private void updateForEdge(){
        // Any of these three states hides the button; in every other edge state RefreshButtonFlag
        // decides.
        if (edgeConnectionManager.isDisconnected() || edgeConnectionManager.isConnected() || edgeConnectionManager.isConnecting()) {
            refreshButton.setVisibility(View.GONE);
        }else {
            updateRefreshButtonVisibility();
        }
        showWatchId();
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceId.generateWatchId();
                showWatchId();
                // Edge clicks send the new ID through edge storage rather than storing it locally.
                DeviceId.sendEdgeData((EdgeDataStorage)DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", getApplicationContext()));
            }
        });
    }

    /**
     * Runs on every resume and replaces each manager's previous listener; it also reassigns
     * connectionManager to the LocalConnectionManager singleton. Errors are only logged.
     */
    private void setConnectionListeners() {
        Logger.log("Connectivity_Log", "setCallBackForChangingUi in  ClientInformationActivity  Activity ");
        connectionManager = LocalConnectionManager.getInstance(getApplicationContext());
        connectionManager.setListener(new ConnectionListener() {
            @Override
            public void onDisconnected() {
                updateForLocal();
            }

            @Override
            public void onError(String errorMessage) {
                Logger.log("Connectivity_Log", "onError errorMessage in ClientInformationActivity Activity " + errorMessage);
            }

            @Override
            public void onConnected() {
                updateForLocal();
                Logger.log("Connectivity_Log", "ClientInformationActivity: Received onConnected()");
            }

            @Override
            public void onReconnecting() {
                updateForLocal();
                Logger.log("Connectivity_Log", "ClientInformationActivity onCancelled ");
            }

            @Override
            public void onLogout() {
                // No need to implementation here as per current requirements
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements"+"onSessionExpired");
            }
        });

        // Disconnect, connect and reconnecting all redraw the edge layout.
        edgeConnectionManager.setConnectionListener(new ConnectionListener() {
            @Override
            public void onDisconnected() {
                updateForEdge();
            }

            @Override
            public void onError(String errorMessage) {
                Logger.log("Connectivity_Log", "onError errorMessage in WatchId Activity " + errorMessage);
            }

            @Override
            public void onConnected() {
                updateForEdge();
                Logger.log("Connectivity_Log", "WatchId: Received onConnected()");
            }

            @Override
            public void onReconnecting() {
                updateForEdge();
                Logger.log("Connectivity_Log", "WatchId onCancelled ");
            }

            @Override
            public void onLogout() {
                // No need to implementation here as per current requirements
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements"+"onSessionExpired");
            }
        });
    }

    private void showWatchId() {
        // Replacing the empty string puts a space between every character and at both ends, which
        // trim removes; e.g. AB12 is shown as A B 1 2.
        deviceIdView.setText(DeviceId.getWatchId().replace("", " ").trim());
        // The button is re-enabled after each display.
        refreshButton.setEnabled(true);
    }

    /**
     * Null does nothing; empty or any non-EDGE constant shows the local layout. A non-empty value
     * must be a ConnectionType name, or valueOf throws.
     */
    private void updateForConnection() {
        String connectionValue = getActiveConnectionType();
        if (connectionValue != null) {
            if (!connectionValue.isEmpty() && ConnectionType.valueOf(connectionValue) == ConnectionType.EDGE) {
                updateForEdge();
            } else {
                updateForLocal();
            }
        }

    }

    private void updateForLocal() {
         // When the factory returns null, visibility and the ID are left as they are, but the
         // click listener below is still replaced.
         NotifierDataStorage notifierDataStorage = (NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", getApplicationContext());
        if(notifierDataStorage!=null){
            // Hidden unless the local connection is disconnected; when disconnected
            // RefreshButtonFlag decides.
            if(!connectionManager.isDisconnected()) {
                refreshButton.setVisibility(View.GONE);
            }else {
                updateRefreshButtonVisibility();
            }
            // A pending reconnect hands the choice back to RefreshButtonFlag even after the hide
            // above; e.g. connected with a reconnect pending shows the button when the flag is
            // set.
            if (localConnectionManager.isReconnectPending()) {
                updateRefreshButtonVisibility();
            }
            showWatchId();
        }

        // Local clicks store the new ID in local notifier storage.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceId.generateWatchId();
                showWatchId();
               DeviceId.storeWatchId((NotifierDataStorage)DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", getApplicationContext()));
            }
        });
    }
    /**
     * The button is visible only while RefreshButtonFlag's flag is set.
     */
    private void updateRefreshButtonVisibility(){
        RefreshButtonFlag flagHolder = RefreshButtonFlag.getInstance();
        boolean isLogout = flagHolder.isShowRefreshButton();
       if(isLogout){
           refreshButton.setVisibility(View.VISIBLE);
       }else {
           refreshButton.setVisibility(View.GONE);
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
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,new IntentFilter("CONNECTION_STATUS"));
        // Listeners are set before refreshHomeScreen, on every resume; onPause removes the
        // receiver but leaves them attached.
        setConnectionListeners();
        refreshHomeScreen();
    }
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

}
