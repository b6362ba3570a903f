/*
 * Runs a server health check and shows its result next to the Wi-Fi, Bluetooth, version and device
 * id rows. Each onResume calls runHealthCheck, which starts a 10 second loading timer and, when
 * the connection manager is not connected, starts a health check with a MessageListener built
 * here. The listener's onMessage or onError cancels the timer and shows the list; if neither
 * arrives first, the timer's onFinish cleans up the handshake and shows the list. A JSON reply's
 * server version passes through the serverResponse field to showVersions. Wi-Fi and Bluetooth
 * change callbacks refresh their rows and may show a dialog that either opens settings or reruns
 * the check.
 */
package com.siemens.notifier.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.callback.ActionCallback;
import com.siemens.notifier.callback.IntCallback;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.HandshakeManager;
import com.siemens.notifier.connection.MessageListener;
import com.siemens.notifier.connectivity.BluetoothHelper;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.connectivity.WifiHelper;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.storage.ServerInfo;
import com.siemens.notifier.util.NotifierPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which handles the health check of the server
 *
 */

public class HealthCheckActivity extends WatchBaseActivity implements ActionCallback,  IntCallback {

    /**
     * These view fields are assigned in bindViews, which onCreate calls after setContentView, so
     * they are still null before that call.
     */
    TextView serverReachableValue, bluetoothLabelValue, clientVersionValue, wifiNameValue, deviceIdValue, serverVersionValue, healthCheckDisplay, wifiStrengthValue;
    WifiManager wifiManager;
    /**
     * Read once in bindViews, and only when the Wi-Fi system service is available; nothing later
     * in this class refreshes it.
     */
    WifiInfo wifiInfo;
    RelativeLayout loadingLayout;
    ScrollView scrollBar;
    Dialog permissionDialog;
    /**
     * Created in bindViews; the loading timer's onFinish uses it to clean up a health check that
     * got no reply within 10 seconds.
     */
    private HandshakeManager healthCheckManager;
    //          COMM. Server Connection
    private MessageListener connectionCallback = null;
    /**
     * Null whenever no timer is running, because cancelLoadingTimer clears it after cancelling.
     */
    CountDownTimer loadingTimer = null;
    /**
     * Holds the last server version from a health-check reply; an empty string means "not
     * detected". showVersions clears it after each display.
     */
    String serverResponse = "";
    String logTag = HealthCheckActivity.class.getName();

