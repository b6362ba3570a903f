/*
 * Shows the edge connection screen on the watch: stored edge credentials, Wi-Fi and Bluetooth
 * details, the connection status text, and a set of buttons whose visibility follows the UI state
 * of the inherited edgeConnectionManager. onCreate binds the views, draws once and records EDGE as
 * the active connection type. onResume installs a connection listener, and its callbacks redraw
 * everything through showDetails. The button handlers change the manager's state and then redraw
 * the buttons through updateConnectionState, which picks one of three control layouts from the
 * manager's UI state.
 */
package com.siemens.notifier.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.application.WearApplication;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.SimpleCallback;
import com.siemens.notifier.connectivity.DemoPopup;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;

import javax.inject.Inject;

public class EdgeClientInformationActivity extends WatchBaseActivity {
    /**
     * Used only by showConnectionStatus; the other log calls use fixed tags.
     */
    private String logTag = EdgeClientInformationActivity.class.getName();
    private TextView connectionStatusText;
    private TextView wifiNameText;
    private TextView wifiStrengthText;
    private TextView bluetoothText;
    private FloatingActionButton disconnectFab;
    private FloatingActionButton reconnectFab;
    private FloatingActionButton logoutFab;
    private FloatingActionButton cancelReconnectionFab;
    private ProgressBar progressBar;
    private LinearLayout reconnectingLayout;
    private FrameLayout reconnectionFrame;
    /**
     * Null until the inject call in onCreate, and reused by every showLogoutDialog call.
     */
    @Inject
    public DemoPopup logoutHandler;


    /**
     * All five predicates guard on getUiState() being non-null. With no UI state, each returns
     * false, so updateConnectionState reaches its final branch and leaves the buttons as they
     * were.
     */
    private boolean isReconnectingState() {
        if (edgeConnectionManager.getUiState() != null) {
            if (edgeConnectionManager.isReconnectingState()) {
                return true;
            }
        }
        return false;
    }

    private boolean isReconnectState() {
        if (edgeConnectionManager.getUiState() != null) {
            if (edgeConnectionManager.isReconnectState()) {
                return true;
            }
        }
        return false;
    }

    private boolean isDisconnectState() {
        if (edgeConnectionManager.getUiState() != null) {
            if (edgeConnectionManager.isDisconnectState()) {
                return true;
            }
        }
        return false;
    }

    private boolean isDisconnectFromReconnecting() {
        if (edgeConnectionManager.getUiState() != null) {
            if (edgeConnectionManager.isDisconnectFromReconnecting()) {
                return true;
            }
        }
        return false;
    }

