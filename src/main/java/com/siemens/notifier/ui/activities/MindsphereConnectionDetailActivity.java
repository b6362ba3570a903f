/*
 * Shows the stored account details (tenant, user name, region) with the live connection status,
 * and lets the user disconnect, reconnect or log out. Taps on the disconnect/reconnect row or its
 * label reach manuallyDisconnectOrReconnect, which picks the action from the label's current text.
 * That text is written by the set*UiState methods, so the label also acts as the record of which
 * action comes next. Logout runs a confirmation dialog, then a blocking progress dialog and an
 * unregister-device request, and clears the account and finishes from either callback. Whether the
 * logout dialog is open is saved in onSaveInstanceState and re-shown in onCreate.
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

import androidx.appcompat.widget.Toolbar;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.NotificationLogger;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connection.NetworkMonitor;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.networking.mindsphere.callbacks.MindsphereApiCallback;
import com.siemens.notifier.networking.mindsphere.config.MindsphereConfig;
import com.siemens.notifier.networking.mindsphere.prefs.MindsphereLoginCommission;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequest;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequestFactory;
import com.siemens.notifier.util.AccountCleaner;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;
import com.siemens.notifier.util.NotifierPreferences;

public class MindsphereConnectionDetailActivity extends BaseConnectionActivity implements View.OnClickListener {

    /**
     * Held as a field so onSaveInstanceState can record whether it is showing and its button
     * listeners can dismiss it; each showLogoutDialog call replaces it with a new helper.
     */
    AlertDialogHelper logoutDialog;
    /**
     * Stays null until logout is confirmed, which is why clearAccountAndFinish checks it before
     * dismissing.
     */
    Dialog progressDialog;
    TextView dataSourceName;
    TextView tenantName;
    TextView usernameView;
    TextView connectionStatus;
    View disconnectReconnectLayout;
    /**
     * Its text serves as the button label and as the state that manuallyDisconnectOrReconnect
     * compares to choose between disconnect and reconnect.
     */
    TextView disconnectReconnectText;
    View deleteLayout;
    TextView regionName;
    private final String logTag = MindsphereConnectionDetailActivity.class.getSimpleName();

    /**
     * Only the dialog presentation sets a result: RESULT_OK with RESET_CONNECTED_DETAILS_DIALOG
     * false. In full-screen mode the activity finishes with no result set. Back, toolbar
     * navigation, the toolbar-left click and a finished logout all exit through here.
     */
    private void finishWithResult() {
        if (isShownAsDialog()) {
            Intent dataIntent = new Intent();
            dataIntent.putExtra("RESET_CONNECTED_DETAILS_DIALOG", false);
            setResult(Activity.RESULT_OK, dataIntent);
        }
        finish();
    }

    /**
     * The action follows the label. If setConnectedUiState wrote "disconnect", the label matches
     * R.string.disconnect and the connection is dropped. Any other text, such as "reconnect" or
     * "connecting", takes the reconnect branch. onClick has already disabled the controls before
     * this runs.
     */
    private void manuallyDisconnectOrReconnect() {
        String connectionString = disconnectReconnectText.getText().toString();
        Logger.log(logTag, "manuallyDisconnectOrReconnectFromServer disconnect " + connectionString);
        NotifierPreferences preferences = new NotifierPreferences(this);
        // The extra notification-log line is written only when the IS_NFR_APK preference is true.
        if (preferences.getBoolean("IS_NFR_APK")) {
            NotificationLogger.logText("Manual Disconnect Or Reconnect From Server : " + connectionString);
        }
        // The comparison uses the localized resource string, so it follows whatever language
        // setConnectedUiState used to write the label.
        if (connectionString != null && connectionString.equals(getResources().getString(R.string.disconnect))) {
            Logger.log(logTag, "manuallyDisconnectOrReconnectFromServer disconnect");
            if (this.mindSphereConnectionManager != null) {
                Logger.log(logTag, "manuallyDisconnectOrReconnectFromServer disconnect 2");
                this.mindSphereConnectionManager.disconnect();
                this.mindSphereConnectionManager.setReconnectMode(com.siemens.notifier.util.ConnectionState.MANUAL_DISCONNECT);
            }
        } else {
            Logger.log(logTag, "manuallyDisconnectOrReconnectFromServer reconnect");
            // Reconnect is tried only when the network monitor reports a network. Otherwise the
            // controls that onClick disabled are re-enabled here, because no state change will
            // arrive to enable them again.
            if (NetworkMonitor.getInstance(getApplicationContext()).isNetworkAvailable()) {
                this.mindSphereConnectionManager.connect(this);
                // The controls stay disabled and show "connecting" until the manager's next state
                // reaches updateConnectionUiState.
                setReconnectingUiState();
            } else {
                showErrorDialog(getResources().getString(R.string.network_lost_phone));
                setReconnectControlsEnabled(true);
            }
        }
    }

    /**
     * Tenant and region are read from the config with the defaults "" and "AWS"; the user name
     * comes from the login commission store.
     */
    private void populateAccountInfo() {
        MindsphereConfig config = new MindsphereConfig(getApplicationContext());
        MindsphereLoginCommission mindsphereLoginCommission = new MindsphereLoginCommission(
                getApplicationContext());
        tenantName.setText(config.getString("TENANT_NAME", ""));
        usernameView.setText(mindsphereLoginCommission.getUserName());
        regionName.setText(config.getString("REGION_NAME", "AWS"));
    }

    /**
     * The device is unregistered from push first (request 7, as a manual disconnect sends it), so
     * that no push reaches the tray after the logout; the account is cleared once MindSphere has
     * answered, either way.
     */
    private void logoutAndFinish() {
        // Success and failure both clear the account, so logout always finishes whatever the
        // unregister call returns.
        MindsphereApiCallback clearAccount = new MindsphereApiCallback() {
            @Override
            public void onMindsphereApiCallSuccess(int callbackType) {
                clearAccountAndFinish();
            }

            @Override
            public void onMindsphereApiCallFailure(String errorMessage, int failureCause) {
                clearAccountAndFinish();
            }
        };
        // The progress dialog stays up until one of the callbacks above runs
        // clearAccountAndFinish.
        MindsphereRequestFactory.createRequest(MindsphereRequest.UNREGISTER_DEVICE, null, clearAccount, this).execute();
    }

    /**
     * The account data is cleared before the screen closes, so the caller sees an already-cleared
     * account when it handles the result.
     */
    private void clearAccountAndFinish() {
        new AccountCleaner().clearMindsphereAccount(getApplicationContext());
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finishWithResult();
    }

    /**
     * Cancel re-enables the delete row, which onClick disabled to block a second dialog. Confirm
     * swaps this dialog for the progress dialog and starts the logout.
     */
    private void showLogoutDialog() {
        logoutDialog = new AlertDialogHelper(this);
        logoutDialog.reset();
        logoutDialog.setTitle(R.string.logout_title);
        logoutDialog.setMessage(R.string.logout_description);
        logoutDialog.setPositiveButton(R.string.logout_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
                showProgressDialog();
                logoutAndFinish();
            }
        });
        logoutDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
                deleteLayout.setEnabled(true);
            }
        });
        logoutDialog.show();
    }

    /**
     * The dialog is not cancelable by back or by an outside touch, so the user cannot leave until
     * the account is cleared. Its window is fixed at 800 by 550 pixels on a transparent
     * background, with the connecting label hidden.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progress_dialog);
        View connectingTV = progressDialog.findViewById(R.id.connecting_tv);
        connectingTV.setVisibility(View.GONE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.getWindow().setLayout(800, 550);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The logout dialog is rebuilt only when the saved bundle recorded it as showing; a fresh
     * start passes null and does nothing.
     */
    private void restoreDialogState(Bundle savedInstanceState) {
        if ((savedInstanceState != null) && (savedInstanceState.getBoolean("ACCOUNT_DELETE_DIALOG"))) {
            if ((logoutDialog != null) && (logoutDialog.isShowing())) {
                logoutDialog.dismiss();
            }
            showLogoutDialog();
        }
    }

    /**
     * The views are looked up by id on each call, and missing views are skipped. Both the row and
     * its label are toggled together, so both stay tappable or both stay blocked.
     */
    private void setReconnectControlsEnabled(boolean enabled) {
        LinearLayout layout = findViewById(R.id.mind_disconnect_reconnect_layout);
        TextView textView = findViewById(R.id.mind_disconnect_reconnect_textview);
        if (layout != null) {
            layout.setEnabled(enabled);
        }
        if (textView != null) {
            textView.setEnabled(enabled);
        }
    }

    /**
     * This must run before restoreDialogState and updateConnectionUiState, which use these fields.
     * The row, its label and the delete row all send their clicks to this activity's onClick.
     */
    private void bindViews() {
        dataSourceName = findViewById(R.id.mind_datasource_name);
        tenantName = findViewById(R.id.tenant);
        usernameView = findViewById(R.id.mind_username);
        connectionStatus = findViewById(R.id.mind_connectivity_status);
        disconnectReconnectLayout = findViewById(R.id.mind_disconnect_reconnect_layout);
        disconnectReconnectLayout.setOnClickListener(this);
        deleteLayout = findViewById(R.id.mind_delete_layout);
        deleteLayout.setOnClickListener(this);
        disconnectReconnectText = findViewById(R.id.mind_disconnect_reconnect_textview);
        disconnectReconnectText.setOnClickListener(this);
        regionName = findViewById(R.id.region_name);
    }

    /**
     * This runs from onResume, so the blank title and the back-arrow handler are re-applied each
     * time the screen returns to the foreground.
     */
    private void setupToolbar() {
        initToolbar(" ", R.drawable.ic_back_white_24px, Severity.NONE);
        showToolbar();
        Toolbar t = getToolbar();
        t.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * The row and its label share one case. Controls are disabled before acting so that repeated
     * taps cannot start a second disconnect or reconnect. The delete row stays disabled until the
     * logout dialog's cancel button re-enables it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mind_disconnect_reconnect_layout:
            case R.id.mind_disconnect_reconnect_textview:
                Logger.log(logTag, "onClick disconnect ");
                setReconnectControlsEnabled(false);
                manuallyDisconnectOrReconnect();
                break;
            case R.id.mind_delete_layout:
                showLogoutDialog();
                deleteLayout.setEnabled(false);
                break;
            case R.id.title_toolbar_left:
                finishWithResult();
                break;
            default:
                break;
        }
    }

    /**
     * In dialog presentation, outside touches do not close the screen. The order of the following
     * calls matters: views are bound before any method uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mindsphere_connection_detail);
        if (isShownAsDialog()) {
            setFinishOnTouchOutside(false);
        }
        bindViews();
        restoreDialogState(savedInstanceState);
        populateAccountInfo();
        updateConnectionUiState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupToolbar();
    }

    /**
     * The flag is written only if a logout dialog was ever created; a missing key reads as false
     * in restoreDialogState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (logoutDialog != null) {
            outState.putBoolean("ACCOUNT_DELETE_DIALOG", logoutDialog.isShowing());
        }
    }

    /**
     * States are checked in priority order: connected, then first-reconnection or disconnected,
     * then connecting or reconnecting. Any other state leaves the screen unchanged.
     */
    @Override
    public void updateConnectionUiState() {
        Logger.log(logTag, "changeConnectionUiState " + this.mindSphereConnectionManager.getConnectionUiState());
        if (this.mindSphereConnectionManager.isConnected()) {
            setConnectedUiState();
        } else if (this.mindSphereConnectionManager.isFirstReconnection() || this.mindSphereConnectionManager.isDisconnected()) {
            setDisconnectedUiState();
        } else if (this.mindSphereConnectionManager.isConnecting() || this.mindSphereConnectionManager.isReconnecting()) {
            setReconnectingUiState();
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }

    /**
     * The base-class update runs only when twoPaneMode is false. Controls are enabled first, and
     * then the connecting branch disables the label again. In a plain disconnected state the label
     * text is left as it was.
     */
    @Override
    public void setDisconnectedUiState() {
        Logger.log(logTag, "setDisconnectedUiState ");
        if (!(getResources().getBoolean(R.bool.twoPaneMode))) {
            super.setDisconnectedUiState();
        }
        setReconnectControlsEnabled(true);
        connectionStatus.setText(getText(R.string.disconnected));
        connectionStatus.setTextColor(getColor(R.color.alert_icon_background));
        if (this.mindSphereConnectionManager.isConnecting()) {
            disconnectReconnectText.setText(getText(R.string.connecting));
            disconnectReconnectText.setTextColor(getColor(R.color.line_color_gray));
            disconnectReconnectText.setEnabled(false);
        } else if (this.mindSphereConnectionManager.isFirstReconnection()) {
            disconnectReconnectText.setText(getText(R.string.reconnect));
            disconnectReconnectText.setTextColor(getColor(R.color.siemens_default));
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }

    /**
     * The "disconnect" label written here is the text manuallyDisconnectOrReconnect matches to
     * take its disconnect branch.
     */
    @Override
    public void setConnectedUiState() {
        super.setConnectedUiState();
        setReconnectControlsEnabled(true);
        connectionStatus.setText(getText(R.string.connected));
        connectionStatus.setTextColor(getColor(R.color.siemens_default));
        disconnectReconnectText.setText(getText(R.string.disconnect));
        disconnectReconnectText.setTextColor(getColor(R.color.alert_icon_background));
    }

    /**
     * This also writes RECONNECTING into the manager's UI state, so a manual reconnect is recorded
     * there and not only on screen. The controls stay disabled until another state method
     * re-enables them.
     */
    @Override
    public void setReconnectingUiState() {
        if (!(getResources().getBoolean(R.bool.twoPaneMode))) {
            super.setReconnectingUiState();
        }
        setReconnectControlsEnabled(false);
        connectionStatus.setText(getText(R.string.disconnected));
        connectionStatus.setTextColor(getColor(R.color.alert_icon_background));
        this.mindSphereConnectionManager.setConnectionUiState(ConnectionAction.RECONNECTING);
        disconnectReconnectText.setText(getText(R.string.connecting));
        disconnectReconnectText.setTextColor(getColor(R.color.line_color_gray));
        disconnectReconnectText.setEnabled(false);
    }
}