    /**
     * Shows the client version and the last reported server version
     */
    private void showVersions() {

        // Hard-coded client version, the same text HelpActivity shows as its app version.
        clientVersionValue.setText("01.00.00.05");

        // An empty value, which is both the starting state and the state after each display, shows
        // the not-detected text. runHealthCheck calls this before any reply, so the server version
        // reads not detected until handleHealthCheckResponse supplies one.
        if (serverResponse.equals("")) {
            serverVersionValue.setText(getResources().getString(R.string.server_not_detected));
        } else {
            serverVersionValue.setText(serverResponse);
        }
        serverResponse = "";

    }
    /**
     * Method to show the stored device id
     */
    private void showDeviceId() {
        // The storage is looked up by key; if it or its saved connection data is null, the device
        // id row keeps whatever text it already had.
        NotifierDataStorage notifierDataStorage = (NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", getApplicationContext());
        if (notifierDataStorage != null) {
            ServerInfo connectionData = notifierDataStorage.readConnectionData();
            if (connectionData != null) {
                String deviceId = connectionData.getDeviceId();
                deviceIdValue.setText(deviceId);
            }
        }
    }

    /**
     * Starts the loading timer and connects to the server if not yet connected
     */
    private void startHealthCheck() {

        // The timer starts whether or not a connection is attempted, so onFinish still shows the
        // list after 10 seconds when the manager is already connected and no listener is
        // registered.
        startLoadingTimer();

        // Only a manager that is not connected gets a new health check; when connected, no reply
        // updates the server rows in this run.
        if (connectionManager.getState() != ConnectionManager.ConnectionState.CONNECTED) {

            // The server address is read from the stored preference under CURRENT_IP_KEY.
            NotifierPreferences clsPreference = new NotifierPreferences(getApplicationContext());
            String strServerIP = clsPreference.getString("CURRENT_IP_KEY");
            Logger.log(logTag, "connectingToServer " + strServerIP);
            connectionCallback = createConnectionCallback();
            if (connectionManager != null) {
                connectionManager.startHealthCheck(this.getApplicationContext(), strServerIP, connectionCallback);
            }
        }
    }

    /**
     * Method to show the loading layout and hide the list
     */
    private void showLoading() {

        // The disagree button calls this before rerunning the check; showList reverses both
        // visibilities.
        scrollBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Method to show the list and hide the loading layout
     */
    private void showList() {

        scrollBar.setVisibility(View.VISIBLE);  // show your scrollBar activity contents
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Method to start a 10 second timer after which the health check is cleaned up and the list is shown
     */
    private void startLoadingTimer() {
        Logger.log(logTag, "LoadingTimer");
        // A timer still running from an earlier check is cancelled, so only this check's timer
        // ends it.
        cancelLoadingTimer();
        // 10000 ms in total with 1000 ms ticks; onTick does nothing, so only onFinish has an
        // effect.
        loadingTimer = new CountDownTimer(10000, 1000L) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                Logger.log(logTag, "onFinish called.");

                // Reached only when neither onMessage nor onError cancelled the timer first, that
                // is, when the check got no reply within 10 seconds.
                if (healthCheckManager != null) {
                    healthCheckManager.cleanupHealthCheck();
                }
                showList();
            }
        };

        if (loadingTimer != null) {
            loadingTimer.start();
        }
    }

    /**
     * Method to show the dialog asking for the connection permission
     */
    private void showPermissionDialog() {
        // Returns early while a dialog is showing, so repeated Wi-Fi or Bluetooth change events do
        // not stack dialogs.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new Dialog(this);
        permissionDialog.setContentView(R.layout.custom_layout);
        // Not cancelable, so the user has to pick one of the two buttons.
        permissionDialog.setCancelable(false);
        permissionDialog.show();

        TextView textView = permissionDialog.findViewById(R.id.demo_popup_text);
        textView.setText(getResources().getString(R.string.connection_permission_request));
        FloatingActionButton disagreeButton = permissionDialog.findViewById(R.id.popup_disagree);
        FloatingActionButton agreeButton = permissionDialog.findViewById(R.id.popup_agree);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agree closes this activity and opens SettingsActivity with the extra that marks
                // it as launched from here.
                permissionDialog.dismiss();
                finish();
                openSettingsFromHealthCheck();
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.confirmed_toast));
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagree stays on this screen: it shows the loading layout and runs the whole
                // check again, including a new 10 second timer.
                permissionDialog.dismiss();
                showLoading();
                runHealthCheck();
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.cancelled_toast));
            }
        });
    }

    /**
     * Method to show the permission dialog when Wi-Fi is not disabled and Bluetooth is not enabled
     */
    private void askPermissionIfNeeded() {
        String ssid = WifiHelper.getInstance(getApplicationContext()).getSsid();
        boolean bluetoothCheck = BluetoothHelper.getInstance(getApplicationContext()).isBluetoothEnabled();
        // The dialog appears only when the reported SSID differs from the wifi-disabled text and
        // Bluetooth is off. For example, connected Wi-Fi with Bluetooth off shows it, while
        // Bluetooth on never does.
        if (!ssid.equals(getResources().getString(R.string.wifi_disabled)) && !bluetoothCheck) {
            showPermissionDialog();
        }
    }

    /**
     * Method to open setting intent
     */
    private void launchIntent(Intent intent) {
        startActivity(intent);

    }

    /**
     * Method to create the callback for the server connection
     */
    MessageListener createConnectionCallback() {
        return new MessageListener() {
            @Override
            public void onMessage(String message) {
                Logger.log(logTag, "=============  ON successful connection settings activity =============" + message);
                // The reply updates the rows first. The timer is then cancelled so that onFinish
                // does not also clean up the handshake or show the list a second time.
                handleHealthCheckResponse(message);
                cancelLoadingTimer();
                showList();

            }

            @Override
            public void onError(String message) {
                Logger.log(logTag, "\n\n\n =============  ON ERROR  BEGINS =============  \n\n");
                String logMessage = "ConnectionManager::getConnectionCallback onError callback : ";
                Logger.log(logTag, logMessage);
                // An error marks the server unreachable and ends the loading state the same way a
                // reply does.
                showServerNotReachable();
                cancelLoadingTimer();
                showList();
            }

            @Override
            public void onConnected() {
                Logger.log(logTag, "\n\n\n =============  ON CONNECTED =============  \n\n");
            }

            @Override
            public void onDisconnected() {
                Logger.log(logTag, "=============  ON DISCONNECTED =============");
            }

            @Override
            public void onReconnecting() {

            }

            @Override
            public void onLogout() {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements" + "onSessionExpired");
            }
        };
    }


    /**
     * Method to cancel the loading timer
     */
    public void cancelLoadingTimer() {

        // Calling this again does nothing because the field is cleared here, and the null field is
        // how startLoadingTimer finds no earlier timer to stop.
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }


    }

    /**
     * Method to open the settings screen launched from the health check
     */
    public void openSettingsFromHealthCheck() {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        // The boolean extra tells SettingsActivity that this screen launched it.
        intent.putExtra("LAUNCHED_FROM_HC_ACTIVITY", true);
        startActivity(intent);
    }

    @Override
    public void onWifiStateChanged(int checkUpdate) {
        super.onWifiStateChanged(checkUpdate);
        // Once the base class has handled the change, the Wi-Fi rows are refreshed and the
        // permission dialog may be shown.
        setWifiInfoText(wifiNameValue, wifiStrengthValue);
        askPermissionIfNeeded();

    }

    /**
     * Expects a reply such as {"HEALTH_CHECK_RESPONSE":"Response","NOTIFIER_VERSION":"2.0"}. The
     * display, server version and reachable rows change only when both keys exist, the status
     * equals Response and the version is non-empty; with that example the server version row shows
     * 2.0. Any other reply, including malformed JSON, leaves the rows unchanged.
     */
    public void handleHealthCheckResponse(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);

            if (jsonResponse.has("HEALTH_CHECK_RESPONSE") && jsonResponse.has("NOTIFIER_VERSION")) {
                String healthCheck = jsonResponse.getString("HEALTH_CHECK_RESPONSE");
                String notifier = jsonResponse.getString("NOTIFIER_VERSION");
                Logger.log(logTag, " response  " + notifier);
                Logger.log(logTag, " response  " + healthCheck);
                if (healthCheck.equals("Response") && !notifier.isEmpty()) {
                    healthCheckDisplay.setText(getResources().getString(R.string.health_check_response_text));
                    // Set before showVersions, which shows this value and then clears it.
                    serverResponse = notifier;
                    showVersions();
                    serverReachableValue.setText(R.string.bluetooth_server_yes);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCode(final int messageId) {
        Logger.log("SonarQube_Log","No need to implementation here as per current requirements");
    }

    /**
     * Called from onCreate after setContentView, so findViewById can resolve the layout's views;
     * the handshake manager used by the timer is also created here.
     */
    public void bindViews() {
        healthCheckDisplay = findViewById(R.id.healthCheckDisplayTextView);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }

        serverReachableValue = findViewById(R.id.server_reachable_Value);
        bluetoothLabelValue = findViewById(R.id.bluetooth_label_value);
        clientVersionValue = findViewById(R.id.client_version_value);
        wifiNameValue = findViewById(R.id.wifi_name_value);
        wifiStrengthValue = findViewById(R.id.wifi_strength_value);
        serverVersionValue = findViewById(R.id.server_version_Value);
        deviceIdValue = findViewById(R.id.device_id_value);
        loadingLayout =  findViewById(R.id.healthCheckLoadingLayout);
        scrollBar = findViewById(R.id.healthCheckListScrollBar);
        healthCheckManager = new HandshakeManager();
    }

    public void showServerNotReachable() {

        // The null check covers calls made before bindViews has run.
        if (healthCheckDisplay != null) {
            healthCheckDisplay.setText(getResources().getString(R.string.health_check_text));
            serverReachableValue.setText(R.string.bluetooth_server_no);
        }
    }

    @Override
    public void onBluetoothStateChanged() {
        // Refreshes only the Bluetooth row, then checks again whether the permission dialog is
        // needed.
        setBluetoothInfoText(bluetoothLabelValue);
        askPermissionIfNeeded();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_check);
        setAmbientEnabled();
        disableNotificationPopup();
        // Registers this activity as Bluetooth and wifi listener; onDestroy sets both back to
        // null.
        ComponentRegistry.getInstance().setBluetoothListener(this);
        ComponentRegistry.getInstance().setWifiListener(this);

        // Location permission is requested only when it is not yet granted;
        // onRequestPermissionsResult handles the answer for request code 1.
        if (ActivityCompat.checkSelfPermission(HealthCheckActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }

        // Views are bound here in onCreate, so they exist before onResume runs the health check.
        bindViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the two listeners set in onCreate.
        ComponentRegistry.getInstance().setBluetoothListener(null);
        ComponentRegistry.getInstance().setWifiListener(null);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver stays registered only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted result for request code 1 refreshes the Wi-Fi rows and shows a toast;
        // denied results and other codes do nothing here.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setWifiInfoText(wifiNameValue, wifiStrengthValue);
            ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.permission_granted));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBatteryIcon();
        // Each resume reruns the full check, including a new 10 second timer.
        runHealthCheck();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("CONNECTION_STATUS"));
    }

    /**
     * Method to open setting intent
     */
    public void openBluetoothSettings(View view) {

        Intent bluetoothSettings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        launchIntent(bluetoothSettings);
    }

    /**
     * Method to open setting intent
     */
    public void openWiFiSettings(View view) {

        Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        launchIntent(wifiSettings);
    }

    /**
     * Starts the timer and connection first, then fills the other rows. The server version shows
     * as not detected here because serverResponse is empty until a reply arrives through the
     * listener.
     */
    public void runHealthCheck() {
        startHealthCheck();
        setWifiInfoText(wifiNameValue, wifiStrengthValue);
        setBluetoothInfoText(bluetoothLabelValue);
        showVersions();
        showDeviceId();
    }
}
