/*
 * onCreate binds the views and fills them from local notifier storage and preferences. It then
 * sets the connection UI from the shared ConnectionStateHolder state and reopens the delete dialog
 * if it was showing before a rotation. The disconnect/reconnect row switches the
 * LocalConnectionManager connection and stays disabled until a state method enables it again. The
 * delete row asks for confirmation, then clears the local account, resets the stored connection
 * type to NONE and closes. In dialog mode, closing returns RESULT_OK with
 * RESET_CONNECTED_DETAILS_DIALOG set to false.
 */
package com.siemens.notifier.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.siemens.notifier.R;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connectivity.NotificationLogger;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.util.AccountCleaner;
import com.siemens.notifier.util.ConnectionState;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.storage.ServerInfo;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;
import com.siemens.notifier.util.NotifierPreferences;

/**
 * Shows the current connection's IP, notifier id, nickname and role, and offers
 * disconnect/reconnect and delete. The UI follows the ConnectionStateHolder state.
 */
public class ConnectedDetailsActivity extends BaseConnectionActivity implements View.OnClickListener {

    View deleteLayout;
    View disconnectReconnectLayout;
    TextView connectionNameView, notifierIdView, deviceNameView, userRoleView, disconnectReconnectTextView;
    TextView connectivityStatusView;
    /**
     * Created anew on each confirmed delete and dismissed again in logoutAndClose.
     */
    private Dialog progressDialog;
    /**
     * Created lazily and reused across calls to showDeleteDialog.
     */
    private AlertDialogHelper deleteDialog;
    /**
     * Holds the last non-null CURRENT_IP_KEY value; it stays null until such a value has been
     * read.
     */
    private String currentIp;

