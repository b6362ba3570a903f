/*
 * Displays details of the current local connection: saved server IP and device ID, the user's
 * nickname and role, Bluetooth and Wi-Fi status, server and client versions, and a banner when
 * either side is below its minimum version. onCreate requests location permission if needed,
 * stores the local connection type, binds the Wi-Fi and Bluetooth views and reads the saved server
 * and Wi-Fi data in init. Each onResume installs a connection listener and fills the screen only
 * while the connection manager reports CONNECTED; otherwise it clears versions and goes back to
 * SettingsActivity, which is also where a disconnect leads, by button or by callback in the
 * foreground.
 */
package com.siemens.notifier.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connectivity.AppForegroundChecker;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationLogger;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.connectivity.VersionChecker;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.storage.ServerInfo;
import com.siemens.notifier.storage.SessionHolder;
import com.siemens.notifier.storage.UserSession;
import com.siemens.notifier.util.ConnectionState;
import com.siemens.notifier.util.NotifierPreferences;

/**
 * @category UI
 * Class for showing the details of the connected client and server
 */
public class ClientInformationActivity extends WatchBaseActivity {
    /**
     * The three text views are set in bindViews; wifiManager and wifiInfo are set in init.
     */
    TextView wifiNameView;
    TextView wifiStrengthView;
    TextView bluetoothView;
    WifiManager wifiManager;
    WifiInfo wifiInfo;

    LinearLayout serverUpdateLayout;
    TextView serverUpdateText;
    /**
     * Set only in init, and only when DataStorageFactory returns a storage object.
     */
    ServerInfo serverInfo;
    /**
     * Log tag, the fully qualified class name.
     */
    String tag=ClientInformationActivity.class.getName();

    /**
     * Shows the session's user role. It is skipped when there is no SessionHolder
     * instance.
     */
    private void showUserRole() {
        SessionHolder sessionStorage = SessionHolder.getInstance();

        if (sessionStorage != null) {
            String value = sessionStorage.getUserRole();

            TextView view = findViewById(R.id.connectedClientUserRoleValue);
            view.setText(value);
        }
    }
    private void showNickName() {
        UserSession userSession = UserSession.getInstance();

        // Same pattern as showUserRole: without a UserSession instance the nickname view keeps its
        // layout text.
        if (userSession != null) {
            String value = userSession.getNickName();

            TextView view = findViewById(R.id.connectedClientNickNameValue);
            view.setText(value);
        }
    }
    /**
     * serverInfo comes from init. When no server is saved, the IP and device
     * ID views keep their layout text.
     */
    private void showServerDetails() {

        if (serverInfo != null) {
            String value = serverInfo.getIpAddress();

            TextView valueView = findViewById(R.id.connectedClientServerIPValue);
            valueView.setText(value);

            value = serverInfo.getDeviceId();
            valueView = findViewById(R.id.connectedClientDeviceIDValue);
            valueView.setText(value);
        }
    }
    private void showServerOrClientUpdateAvailable() {
        Logger.log(tag, "showServerOrClientUpdateAvailable");

        // The banner is hidden first, so it also stays hidden when no VersionChecker instance
        // exists; this method runs from both init and onResume and recomputes it each time.
        serverUpdateLayout = findViewById(R.id.server_update_linear_layout);
        serverUpdateLayout.setVisibility(View.GONE);
        serverUpdateText = findViewById(R.id.serverUpdateTextView);

        VersionChecker versionChecker = VersionChecker.getInstance();
        if (versionChecker != null)
        {
            Logger.log(tag, "showServerOrClientUpdateAvailable Serverupdate :: "
                    + versionChecker.isServerBelowMinimum() + " Client Update ::" + versionChecker.isClientBelowMinimum());

            // The combined case is tested first because with both flags true the server-only
            // branch would also match. Example: server below minimum and client not gives the
            // server text; both false hides the banner.
            if (versionChecker.isServerBelowMinimum() && versionChecker.isClientBelowMinimum())
            {
                serverUpdateText.setText(getResources().getString(R.string.version_update_client_server));
                serverUpdateLayout.setVisibility(View.VISIBLE);
            }
            else if (versionChecker.isServerBelowMinimum())
            {
                serverUpdateText.setText(getResources().getString(R.string.version_update_server));
                serverUpdateLayout.setVisibility(View.VISIBLE);
            }
            else if (versionChecker.isClientBelowMinimum())
            {
                serverUpdateText.setText(getResources().getString(R.string.version_update_client));
                serverUpdateLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                serverUpdateLayout.setVisibility(View.GONE);
            }
        }

    }
    /**
     * Clears the version information and returns to the settings screen
     */
    private void returnToSettings() {
        // Versions are cleared before leaving, so VersionChecker no longer holds this connection's
        // server and client versions when the next screen starts.
        clearVersions();
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);

