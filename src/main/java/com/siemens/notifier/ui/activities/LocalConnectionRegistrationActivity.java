/*
 * Lets the user enter a server IPv4 address, validates it, saves it together with the device's
 * notifier id, and starts a local connection. The activity closes with a result once the
 * connection callbacks report success. onCreate restores any dialogs, binds the views, shows the
 * current id and pre-fills the last saved address. The save control runs validation and then
 * connect(), which sets the shared ConnectionStateHolder to CONNECTING and shows a blocking
 * progress dialog. The inherited onConnected, onError and onConnectionFailed callbacks dismiss
 * that dialog, and onConnected also records the LOCAL connection type and opens notification
 * settings.
 */
package com.siemens.notifier.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.siemens.notifier.R;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.storage.ServerInfo;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalConnectionRegistrationActivity extends BaseConnectionActivity implements View.OnClickListener {

    /**
     * A new instance is created by each showProgressDialog call, and the field stays null until
     * the first connect or restore, so every callback null-checks it before dismissing.
     */
    Dialog progressDialog;
    EditText serverIp;
    TextView invalidIpAddress;
    ImageView refreshIcon;
    /**
     * Created lazily on first use and then reused for every later showing.
     */
    AlertDialogHelper notifierIdDialog;
    LinearLayout saveLayout;
    /**
     * The application context, assigned in initialize; storage and preferences are opened with it
     * rather than with the activity.
     */
    Context context;
    private LocalConnectionManager connectionManager;
    private NotifierDataStorage notifierDataStorage;
    /**
     * The field text captured on the last save click; connect reads this value, not the view.
     */
    private String ipAddress;
    private TextView notifierDeviceId;

    /**
     * The navigation icon goes through finishWithResult, so toolbar back and system back return
     * the same result to the caller.
     */
    private void setupToolbar() {

        initToolbar(" ", R.drawable.ic_back_white_24px, Severity.NONE);
        showToolbar();
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

    }

    /**
     * Always returns RESULT_OK. CONNECTED_TO_SERVER is read from the connection manager at the
     * moment of finishing, and RESET_ADD_CONNECTION_DIALOG is always false.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("RESET_ADD_CONNECTION_DIALOG", false);
        intent.putExtra("CONNECTED_TO_SERVER", connectionManager.isConnected());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }


    @Override
    public void onClick(View v) {
        // Both the refresh icon and the save layout are registered with this listener in
        // bindViews, so the view id decides which one was tapped.
        int id = v.getId();
        if (id == R.id.refresh_notifier_id) {
            showNotifierIdDialog();
        } else if (id == R.id.save_local_conn_layout) {
            // When the nfr_testing resource flag is true, a storage permission request is issued
            // first; the connect attempt below does not wait for its answer.
            if (getResources().getBoolean(R.bool.nfr_testing))
                requestStoragePermission();
            ipAddress = serverIp.getText().toString();
            if (isValidIpAddress(ipAddress)) {
                invalidIpAddress.setVisibility(View.GONE);
                connect();
            } else {
                invalidIpAddress.setVisibility(View.VISIBLE);
            }
        }
    }

    private void requestStoragePermission() {

        Logger.log("Connectivity_Log", "SettingsActivity requestForStoragePermission  ");
        // Runtime permission requests exist only from API 23; on older levels nothing happens
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.log("Connectivity_Log", "SettingsActivity logConnectionDetailsInFile checkSelfPermission ");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);
                }
            } else {
                Logger.log("Connectivity_Log", "SettingsActivity logConnectionDetailsInFile permission granted ");

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.log("Connectivity_Log", "SettingsActivity::onRequestPermissionsResult::requestCode  "  + requestCode);

        // Request code 2 is the one passed in requestStoragePermission. A grant is only logged,
        // and a denial or cancellation changes nothing.
        if (requestCode == 2 ) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.log("nfr", "Storage Permission Granted ");
            }
        }
    }

    private void showNotifierDeviceId() {
        notifierDeviceId.setText(DeviceId.getWatchId());
    }

    /**
     * Pre-fills the address field from the last saved ServerInfo; if the storage or the saved data
     * is null, the field stays as the layout left it.
     */
    private void loadSavedIp() {
        NotifierDataStorage localNotifierDataStorage = (NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", context);
        if (localNotifierDataStorage != null) {
            ServerInfo serverInfo = localNotifierDataStorage.readConnectionData();
            if (serverInfo != null) {
                serverIp.setText(serverInfo.getIpAddress());
            }
        }
    }

    /**
     * Generates a new id, shows it, then persists it; the next connect builds its ServerInfo from
     * this new id.
     */
    private void regenerateNotifierId() {
        DeviceId.generateWatchId();
        notifierDeviceId.setText(DeviceId.getWatchId());
        DeviceId.storeWatchId((NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", context));
    }

    private void showNotifierIdDialog() {
        if (notifierIdDialog == null)
            notifierIdDialog = new AlertDialogHelper(this);
        notifierIdDialog.reset();
        notifierIdDialog.setTitle(R.string.unique_notifier_id);
        notifierIdDialog.setMessage(R.string.unique_notifier_id_msg);
        notifierIdDialog.setPositiveButton(R.string.unique_generate_notifier_id, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifierIdDialog.dismiss();
                // The dialog is dismissed before the id changes, so the regenerated value shows in
                // the screen's text view, not in an open dialog.
                regenerateNotifierId();
            }
        });
        notifierIdDialog.setNegativeButton(R.string.dialog_negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifierIdDialog.dismiss();
            }
        });
        notifierIdDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_connection_registration_layout);
        // Re-shows dialogs that were flagged as showing in onSaveInstanceState. The progress
        // dialog comes back only as a visual and no new connection is started.
        if (savedInstanceState != null) {
            restoreDialogs(savedInstanceState);
        }
        setupToolbar();
        // In two-pane mode, a touch outside the window does not close the activity.
        if (getResources().getBoolean(R.bool.twoPaneMode)) {
            setFinishOnTouchOutside(false);
        }
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys are written only for dialogs that exist, which is why restoreDialogs checks
        // containsKey before reading them.
        if (notifierIdDialog != null)
            outState.putBoolean("REFRESH_NOTIFIERID_DIALOG", notifierIdDialog.isShowing());
        if (progressDialog != null)
            outState.putBoolean("CONNECTION_PROGRESS_DIALOG", progressDialog.isShowing());
    }

    private void showProgressDialog() {
        // Builds a modal spinner with no title, a transparent background and a fixed 800×550 pixel
        // window. It cannot be cancelled by the user, so only the connection callbacks or
        // recreation remove it.
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.getWindow().setLayout(800, 550);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void bindViews() {
        refreshIcon = findViewById(R.id.refresh_notifier_id);
        notifierDeviceId = findViewById(R.id.notifier_device_id);
        refreshIcon.setOnClickListener(this);
        serverIp = findViewById(R.id.server_ip);
        serverIp.requestFocus();
        saveLayout = findViewById(R.id.save_local_conn_layout);
        saveLayout.setOnClickListener(this);
        invalidIpAddress = findViewById(R.id.invalid_ipAddress);
    }

    @Override
    public void onDisconnected() {
        // In two-pane mode the base class handling is skipped; the toast is shown in both modes.
        if (!getResources().getBoolean(R.bool.twoPaneMode)) {
            super.onDisconnected();
        }
        Log.d("Connectivity_Log", "LocalConnectionRegistrationActivity onDisconnected");
        Toast.makeText(this, R.string.disconnected_from_notifier_server, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected() {
        // The order is: dismiss the spinner, open notification settings, record LOCAL as the
        // connection type, then finish with the result.
        super.onConnected();
        Log.d("Connectivity_Log", "LocalConnectionRegistrationActivity onConnected");
        if (progressDialog != null)
            progressDialog.dismiss();
        openNotificationSettings();
        new ConnectionTypeStore(getApplicationContext()).setConnectionType(ConnectionType.LOCAL);
        finishWithResult();
    }

    @Override
    public void onError(String errorMsg) {
        super.onError(errorMsg);
        if (progressDialog != null)
            progressDialog.dismiss();
        // An empty message only dismisses the spinner without showing a dialog. The message is
        // dereferenced here, so it must be non-null.
        if (!errorMsg.isEmpty()) {
            Log.d("Connectivity_Log", "LocalConnectionRegistrationActivity onError" + errorMsg);
            showErrorDialog(errorMsg);
        }
    }

    @Override
    public void onConnectionFailed() {
        super.onConnectionFailed();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * The context must be set before loadSavedIp and connect use it, and the views must be bound
     * before the id and address are written into them.
     */
    public void initialize() {
        context = getApplicationContext();
        connectionManager = LocalConnectionManager.getInstance(getApplicationContext());
        // localConnectionManager is an inherited field; it gets the shared ConnectionStateHolder
        // whose UI state connect updates.
        localConnectionManager = ConnectionStateHolder.getInstance();
        bindViews();
        showNotifierDeviceId();
        loadSavedIp();
    }

    /**
     * The address goes to preferences and storage before the state check, so it is saved even when
     * no connection is started. A connection starts only from DISCONNECTED; in any other state the
     * click saves data but shows no progress.
     */
    private void connect() {
        Log.d("Connection", "initiate connect from PHone component");
        NotifierPreferences appPreferences = new NotifierPreferences(context);
        appPreferences.setString(ipAddress, "CURRENT_IP_KEY");
        notifierDataStorage = (NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", context);
        if (notifierDataStorage != null) {
            ServerInfo serverInfo = new ServerInfo(ipAddress, DeviceId.getWatchId());
            notifierDataStorage.saveConnectionData(serverInfo);
        }
        if (null != connectionManager) {
            if (connectionManager.getState() == ConnectionManager.ConnectionState.DISCONNECTED) {
                localConnectionManager.setState(ConnectionStateHolder.UiState.CONNECTING);
                connectionManager.connectToServer(ipAddress, true);
                showProgressDialog();
            }
        }
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(LocalConnectionRegistrationActivity.this, NotificationSettingsActivity.class);
        startActivity(intent);
    }

    private void restoreDialogs(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("REFRESH_NOTIFIERID_DIALOG") &&
                savedInstanceState.getBoolean("REFRESH_NOTIFIERID_DIALOG")) {
            if (notifierIdDialog != null && notifierIdDialog.isShowing())
                notifierIdDialog.dismiss();
            showNotifierIdDialog();
        }
        if (savedInstanceState.containsKey("CONNECTION_PROGRESS_DIALOG") &&
                savedInstanceState.getBoolean("CONNECTION_PROGRESS_DIALOG")) {
            // A progress dialog still showing from before is dismissed first, because
            // showProgressDialog overwrites the field with a new instance.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (!isFinishing()) {
                showProgressDialog();
            }
        }
    }

    /**
     * Each octet alternative covers part of the range: [01]?\d\d? covers 0–199 and allows leading
     * zeros ("010" passes), 2[0-4]\d covers 200–249, and 25[0-5] covers 250–255. matches()
     * requires the whole string to fit, so "1.2.3.4.5" fails.
     */
    private boolean isValidIpAddress(String ip) {
        String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(PATTERN);
        matcher = pattern.matcher(ip);
        return matcher.matches();
    }
}