    /**
     * Runs on every resume, so the toolbar and its back handler are set up again each time the
     * activity returns to the front.
     */
    private void setupToolbar() {
        initToolbar(" ", R.drawable.ic_back_white_24px, Severity.NONE);
        showToolbar();
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeScreen();
            }
        });
    }

    /**
     * The result extra is set only in dialog mode; as a plain screen, the activity just finishes.
     */
    private void closeScreen() {
        if (isShownAsDialog()) {
            Intent result = new Intent();
            result.putExtra("RESET_CONNECTED_DETAILS_DIALOG", false);
            setResult(Activity.RESULT_OK, result);
        }
        finish();
    }

    private void loadDetails() {
        // When the factory or readConnectionData returns null, the IP and notifier id are left
        // untouched, while the nickname and role still load from preferences.
        NotifierDataStorage localNotifierDataStorage = (NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", getApplicationContext());
        NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());
        if (localNotifierDataStorage != null) {
            ServerInfo serverInfo = localNotifierDataStorage.readConnectionData();
            if (serverInfo != null) {
                // A null IP preference keeps the previous currentIp rather than clearing it.
                if(preferences.getString("CURRENT_IP_KEY") != null){
                    currentIp = preferences.getString("CURRENT_IP_KEY");
                }
                connectionNameView.setText(currentIp);
                String notifierId = serverInfo.getDeviceId();
                notifierIdView.setText(notifierId);
            }
        }
        if(preferences.getString("NICK_NAME") != null){
            String  deviceName = preferences.getString("NICK_NAME");
            deviceNameView.setText(deviceName);
        }
        if(preferences.getString("USER_ROLE") != null) {
            String userRole = preferences.getString("USER_ROLE");
            userRoleView.setText(userRole);
        }

    }

    private void showDeleteDialog() {
        // The helper is reused, so its title, message and buttons are set up again on each call.
        if (null == deleteDialog) {
            deleteDialog = new AlertDialogHelper(this);
        }
        deleteDialog.reset();
        deleteDialog.setTitle(R.string.delete);
        deleteDialog.setMessage(R.string.logout_description);
        deleteDialog.setPositiveButton(R.string.delete, this::onConfirmDelete);
        deleteDialog.setNegativeButton(R.string.cancel, this::onCancelDelete);

        // The isShowing check keeps a repeated call from showing the same dialog twice.
        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    /**
     * Blocks the screen: neither an outside tap nor the back key cancels it, and the connecting
     * label is hidden. The window is fixed at 800 by 550 pixels.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.findViewById(R.id.connecting_tv).setVisibility(View.GONE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.getWindow().setLayout(800, 550);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Runs right after showProgressDialog in the same call, so the progress dialog is dismissed
     * again before the screen closes.
     */
    private void logoutAndClose() {
        AccountCleaner accountCleaner = new AccountCleaner();
        accountCleaner.clearLocalAccount(getApplicationContext(), false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ConnectionTypeStore connectionTypeStore = new ConnectionTypeStore(getApplicationContext());
        // The connection type is reset to NONE before onLogoutComplete and closeScreen run.
        connectionTypeStore.setConnectionType(ConnectionType.NONE);
        onLogoutComplete();
        closeScreen();
    }


    private void toggleConnection() {
        // The action follows the button's current label: the disconnect text disconnects, and any
        // other label reconnects.
        String buttonText = disconnectReconnectTextView.getText().toString();
        NotifierPreferences preferences = new NotifierPreferences(this);
        boolean isNFR = preferences.getBoolean("IS_NFR_APK");

        if (isNFR) {
            // Only when IS_NFR_APK is set is the manual action logged with its label.
            NotificationLogger.logText("Manual Disconnect Or Reconnect From Server : " + buttonText);
        }

        if (buttonText.equals(getResources().getString(R.string.disconnect))) {
            if (null != localConnection) {
                // The listener is cleared before the manual disconnect is requested.
                localConnection.setListener(null);
                localConnection.disconnect(ConnectionState.MANUAL_DISCONNECT);
            }
        } else {
            localConnection.reconnectToNotifierServer();
            // The reconnecting UI is set at once, without waiting for a state change.
            setReconnectingUiState();
        }
    }

    /**
     * Changes the enabled flag of the layout itself only, not of its child views.
     */
    private void setLayoutEnabled(int layoutId, boolean enabled) {
        LinearLayout linearLayout = findViewById(layoutId);
        linearLayout.setEnabled(enabled);
    }

    private void restoreDialogState(Bundle savedInstanceState) {
        //Reload dialog on device rotation only if it was visible before
        if (savedInstanceState != null && savedInstanceState.getBoolean("ACCOUNT_DELETE_DIALOG")) {
            // A dialog still showing is dismissed before showDeleteDialog sets it up and shows it
            // again.
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            showDeleteDialog();
        }
    }

    /**
     * Re-enables the delete row that onClick disabled when the dialog opened.
     */
    private void onCancelDelete(View v) {
        deleteDialog.dismiss();
        deleteLayout.setEnabled(true);
    }

    /**
     * Dismisses the confirmation, shows the progress dialog, then logs out and closes, in that
     * order.
     */
    private void onConfirmDelete(View v) {
        deleteDialog.dismiss();
        showProgressDialog();
        logoutAndClose();
    }

    /**
     * bindViews must run before loadDetails and updateConnectionUiState, because both write to
     * these views.
     */
    private void initServices() {
        // localConnection is the LocalConnectionManager singleton that connects and disconnects,
        // while localConnectionManager holds the ConnectionStateHolder singleton whose state
        // drives the UI.
        localConnection = LocalConnectionManager.getInstance(getApplicationContext());
        localConnectionManager = ConnectionStateHolder.getInstance();
        bindViews();
    }
    private void bindViews() {
        connectionNameView = findViewById(R.id.connection_name);
        notifierIdView = findViewById(R.id.notifier_id);
        deviceNameView = findViewById(R.id.device_name);
        userRoleView = findViewById(R.id.user_role);
        connectivityStatusView = findViewById(R.id.connectivity_status);
        disconnectReconnectLayout = findViewById(R.id.disconnect_reconnect_layout);
        // Both rows report their clicks to this activity's onClick.
        disconnectReconnectLayout.setOnClickListener(this);
        deleteLayout = findViewById(R.id.delete_layout);
        deleteLayout.setOnClickListener(this);
        disconnectReconnectTextView = findViewById(R.id.disconnect_reconnect_textview);
    }

    /**
     * Back goes through closeScreen, so dialog mode still returns its result.
     */
    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_toolbar_left:
                closeScreen();
                break;
            case R.id.delete_layout:
                // The row stays disabled until the dialog is cancelled, so repeated taps cannot
                // open the dialog again.
                deleteLayout.setEnabled(false);
                showDeleteDialog();
                break;
            case R.id.disconnect_reconnect_layout:
                // Enabled again by setConnectedUiState or setDisconnectedUiState.
                setLayoutEnabled(R.id.disconnect_reconnect_layout, false);
                toggleConnection();
                break;
            default:
                //ignore other cases
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connected_device_details_layout);
        initServices();
        loadDetails();
        updateConnectionUiState();
        // Runs last, once the views and UI state are in place.
        restoreDialogState(savedInstanceState);
        // Taps outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupToolbar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once the dialog has been created. Otherwise the key is absent, and getBoolean
        // in restoreDialogState yields false.
        if (deleteDialog != null) {
            outState.putBoolean("ACCOUNT_DELETE_DIALOG", deleteDialog.isShowing());
        }
    }

    @Override
    public void updateConnectionUiState() {
        // The branches are tested in order, and a state that matches none of them leaves the UI
        // unchanged.
        Logger.log("connection", "changeConnectionUiState " + localConnectionManager.getState());
        if (localConnectionManager.isDisconnect()) {
            setConnectedUiState();
        } else if (localConnectionManager.isReconnect() || localConnectionManager.isConnect()) {
            setDisconnectedUiState();
        } else if (localConnectionManager.isConnecting() || localConnectionManager.isReconnecting()) {
            setReconnectingUiState();
        } else {
            //No need to implementation here as per current requirements
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }

    @Override
    public void setDisconnectedUiState() {
        // In two-pane mode the base-class update is skipped, and only this screen's views change.
        if (!getResources().getBoolean(R.bool.twoPaneMode)) {
            super.setDisconnectedUiState();
        }
        setLayoutEnabled(R.id.disconnect_reconnect_layout, true);
        connectivityStatusView.setText(getText(R.string.disconnected));
        connectivityStatusView.setTextColor(getColor(R.color.alert_icon_background));
        // While connecting, the button shows the connecting text, and the row enabled just above
        // is disabled again.
        if(localConnectionManager.isConnecting()) {
            disconnectReconnectTextView.setText(getText(R.string.connecting));
            disconnectReconnectTextView.setTextColor(getColor(R.color.line_color_gray));
            disconnectReconnectTextView.setEnabled(false);
            setLayoutEnabled(R.id.disconnect_reconnect_layout, false);
        } else if (localConnectionManager.isReconnect() || localConnectionManager.isConnect()){
            disconnectReconnectTextView.setText(getText(R.string.reconnect));
            disconnectReconnectTextView.setTextColor(getColor(R.color.siemens_default));
        } else {
            //No need to implementation here as per current requirements
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }

    @Override
    public void setConnectedUiState() {
        super.setConnectedUiState();
        // Reloads the details so that the IP and notifier id match the connection that has just
        // come up.
        loadDetails();
        setLayoutEnabled(R.id.disconnect_reconnect_layout, true);
        connectivityStatusView.setText(getText(R.string.connected));
        connectivityStatusView.setTextColor(getColor(R.color.siemens_default));
        disconnectReconnectTextView.setText(getText(R.string.disconnect));
        disconnectReconnectTextView.setTextColor(getColor(R.color.alert_icon_background));
    }

    @Override
    public void setReconnectingUiState() {
        if (!getResources().getBoolean(R.bool.twoPaneMode)) {
            super.setReconnectingUiState();
        }
        connectivityStatusView.setText(getText(R.string.disconnected));
        connectivityStatusView.setTextColor(getColor(R.color.alert_icon_background));
        // Side effect: forces the shared local state to RECONNECTING, which changes what
        // updateConnectionUiState reports afterwards.
        localConnectionManager.setState(ConnectionStateHolder.UiState.RECONNECTING);
        // Only the button text is disabled here; the row's enabled state stays as onClick or an
        // earlier state method left it.
        disconnectReconnectTextView.setText(getText(R.string.connecting));
        disconnectReconnectTextView.setTextColor(getColor(R.color.line_color_gray));
        disconnectReconnectTextView.setEnabled(false);
    }

}