    private boolean isDisconnectFromConnecting() {
        if (edgeConnectionManager.getUiState() != null) {
            if (edgeConnectionManager.isDisconnectFromConnecting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on every onResume, so the callbacks below are the ones handed to the manager while this
     * screen is in the foreground. Most of them end in showDetails, which redraws both the text
     * and the buttons.
     */
    private void registerConnectionListener() {
        edgeConnectionManager.setConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                Logger.log("Connectivity_Log", "onConnected in EdgeClientInformationActivity ");
                Logger.log("CONNECTION_STATUS", "Status " + edgeConnectionManager.getConnectionState());
                showDetails();
                // The toast appears only for a reconnect after a user-initiated disconnect; other
                // connects redraw silently.
                if (edgeConnectionManager.getReconnectMode().equals(com.siemens.notifier.util.ConnectionState.MANUAL_DISCONNECT)) {
                    ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.connected_toast));

                }
            }

            @Override
            public void onDisconnected() {
                Logger.log("Connectivity_Log", "onDisconnected in EdgeClientInformationActivity " + edgeConnectionManager.getUiState());
                Logger.log("CONNECTION_STATUS", "Status " + edgeConnectionManager.getConnectionState());
                // Unlike onConnected, every disconnect shows a toast, whatever the reconnect mode.
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.disconnected_toast));
                showDetails();
            }

            // Only logs. The reconnecting spinner is shown by updateConnectionState, not by this
            // callback.
            @Override
            public void onReconnecting() {
                Logger.log("Connectivity_Log", "onCancelled in EdgeClientInformationActivity ");
            }

            @Override
            public void onLogout() {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirementsonSessionExpired");
            }

            @Override
            public void onError(String errorMessage) {
                Logger.log("Connectivity_Log", "onError errorMessage in EdgeClientInformationActivity " + errorMessage + edgeConnectionManager.getUiState());
                // A null message skips the toast, but the screen is still redrawn.
                if (errorMessage!=null) {
                    ToastUtils.showCenteredToast(getApplicationContext(),errorMessage);
                }
                showDetails();

            }
        });
    }

    /**
     * The logout button is shown or hidden by none of the three layout methods, so it keeps its
     * layout visibility. The main buttons use the FAB hide and show calls, while the cancel button
     * and overlay use setVisibility.
     */
    private void showConnectedControls() {
        reconnectFab.hide();
        disconnectFab.show();
        reconnectingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        cancelReconnectionFab.setVisibility(View.GONE);
        reconnectionFrame.setVisibility(View.GONE);
    }

    private void showDisconnectedControls() {
        disconnectFab.hide();
        reconnectFab.show();
        reconnectingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        cancelReconnectionFab.setVisibility(View.GONE);
        reconnectionFrame.setVisibility(View.GONE);
    }

    private void showReconnectingControls() {
        // The tint is set again each time the spinner is shown. getColor gets a null theme, so the
        // color resource is resolved without a theme.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_progressbar_grey, null)));
        reconnectingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        cancelReconnectionFab.setVisibility(View.VISIBLE);
        reconnectionFrame.setVisibility(View.VISIBLE);
        reconnectFab.hide();
        disconnectFab.hide();
    }

    /**
     * Confirming logs out of the edge device and leaves; declining only dismisses the dialog and
     * shows a toast.
     */
    private void showLogoutDialog() {
        // The dialog is rebuilt and both listeners are set again before show, so each call shows a
        // fresh dialog.
        logoutHandler.createDialog(this);
        logoutHandler.setTitle(R.string.logout_title);
        logoutHandler.setDescription(R.string.logout_description);
        logoutHandler.setAgreeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutHandler.dismiss();
                // The device is disconnected before logoutAndFinish runs, so logging out first
                // ends the live connection.
                disconnectEdgeDevice(true);
                logoutAndFinish();
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.confirmed_toast));
            }
        });

        logoutHandler.setDisagreeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutHandler.dismiss();
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.cancelled_toast));
            }
        });
        logoutHandler.show();
    }

    protected void showConnectionStatus() {
        Logger.log(logTag, "connectionStateManager.getmConnectionStatus(): " + edgeConnectionManager.getConnectionState());
        // Only the connected and disconnected cases change the text; any other state leaves the
        // previous text in place.
        if (edgeConnectionManager.isConnected()) {
            connectionStatusText.setText(getResources().getString(R.string.connected));
        } else if (edgeConnectionManager.isDisconnected()) {
            connectionStatusText.setText(getResources().getString(R.string.disconnected));
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }

    /**
     * Picks buttons from isConnected alone. showDetails then refines this through
     * updateConnectionState.
     */
    public void showInitialControls() {
        // Uses the connection flag rather than the UI state, so it works before any UI state
        // exists. Example: on a fresh onCreate with a null UI state, updateConnectionState changes
        // nothing, so these buttons stay.
        if (edgeConnectionManager.isConnected()) {
            showConnectedControls();

        } else {
            showDisconnectedControls();
        }
    }

    protected void storeEdgeConnectionType() {
        // Runs on each onCreate and stores the EDGE enum name under the ACTIVE_CONNECTION_TYPE
        // string.
        new PreferenceStore(getApplicationContext()).saveString(ConnectionType.EDGE.name(), "ACTIVE_CONNECTION_TYPE");
    }

    @Override
    public void onCode(int code) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");

    }

    /**
     * Expiry action, pending reconnect and reconnect state are cleared before the refresh, so
     * updateConnectionState sees the post-cancel state.
     */
    public void cancelReconnection(View view) {
        // The id check means clicks from any other view are ignored.
        if (view.getId() == R.id.cancel_reconnection) {
            edgeConnectionManager.setCallback((SimpleCallback) null);
            edgeConnectionManager.cancelEdgeConnectionRequest();
            edgeConnectionManager.changeUiState();
            updateConnectionState();
        }
    }

    // Shows the reconnecting, disconnected or connected controls for the current state
    public void updateConnectionState() {
        Logger.log("Connectivity_Log", "EdgeClientInformationActivity:UpdateConnectionState :: " + edgeConnectionManager.getUiState());

        // The branch order matters. Reconnecting wins first. Then the reconnect state and the two
        // disconnect-from states all show the disconnected buttons, so a cancelled connect or
        // reconnect offers reconnect again. The disconnect state shows the connected buttons,
        // which offer disconnect.
        if (isReconnectingState()) {
            Logger.log("Connectivity_Log", "Reconnecting State******* ");
            showReconnectingControls();
        } else if (isReconnectState() || isDisconnectFromReconnecting() || isDisconnectFromConnecting()) {
            showDisconnectedControls();
        } else if (isDisconnectState()) {
            showConnectedControls();
        } else {
            Logger.log("SonarQube_Log", "Unsupported Operation");
        }
    }

    /**
     * Must run after setContentView; before that, findViewById has no layout to search and returns
     * null.
     */
    protected void bindViews() {
        connectionStatusText = findViewById(R.id.edge_client_connection_status);
        wifiNameText = findViewById(R.id.client_info_wifi_name_value);
        wifiStrengthText = findViewById(R.id.client_info_wifi_strength_value);
        bluetoothText = findViewById(R.id.client_info_bluetooth_value);
        disconnectFab = findViewById(R.id.fab_disconnect);
        reconnectFab = findViewById(R.id.fab_reconnect);
        logoutFab = findViewById(R.id.fab_logout);
        progressBar = findViewById(R.id.edge_cancel_enable_ProgressBar);
        reconnectingLayout = findViewById(R.id.reconnecting_enable_layout);
        cancelReconnectionFab = findViewById(R.id.cancel_reconnection);
        reconnectionFrame = findViewById(R.id.edge_Reconnection_FrameLayout);
    }

    /**
     * Returns null when the factory gives no storage, and showDetails then leaves the credential
     * fields untouched. The cast assumes the EDGE_DATA_STORAGE key always yields an
     * EdgeDataStorage.
     */
    protected EdgeCredentials loadCredentials() {
        EdgeDataStorage dataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", getApplicationContext());
        if (dataStorage != null) {
            return dataStorage.load();
        }
        return null;
    }

    public void launchHomeScreenActivity(View view) {
        // finish removes this screen, so pressing back on the home screen does not return here.
        Intent intent = new Intent(getBaseContext(), HomeScreenActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Injection must run before anything uses logoutHandler. bindViews must run
     * before showInitialControls and showDetails, which dereference the view
     * fields it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_edge_client_details);
        ((WearApplication) getApplication()).getAppComponent().inject(this);
        // Ambient mode and the notification popup are enabled before any view is drawn.
        setAmbientEnabled();
        enableNotificationPopup();

        // The permission is requested only when it is missing. showDetails below still runs at
        // once, so the Wi-Fi text may first be drawn without permission and then be filled again
        // when the grant arrives.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }
        bindViews();
        showInitialControls();
        showDetails();
        // Stored only after the first draw; nothing above reads this preference.
        storeEdgeConnectionType();
    }

    /**
     * The edge device is disconnected first. The MANUAL_DISCONNECT reason is what
     * makes the next connect show the connected toast.
     */
    public void onEdgeDisconnect(View view) {
        if (view.getId() == R.id.fab_disconnect) {
            // Passes false, whereas logout passes true. The connection stays open for a later
            // onReconnect, not for logout.
            disconnectEdgeDevice(false);
            edgeConnectionManager.setReconnectModeValue(com.siemens.notifier.util.ConnectionState.MANUAL_DISCONNECT);
            // Clearing the callback here matches cancelReconnection, so no earlier callback stays
            // attached after a manual disconnect.
            edgeConnectionManager.setCallback((SimpleCallback) null);
        }

    }

    /**
     * The view is not checked here, unlike the other click handlers, so any view wired to it opens
     * the dialog.
     */
    public void onLogout(View view) {
        showLogoutDialog();
    }

    public void onReconnect(View view) {
        if (view.getId() == R.id.fab_reconnect) {
            // Three checks stack. The connection state must be DISCONNECTED or SESSION_EXPIRED,
            // the isDisconnected flag must hold, and the UI state is moved to RECONNECTING only
            // when it is the reconnect or session-expired state. In any other UI state, connect
            // still runs, but no spinner is forced.
            if (edgeConnectionManager.getConnectionState().equals(ConnectionState.DISCONNECTED) || edgeConnectionManager.getConnectionState().equals(ConnectionState.SESSION_EXPIRED)) {
                Logger.log("Connectivity_Log", "ConnectionStateUI " + edgeConnectionManager.getUiState());
                if (edgeConnectionManager.isDisconnected()) {
                    Logger.log("Connectivity_Log", "onReconnect connect ");
                    if (edgeConnectionManager.isReconnectState() || edgeConnectionManager.isSessionExpired()) {
                        edgeConnectionManager.setConnectionUiStateValue(ConnectionAction.RECONNECTING);
                    }
                    // The redraw runs before connect, so the spinner is already up while the
                    // connection attempt starts.
                    updateConnectionState();
                    edgeConnectionManager.connect(null, true);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. An empty grantResults, as when the request is
        // interrupted, is skipped, and only the first result is checked even when several
        // permissions were asked for.
        if (requestCode == 1) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Refreshes only the Wi-Fi fields; the rest of the screen keeps what showDetails
                // last drew.
                setWifiInfoText(wifiNameText, wifiStrengthText);
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.permission_granted));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set before the refresh and the receiver registration, so a connection
        // event arriving during resume already reaches this screen.
        registerConnectionListener();
        refreshHomeScreen();
        // The inherited refreshReceiver listens for local broadcasts with the CONNECTION_STATUS
        // action, so status changes sent inside the app also reach this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        showDetails();
    }

    protected void showDetails() {
        // Credentials are loaded from storage again on every redraw, so each listener callback and
        // each resume reads the stored values afresh.
        EdgeCredentials edgeCredentials = loadCredentials();
        if (edgeCredentials != null) {
            TextView dataSourceText = findViewById(R.id.data_source);
            dataSourceText.setText("Edge Notifier Server");
            TextView ipText = findViewById(R.id.notifier_server_IP);
            ipText.setText(edgeCredentials.getIpAddress());
            TextView userNameText = findViewById(R.id.user_name);
            userNameText.setText(edgeCredentials.getUserName());
        }
        TextView versionText = findViewById(R.id.edge_client_version);
        versionText.setText("01.00.00.05");
        setWifiInfoText(wifiNameText, wifiStrengthText);
        setBluetoothInfoText(bluetoothText);
        showConnectionStatus();
        // Runs last, so its choice of buttons overrides the one made by showInitialControls in
        // onCreate whenever a UI state exists.
        updateConnectionState();
    }

}