        startActivity(intent);
        finish();
    }
    /**
     * Registers the connection listener that leaves this screen when the app is in foreground
     */
    private void setDisconnectListener() {
        Logger.log("Connectivity_Log","setCallBackForChangingUi in  ClientInformationActivity  Activity " );
        // The listener is replaced on every onResume. Only onDisconnected acts: when the app is in
        // the foreground it clears the versions and returns to the settings screen. The other
        // callbacks only log.
        connectionManager.setListener(new ConnectionListener() {
            @Override
            public void onDisconnected() {

                AppForegroundChecker appForegroundChecker = new AppForegroundChecker();

                boolean isAppForeground = appForegroundChecker.isAppInForeground(getApplicationContext());
                Logger.log("Connectivity_Log","ClientInformationActivity :  Received onDisconnected() isAppForeground " +isAppForeground);

                // When the disconnect arrives in the background nothing happens here, but onResume
                // returns to settings whenever the state is not CONNECTED.
                if (isAppForeground) {
                    returnToSettings();
                }

            }
            @Override
            public void onError(String errorMessage) {
                Logger.log("Connectivity_Log","onError errorMessage in ClientInformationActivity Activity " +errorMessage);
            }
            @Override
            public void onConnected() {
                Logger.log("Connectivity_Log","ClientInformationActivity: Received onConnected()");
            }
            @Override
            public void onReconnecting(){
                Logger.log("Connectivity_Log","ClientInformationActivity onCancelled ");
            }

            @Override
            public void onLogout() {

                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements" + "onSessionExpired");
            }
        });
    }
    /**
     * Shows the server version
     */
    private void showServerVersion() {
        TextView valueView = findViewById(R.id.client_info_server_version_value);

        String  value = VersionChecker.getInstance().getServerVersion();

        if (!value.isEmpty())
        {
            value = value.equals("1.0.1") ? "1.0.1.0" : value;
        }
        else
        {
            value = getResources().getString(R.string.server_not_detected);
        }

        valueView.setText(value);
    }
    private void showClientVersion() {
        // The client version is a literal in this method, not read from the installed package at
        // runtime.
        String value = "01.00.00.05";

        TextView valueView = findViewById(R.id.client_info_client_version_value);
        valueView.setText(value);
    }
    private void clearVersions () {
        VersionChecker versionChecker = VersionChecker.getInstance();

        if (versionChecker != null) {
            versionChecker.clearVersions();
        }
    }
    /**
     * Finds the wifi and bluetooth text views
     */
    private void bindViews() {
        // These views must be looked up before showDetails or a permission result writes
        // to them. onCreate calls this before onResume.
        wifiNameView = findViewById(R.id.client_info_wifi_name_value);
        wifiStrengthView = findViewById(R.id.client_info_wifi_strength_value);
        bluetoothView = findViewById(R.id.client_info_bluetooth_value);
    }
    @Override

    public void onCode(int code) {
        // No need to implementation here as per current requirements
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }
    /**
     * Display server ip, device id, nick name, user role, wifi, bluetooth and version information
     */
    public void showDetails() {

        // Reads serverInfo and the Wi-Fi fields that init set in onCreate.
        showServerDetails();
        showNickName();
        showUserRole();
        setBluetoothInfoText(bluetoothView);
        setWifiInfoText(wifiNameView, wifiStrengthView);
        showServerVersion();
        showClientVersion ();
    }
    /**
     * Reads the saved server, the connection state holder and the wifi information
     */
    public void init() {
        Logger.log(tag, "init()");

        showServerOrClientUpdateAvailable();

        final NotifierDataStorage dataStorage = (NotifierDataStorage) DataStorageFactory
                .createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", getApplicationContext());

        if (dataStorage != null) {
            // If the factory returns null, serverInfo keeps its previous value, which is null on
            // first creation.
            serverInfo = dataStorage.readConnectionData();   //Get Saved Server
        }


        // localConnectionManager gets the ConnectionStateHolder singleton; it is a different field
        // from the connectionManager used in onResume and onDisconnectClick.
        localConnectionManager = ConnectionStateHolder.getInstance();

        wifiManager = (WifiManager) getApplicationContext().
                getSystemService(WIFI_SERVICE);

        // When no WifiManager is available, wifiInfo stays null.
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
    }

    /**
     * Stores local as the active connection type
     */
    protected void storeLocalConnectionType() {
        NotifierPreferences notifierPreferences = new NotifierPreferences(getApplicationContext());
        notifierPreferences.setString(ConnectionType.LOCAL.name(), "ACTIVE_CONNECTION_TYPE");
    }
    /**
     * @param v
     * launch home screen
     */
    public void launchHomeScreen(View v) {
        Intent intent = new Intent(getBaseContext(), HomeScreenActivity.class);
        // Calling finish before startActivity is harmless: the activity is torn down only after
        // this method returns.
        finish();

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_client_details);
        setAmbientEnabled();
        enableNotificationPopup();
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }

        // Runs on every creation, before onResume checks the connection, so the local type is
        // stored even when onResume then sends the user back to settings.
        storeLocalConnectionType();

        bindViews();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * @param v
     * on click of disconnect
     */
    public void onDisconnectClick(View v) {

        // The expiry action is cleared before the manual disconnect, and returnToSettings is
        // called here directly instead of relying on the listener's onDisconnected.
        connectionManager.setExpiryAction(null);
        connectionManager.disconnect(ConnectionState.MANUAL_DISCONNECT);

        // nfr_testing is a boolean resource; only when it is true is the manual disconnect written
        // to NotificationLogger.
        if (getResources().getBoolean(R.bool.nfr_testing)) {
            NotificationLogger.logText("Manually Disconnected ");
        }

        ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.disconnected_toast));
        returnToSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // Only request code 1 with a granted first result is handled, and only the Wi-Fi
                // texts are redrawn; Android hides the Wi-Fi network name from apps without
                // location permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWifiInfoText(wifiNameView, wifiStrengthView);
                    ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.permission_granted));
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        showServerOrClientUpdateAvailable();
        setDisconnectListener();
        // If the manager reports anything but CONNECTED, the details are skipped and
        // returnToSettings clears versions and finishes this screen.
        if(connectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
            showDetails();
        }else{
            returnToSettings();
        }
        refreshHomeScreen();
    }
}
