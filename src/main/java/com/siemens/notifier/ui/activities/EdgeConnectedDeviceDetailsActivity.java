/*
 * Shows the saved Edge server address and user name with the live connection status, and lets the
 * user disconnect, reconnect or log out. The state callbacks setConnectedUiState,
 * setDisconnectedUiState and setReconnectingUiState repaint the status text and the toggle button
 * and share the edgeConnectionManager field assigned in onCreate. Each button layout is disabled
 * when clicked and enabled again by a state callback or by cancelling the logout dialog. Whether
 * the logout dialog is showing is saved with the instance state and the dialog is shown again
 * after recreation. Every exit through back or the toolbar goes through finishWithResult.
 */
package com.siemens.notifier.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.siemens.notifier.R;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.util.AccountCleaner;
import com.siemens.notifier.util.ConnectionState;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;

/**
 * An Activity that presents the details of the connected edge connection. Shows the logout dialog and
 * clears the existing edge storage.
 */
public class EdgeConnectedDeviceDetailsActivity extends BaseConnectionActivity {


    private TextView serverIpText;
    private TextView usernameText;
    private TextView connectivityStatusText;
    private TextView disconnectReconnectText;
    private LinearLayout disconnectReconnectLayout;
    private LinearLayout deleteLayout;
    /**
     * Created on first use by showLogoutDialog and reused for every later showing.
     */
    private AlertDialogHelper logoutDialog;
    /**
     * Bundle key written by onSaveInstanceState and read in onCreate.
     */
    private String logoutDialogKey = "LOGOUT_DIALOG";


    private void setupToolbar() {

        // A single space is passed as the title, so the toolbar shows only the back icon.
        initToolbar(" ", R.drawable.ic_back_white_24px, Severity.NONE);
        showToolbar();
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toolbar navigation ends the screen the same way as the back key, so a
                // dialog-mode caller gets the same result.
                finishWithResult();
            }
        });

    }

    private void finishWithResult() {

        // Sets a result only in dialog mode. Otherwise the caller gets the default cancelled
        // result.
        if (isShownAsDialog()) {
            Intent result = new Intent();
            result.putExtra("RESET_CONNECTED_DETAILS_DIALOG", false);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /*
     * Enables or disables the layout with the given id.
     */
    private void setLayoutEnabled(int layoutId, boolean enabled) {

        // The view is looked up by id on each call rather than through the bound fields, so any
        // layout id in the content view works.
        LinearLayout layout = findViewById(layoutId);
        layout.setEnabled(enabled);
    }

    private void bindViews() {

        serverIpText = findViewById(R.id.serverIP);
        usernameText = findViewById(R.id.edge_username);
        connectivityStatusText = findViewById(R.id.connectivity_status);
        disconnectReconnectText = findViewById(R.id.disconnect_reconnect_textview);
        disconnectReconnectLayout = findViewById(R.id.disconnect_reconnect_layout);
        deleteLayout = findViewById(R.id.delete_layout);
    }

    public void deleteConnection(View v) {

        showLogoutDialog();
        // Blocks a second tap while the dialog is open; cancelling the dialog enables it again,
        // while logging out finishes the screen.
        setLayoutEnabled(R.id.delete_layout, false);
    }

    /**
     * Log out operation performed when user clicks on logout button.
     */
    @Override
    protected void performLogout() {

        // Order: the connection type is forgotten, the device is unregistered and logged out,
        // and the Edge session and account are cleared once that has ended. The screen finishes
        // at once.
        Logger.log("Connectivity_Log", "updateLogoutState  ");
        // Done before the account cleaner runs, so the session is gone before the device is logged
        // out.
        clearSession();

        new AccountCleaner().logoutEdgeDevice(getApplicationContext());
        finishWithResult();
    }

    public void manualDisconnectOrReconnect(View v) {

        // Stays disabled until setConnectedUiState or setDisconnectedUiState enables it again.
        // setReconnectingUiState leaves it disabled.
        setLayoutEnabled(R.id.disconnect_reconnect_layout, false);
        if (edgeConnectionManager != null) {

            if (edgeConnectionManager.isConnected()) {

                // Listener is removed after the disconnect, so this screen stops getting callbacks
                // for this connection.
                edgeConnectionManager.disconnect(ConnectionState.MANUAL_DISCONNECT);
                edgeConnectionManager.setConnectionListener(null);
            } else {

                // Shows the reconnecting state at once instead of waiting for a callback.
                edgeConnectionManager.connect(null, true);
                setReconnectingUiState();
            }
        }
        // Runs in every case, including a null manager, so the status reflects the current state
        // after the click.
        updateConnectionUiState();
    }

    @Override
    public void onBackPressed() {

        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.edge_connected_device_details_layout);
        // The connection must be assigned before updateConnectionUiState, because the state
        // callbacks call methods on it without a null check.
        edgeConnectionManager = EdgeConnectionManager.getInstance(getApplicationContext());
        bindViews();
        updateConnectionUiState();

        if (savedInstanceState != null) {

            // Reads false if the key was never written, because onSaveInstanceState only stores it
            // once a dialog exists.
            boolean wasDialogShowing = savedInstanceState.getBoolean(logoutDialogKey);
            if (wasDialogShowing) {

                if (logoutDialog != null && logoutDialog.isShowing()) {

                    logoutDialog.dismiss();
                }
                // A restored true flag brings the dialog back without needing a new tap on delete.
                showLogoutDialog();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        setupToolbar();
        // Credentials are reloaded on every resume; if the storage or the credentials are null,
        // the text fields keep what they already showed.
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", getApplicationContext());
        EdgeCredentials edgeCredentials = null;
        if (edgeDataStorage != null) {

            edgeCredentials = edgeDataStorage.load();
            if (edgeCredentials != null) {

                serverIpText.setText(edgeCredentials.getIpAddress());
                usernameText.setText(edgeCredentials.getUserName());
            }
        }
    }
    /**
     * Stores whether the logout dialog is showing so that it can be shown again after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // With no dialog created, nothing is stored and onCreate reads the default false.
        if (logoutDialog != null) {

            boolean isLogoutDialogShowing = logoutDialog.isShowing();
            outState.putBoolean(logoutDialogKey, isLogoutDialogShowing);
        }
    }

    /**
     * Shows the logout confirmation dialog.
     */
    public void showLogoutDialog() {

        if (logoutDialog == null) {

            logoutDialog = new AlertDialogHelper(this);
        }
        // The reused helper is reset before the title, message and buttons are set again.
        logoutDialog.reset();
        logoutDialog.setTitle(R.string.logout_title);
        logoutDialog.setMessage(R.string.logout_description);
        logoutDialog.setPositiveButton(R.string.logout_title, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog is dismissed before logging out, because performLogout finishes the
                // activity.
                logoutDialog.dismiss();
                performLogout();
            }
        });
        logoutDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                logoutDialog.dismiss();
                // Only the cancel path enables the delete layout again.
                setLayoutEnabled(R.id.delete_layout, true);
            }
        });

        logoutDialog.show();
    }

    @Override
    public void setDisconnectedUiState() {

        // In two-pane mode the base handling is skipped and only this screen's views change.
        if (!getResources().getBoolean(R.bool.twoPaneMode)) {

            super.setDisconnectedUiState();
        }
        // The layout is enabled even while connecting; the text alone is disabled in that branch.
        setLayoutEnabled(R.id.disconnect_reconnect_layout, true);
        connectivityStatusText.setText(getText(R.string.disconnected));
        connectivityStatusText.setTextColor(getColor(R.color.alert_icon_background));

        // While a connect attempt is running, the button shows a grey connecting label instead of
        // reconnect.
        if (edgeConnectionManager.isConnecting()) {
            disconnectReconnectText.setText(getText(R.string.connecting));
            disconnectReconnectText.setTextColor(getColor(R.color.line_color_gray));
            disconnectReconnectText.setEnabled(false);
        } else {
            // Reconnect is offered only when the manager reports a reconnect or connect state; in
            // any other state the button text is left as it was.
            if (edgeConnectionManager.isUiReconnectState() || edgeConnectionManager.isConnectState()) {

                disconnectReconnectText.setText(getText(R.string.reconnect));
                disconnectReconnectText.setTextColor(getColor(R.color.siemens_default));
            } else {
                Logger
                        .log("SonarQube_Log", "No need to implementation here as per current requirements");
            }
        }
    }

    @Override
    public void setConnectedUiState() {

        // The base handling runs in both one-pane and two-pane mode, unlike the disconnected and
        // reconnecting callbacks.
        super.setConnectedUiState();
        Logger.log("Connectivity_Log", "mConnectionStatus " + connectivityStatusText);
        setLayoutEnabled(R.id.disconnect_reconnect_layout, true);
        connectivityStatusText.setText(getText(R.string.connected));
        connectivityStatusText.setTextColor(getColor(R.color.siemens_default));
        disconnectReconnectText.setText(getText(R.string.disconnect));
        disconnectReconnectText.setTextColor(getColor(R.color.alert_icon_background));
    }

    @Override
    public void setReconnectingUiState() {

        if (!getResources().getBoolean(R.bool.twoPaneMode)) {

            super.setReconnectingUiState();
        }
        connectivityStatusText.setText(getText(R.string.disconnected));
        connectivityStatusText.setTextColor(getColor(R.color.alert_icon_background));
        // Marks the manager's UI state as reconnecting, the same action
        // manualDisconnectOrReconnect sets off after calling connect.
        edgeConnectionManager.setConnectionUiState(ConnectionAction.RECONNECTING);
        disconnectReconnectText.setText(getText(R.string.connecting));
        disconnectReconnectText.setTextColor(getColor(R.color.line_color_gray));
        // The layout enabling is left as it was, so after a manual reconnect it stays disabled
        // until a connected or disconnected callback.
        disconnectReconnectText.setEnabled(false);
    }
}
