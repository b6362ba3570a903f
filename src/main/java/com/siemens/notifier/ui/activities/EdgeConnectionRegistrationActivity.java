/*
 * Collects an Edge Box or UCP server address and login, checks it, stores the address and user
 * name in preferences, and starts a login request whose outcome comes back through the
 * EdgeCallback methods. The radio group, restoreConnectionType and the show*Fields methods keep
 * the connectionType field and the stored EDGE_TYPE preference in step, and validation, submission
 * and the request all branch on that field. A successful request ends in a connect whose
 * onConnected event closes the screen. An expired session makes back and toolbar navigation ask
 * about logout first. When stored credentials hold a password, onCreate offers a biometric prompt
 * that logs in with them.
 */
package com.siemens.notifier.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.siemens.notifier.R;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;
import com.siemens.notifier.util.AccountCleaner;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.request.EdgeLoginModel;
import com.siemens.notifier.networking.edge.model.request.UcpEdgeLoginModel;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;
import com.siemens.notifier.util.NotifierPreferences;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener, the radio-group listener and the EdgeCallback for its own requests,
 * so every handler below reads and writes the same instance fields.
 */
public class EdgeConnectionRegistrationActivity extends BaseConnectionActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, EdgeCallback {

    /**
     * Two parallel sets of inputs. The show*Fields methods keep only one set visible, and
     * validation and submission read the set that matches connectionType.
     */
    private EditText edgeBoxServerIp, edgeUsername, edgePassword, ucpServerIp, ucpUsername, ucpPassword;
    private LinearLayout edgeLoginLayout;
    private TextView invalidIpText;
    /**
     * Created on first use by showProgressDialog and then reused. onSaveInstanceState records
     * whether it is showing, so a recreated activity can show it again.
     */
    Dialog progressDialog;
    RadioGroup connectionTypeGroup;
    NotifierPreferences preferences;
    /**
     * Holds "Edge Box" or "UCP" once a show*Fields method has run. Branches here test only for
     * "Edge Box", so any other value is handled as UCP, while restoreConnectionType tests only for
     * "UCP" and treats everything else as Edge Box.
     */
    private String connectionType;
    /**
     * Used for the shake feedback of both connection types, since validateInputFields shakes these
     * same layouts whichever input set is visible.
     */
    LinearLayout edgeUsernameLayout, edgeIpLayout, edgePasswordLayout;
    /**
     * Set back to null by dismissErrorDialog, so the next showErrorDialog builds a fresh helper.
     */
    AlertDialogHelper errorDialog;
    /**
     * Application context captured in bindViews and handed to EdgeFactory with each login request.
     */
    private Context appContext;
    AlertDialogHelper sessionExpiredDialog;

    /**
     * Replaced with a new instance by setupBiometricAuth each time the prompt is shown.
     */
    private BiometricPrompt biometricPrompt;
    private Executor executor;

    /**
     * Switches the form to Edge Box and records "Edge Box" as the stored type.
     * NotifierPreferences.setString takes the value first and the key second.
     */
    private void showEdgeBoxFields() {
        ucpServerIp.setVisibility(View.GONE);
        ucpUsername.setVisibility(View.GONE);
        ucpPassword.setVisibility(View.GONE);
        edgeBoxServerIp.setVisibility(View.VISIBLE);
        edgeBoxServerIp.requestFocus();
        edgeUsername.setVisibility(View.VISIBLE);
        edgePassword.setVisibility(View.VISIBLE);
        // The preference write happens on every switch, so the stored EDGE_TYPE follows the last
        // radio selection even if no login follows.
        preferences = new NotifierPreferences(getApplicationContext());
        connectionType = "Edge Box";
        preferences.setString(connectionType, "EDGE_TYPE");
        String userIp = preferences.getString("EDGE_IP");
        String userName = preferences.getString("EDGE_USER");
        if (edgeBoxServerIp.getText().toString().trim().equals("") || edgeUsername.getText().toString().trim().equals("")) {
            if (userIp != null && !userIp.isEmpty()) {
                edgeBoxServerIp.setText(userIp);
            }
            if (userName != null && !userName.isEmpty()) {
                edgeUsername.setText(userName);
            }
        }
        // Clears an invalid-address message left by an earlier validation, which may belong to the
        // other input set.
        hideInvalidIpError();
    }

    private void hideInvalidIpError() {
        invalidIpText.setVisibility(View.GONE);
    }

    /**
     * Mirror of showEdgeBoxFields for UCP. It uses the same prefill rule, reads UCP_IP and
     * UCP_USER, and stores "UCP" as EDGE_TYPE.
     */
    private void showUcpFields() {
        edgeBoxServerIp.setVisibility(View.GONE);
        edgeUsername.setVisibility(View.GONE);
        edgePassword.setVisibility(View.GONE);
        ucpServerIp.setVisibility(View.VISIBLE);
        ucpServerIp.requestFocus();
        ucpUsername.setVisibility(View.VISIBLE);
        ucpPassword.setVisibility(View.VISIBLE);
        preferences = new NotifierPreferences(getApplicationContext());
        connectionType = "UCP";
        preferences.setString(connectionType, "EDGE_TYPE");
        String userIp = preferences.getString("UCP_IP");
        String userName = preferences.getString("UCP_USER");
        if (ucpServerIp.getText().toString().trim().equals("") || ucpUsername.getText().toString().trim().equals("")) {
            if (userIp != null && !userIp.isEmpty()) {
                ucpServerIp.setText(userIp);
            }
            if (userName != null && !userName.isEmpty()) {
                ucpUsername.setText(userName);
            }
        }
        hideInvalidIpError();
    }

    /**
     * Logs whether the LAUNCH_EDGE_LOGIN_AFTER_SESSION_EXPIRY extra is present and removes it from
     * the Bundle returned by getExtras. Nothing else in this class reads that key.
     */
    private void handleSessionExpiredExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Logger.log("SessionExpired", "removeKeyValueFromBundle bundle.containsKey(LAUNCH_EDGE_LOGIN_AFTER_SESSION_EXPIRY) : " + bundle.containsKey("LAUNCH_EDGE_LOGIN_AFTER_SESSION_EXPIRY"));
            if (bundle.containsKey("LAUNCH_EDGE_LOGIN_AFTER_SESSION_EXPIRY")) {
                Logger.log("SessionExpired", "removeKeyValueFromBundle ");
                bundle.remove("LAUNCH_EDGE_LOGIN_AFTER_SESSION_EXPIRY");
            }
        }
    }

    /**
     * Runs from onResume, so the navigation listener is installed again each time the screen
     * returns to the foreground.
     */
    private void setupToolbar() {
        initToolbar(" ", R.drawable.ic_back_white_24px, Severity.NONE);
        showToolbar();
        this.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null state counts as not expired and closes the screen directly. Only
                // SESSION_EXPIRED goes through the logout dialog.
                if (edgeConnectionManager.getConnectionState() != null && edgeConnectionManager.getConnectionState().equals(ConnectionState.SESSION_EXPIRED)) {
                    showSessionExpiryDialog();
                } else {
                    finishWithResult();
                }
            }
        });
    }

    /**
     * Must run first in onCreate, because every later method uses these views. It also registers
     * the login row and the radio group with this activity.
     */
    private void bindViews() {
        edgeBoxServerIp = findViewById(R.id.edge_box_server_ip);
        edgeUsername = findViewById(R.id.edge_username_et);
        edgePassword = findViewById(R.id.edge_password_et);
        ucpServerIp = findViewById(R.id.ucp_server_ip);
        ucpUsername = findViewById(R.id.ucp_username_et);
        ucpPassword = findViewById(R.id.ucp_password_et);
        edgeLoginLayout = findViewById(R.id.edge_login_layout);
        invalidIpText = findViewById(R.id.invalid_ipAddress);
        edgeLoginLayout.setOnClickListener(this);
        appContext = getApplicationContext();
        connectionTypeGroup = findViewById(R.id.connectiontype_rg);
        connectionTypeGroup.setOnCheckedChangeListener(this);
        edgeUsernameLayout = findViewById(R.id.edge_username_layout);
        edgeIpLayout = findViewById(R.id.edge_ip_address_layout);
        edgePasswordLayout = findViewById(R.id.edge_password_layout);
    }

    /**
     * Checks the visible input set and gives visual feedback for every problem at once rather than
     * stopping at the first. It returns true only when address, user name and password are all
     * present and the address is in dotted IPv4 form.
     */
    private boolean validateInputFields() {
        Logger.log("Connectivity_Log", " validateInputFields " + connectionType);
        // isValidIpAddress starts false, so an empty address field also fails the final check.
        boolean isServerIpFilled, isValidIpAddress = false, isUsernameFilled, isPasswordFilled;
        if (connectionType.equals("Edge Box")) {
            isServerIpFilled = !edgeBoxServerIp.getText().toString().isEmpty();
            // The address is checked exactly as typed, without trimming, so surrounding spaces
            // make a filled field invalid.
            if (isServerIpFilled) {
                isValidIpAddress = isValidIpAddress(edgeBoxServerIp.getText().toString());
            }
            isUsernameFilled = !edgeUsername.getText().toString().isEmpty();
            isPasswordFilled = !edgePassword.getText().toString().isEmpty();
        } else {
            isServerIpFilled = !ucpServerIp.getText().toString().isEmpty();
            if (isServerIpFilled) {
                isValidIpAddress = isValidIpAddress(ucpServerIp.getText().toString());
            }
            isUsernameFilled = !ucpUsername.getText().toString().isEmpty();
            isPasswordFilled = !ucpPassword.getText().toString().isEmpty();
        }

        if (isServerIpFilled) {
            if (!isValidIpAddress) {
                invalidIpText.setVisibility(View.VISIBLE);
            } else {
                invalidIpText.setVisibility(View.GONE);
            }
        } else {
            shakeLayout(edgeIpLayout);
            invalidIpText.setVisibility(View.GONE);
        }

        if (!isUsernameFilled) {
            shakeLayout(edgeUsernameLayout);
        }

        if (!isPasswordFilled) {
            shakeLayout(edgePasswordLayout);
        }
        return isServerIpFilled && isValidIpAddress && isUsernameFilled && isPasswordFilled;
    }

    /**
     * Reads the visible set and stores the address with the watch id in Edge storage, with the
     * other three values left empty. It then hands off to saveCredentials, which starts the
     * request, and shows the progress dialog after that call returns.
     */
    private void submitLogin() {
        String serverIp, userName, password;
        if (connectionType.equals("Edge Box")) {
            serverIp = edgeBoxServerIp.getText().toString();
            userName = edgeUsername.getText().toString();
            password = edgePassword.getText().toString();
        } else {
            serverIp = ucpServerIp.getText().toString();
            userName = ucpUsername.getText().toString();
            password = ucpPassword.getText().toString();
        }
        // A null storage skips only this credential save; the login still goes ahead.
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", getApplicationContext());
        if (edgeDataStorage != null) {
            EdgeCredentials edgeCredentials = new EdgeCredentials(serverIp, DeviceId.getWatchId(), "", "", "");
            edgeDataStorage.save(edgeCredentials);
        }
        saveCredentials(serverIp, userName, password);
        showProgressDialog();
    }

    /**
     * Does nothing when no dialog was ever created.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    private void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Opened from onFailure for every request code, before connectToMqtt runs.
     */
    private void openNotificationSettings() {
        Intent intent = new Intent(this, NotificationSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Called only with a non-null bundle. If the progress dialog was showing when state was saved,
     * it is shown again, after any dialog this instance already holds is dismissed.
     */
    private void handleSavedState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("CONNECTION_PROGRESS_DIALOG")) {
            if (savedInstanceState.getBoolean("CONNECTION_PROGRESS_DIALOG")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showProgressDialog();
            }
        }
    }

    /**
     * Loads the shake animation again on each call and plays it on the given row.
     */
    private void shakeLayout(LinearLayout layout) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
        layout.startAnimation(anim);
    }

    /**
     * Ignores the connectionType field and rereads EDGE_TYPE from preferences, so a show*Fields
     * call must have stored that key first. The address and user name go under the UCP or Edge
     * keys. The password is not written here; it is only passed on to executeLoginApiCall.
     */
    private void saveCredentials(String ipAddress, String userName, String password) {
        NotifierPreferences appPreferences = new NotifierPreferences(getApplicationContext());
        connectionType = appPreferences.getString("EDGE_TYPE");
        if (!connectionType.equals("Edge Box")) {
            // Rewrites EDGE_TYPE with the value just read, so it stays unchanged.
            appPreferences.setString(connectionType, "EDGE_TYPE");
            appPreferences.setString(ipAddress, "UCP_IP");
            appPreferences.setString(userName, "UCP_USER");

        } else {
            appPreferences.setString(connectionType, "EDGE_TYPE");
            appPreferences.setString(ipAddress, "EDGE_IP");
            appPreferences.setString(userName, "EDGE_USER");
        }
        executeLoginApiCall(userName, password, ipAddress);
    }


    /**
     * One dialog instance is reused. It cannot be cancelled by touch or back, so only
     * dismissProgressDialog, onSuccess, onFailure or onDestroy close it. The size is 800 by 550
     * pixels.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.getWindow().setLayout(800, 550);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        // Makes repeated calls do nothing when the dialog is already on screen.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Each close made by this class goes through here and reports RESULT_OK to the caller, with
     * RESET_ADD_CONNECTION_DIALOG set to false.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("RESET_ADD_CONNECTION_DIALOG", false);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * The helper is reused, and reset() runs before each setup so the buttons are set again on
     * every show. Logout also closes the screen.
     */
    private void showSessionExpiryDialog() {
        if (sessionExpiredDialog == null)
            sessionExpiredDialog = new AlertDialogHelper(this);
        sessionExpiredDialog.reset();
        sessionExpiredDialog.setTitle(R.string.token_expiry);
        sessionExpiredDialog.setMessage(R.string.edge_logout_on_session_expiry);
        sessionExpiredDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sessionExpiredDialog.dismiss();
            }
        });
        sessionExpiredDialog.setPositiveButton(R.string.logout_title, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen closes right after logout returns, without waiting for any further
                // event.
                logout();
                Logger.log("SessionExpired", "showSessionExpiryDialog logout " + edgeConnectionManager.getConnectionState());
                sessionExpiredDialog.dismiss();
                finishWithResult();
            }
        });
        sessionExpiredDialog.show();

    }

    /**
     * Replaces whatever listener the connection manager held with one tied to this activity. Only
     * the connect and logout events are acted on; the other three are ignored.
     */
    private void registerSessionCallback() {
        edgeConnectionManager.setConnectionListener(new ConnectionListener() {
            @Override
            public void onReconnecting() {

            }

            @Override
            public void onError(String s) {

            }

            @Override
            public void onConnected() {
                // Routes the manager's connect event into onEdgeConnected, which closes the
                // screen.
                onEdgeConnected();
            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onLogout() {
                Logger.log("Biometric_Log", "onSessionExpiry in EdgeConnection Registration " + edgeConnectionManager.getConnectionState());
                // On logout, the stored Edge session is cleared through AccountCleaner using the
                // application context.
                new AccountCleaner().clearEdgeSession(getApplicationContext());
            }
        });
    }

    /**
     * Returns without a prompt when storage cannot be created. The prompt is bound to the cipher
     * from Edge storage, its negative button offers typing credentials, and no extra confirmation
     * is asked after a match.
     */
    private void showBiometricPrompt() {
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", getApplicationContext());
        if (edgeDataStorage == null) {
            return;
        }
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.login_using_biometrics)).setNegativeButtonText(getString(R.string.enter_credentials)).setConfirmationRequired(false).build();
        // A fresh BiometricPrompt and callback are built before every authenticate call.
        setupBiometricAuth();
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(edgeDataStorage.getCipher()));
    }

    private void setupBiometricAuth() {
        Logger.log("Biometric_Log", "biometricAuthCallback");
        // Callbacks arrive on the main thread through the main executor, so they can update views
        // directly.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(EdgeConnectionRegistrationActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationFailed() {
                Logger.log("Biometric_Log", "onAuthenticationFailed in EdgeConnectionRegistrationActivity");
                super.onAuthenticationFailed();
                // Brings the radio selection and fields back in line with preferences after a
                // rejected attempt.
                restoreConnectionType();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // An error or cancellation, including a press on the negative button, also resets
                // the form to the stored type.
                restoreConnectionType();
                Logger.log("Biometric_Log", "onAuthenticationError in EdgeConnectionRegistrationActivity" + errorCode + "..." + errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                Logger.log("Biometric_Log", "onAuthenticationSucceeded in EdgeConnectionRegistrationActivity");
                super.onAuthenticationSucceeded(result);
                EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", getApplicationContext());
                if (edgeDataStorage != null) {
                    // Logs in with the stored address, user name and password instead of the typed
                    // fields. load is called once for each value.
                    saveCredentials(edgeDataStorage.load().getIpAddress(), edgeDataStorage.load().getUserName(), edgeDataStorage.load().getPassword());
                }
            }
        });
    }

    /**
     * Returns true only when the storage reports a file name and no file of that name exists in
     * app-private storage. A null name yields false, which onCreate treats the same as stored data
     * being present.
     */
    private boolean hasNoStoredEdgeData() {
        EdgeDataStorage edgeDataStorage = new EdgeDataStorage(getApplicationContext());
        String fileName = edgeDataStorage.getFileName();
        if (fileName != null) {
            Logger.log("Biometric_Log", "FileName " + fileName);
            File filePath = getFileStreamPath(fileName);
            return !filePath.exists();
        }
        return false;
    }

    /**
     * Offers the prompt only when the loaded credentials carry a non-empty password. Null
     * credentials or an empty password leave the form for manual entry.
     */
    private void tryBiometricLogin() {
        EdgeDataStorage edgeDataStorage = new EdgeDataStorage(getApplicationContext());
        EdgeCredentials edgeCredentials = edgeDataStorage.load();
        String storedPassword = null;
        if (edgeCredentials != null) {
            storedPassword = edgeCredentials.getPassword();
        }
        if (storedPassword != null && !storedPassword.isEmpty()) {
            showBiometricPrompt();
        }
    }

    /**
     * Sends a login request. The code 1 or 3 chosen here is what onSuccess and onFailure receive
     * back.
     */
    private void executeLoginApiCall(String userName, String password, String ipAddress) {
        Logger.log("Connectivity_Log", "###########executeLoginApiCall Starts #############");
        Logger.log("Connectivity_Log", "userName: " + userName);
        Logger.log("Connectivity_Log", "mConnectionType " + connectionType);
        Object loginModel;
        int apiCall;
        // Any type other than "Edge Box" sends a UCP model with code 3.
        if (connectionType.equals("Edge Box")) {
            loginModel = new EdgeLoginModel(userName, password);
            apiCall = 1;
        } else {
            loginModel = new UcpEdgeLoginModel(userName, password);
            apiCall = 3;
        }
        // This activity is passed as the callback, so results come back through onSuccess and
        // onFailure with the same code.
        EdgeFactory.createConnection(apiCall, loginModel, this, appContext).connect();
    }

    private boolean isValidIpAddress(String value) {
        String zeroTo255 = "(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])";
        String regex = zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255;
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        return m.matches();
    }

    /**
     * A null message shows nothing. The helper is reused and reset each time, so only the OK
     * button set here is attached.
     */
    public void showErrorDialog(String errorMessage) {

        if (errorMessage == null) {
            return;
        }

        if (errorDialog == null) {
            errorDialog = new AlertDialogHelper(this);
        }
        errorDialog.reset();
        errorDialog.setTitleVisibility(View.GONE);
        errorDialog.setMessageText(errorMessage);
        errorDialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissErrorDialog();
            }
        });
        errorDialog.show();
    }

    public void hideProgress() {
        dismissProgressDialog();
    }

    @Override
    public void onEdgeConnected() {
        super.onEdgeConnected();
        Logger.log("Connectivity_Log", "listerForEdgeConnectionState:onConnected");
        edgeConnectionManager.setConnectionUiState(ConnectionAction.DISCONNECT);
        finishWithResult();
    }

    @Override
    public void onSuccess(String errorMessage, int apiCall) {
        Logger.log("LOGIN", "apiCall " + apiCall);
        String message = "";
        Logger.log("LOGIN", "failed");
        Logger.log("Connectivity_Log", "ConnectionStateUI " + edgeConnectionManager.getConnectionState());
        Logger.log("Connectivity_Log", "###########Edge login failed!!!#############" + errorMessage);
        if (apiCall == 2 || apiCall == 1 || apiCall == 3) {
            // An empty message shows no dialog. Example: "Too many follow-up requests: 21" passes
            // the prefix test and shows the web-client text, while "Internal Server Error" shows
            // the invalid-credentials text.
            if (!errorMessage.isEmpty()) {
                if (errorMessage.equals("Internal Server Error")) {
                    message = getResources().getString(R.string.invalid_credentials);
                } else if (errorMessage.startsWith("Too many follow-up requests") || errorMessage.equals("Service Temporarily Unavailable")) {
                    message = getResources().getString(R.string.web_client_not_launched);
                } else {
                    message = getResources().getString(R.string.no_connection_available);
                }
                showErrorDialog(message);
            }
        } else if (apiCall == 11) {
            Logger.log("LOGIN", "apiCall GET_CERTIFICATE " + apiCall);
            message = getResources().getString(R.string.no_connection_available);
            showErrorDialog(message);
        }
        dismissProgressDialog();
    }

    /**
     * Despite its name, this receives successful requests. A login (code 1 or 3, made while the
     * session was marked expired) closes the screen at once; a device registration (code 2)
     * closes it once connected, through onEdgeConnected. Each opens notification settings,
     * records an Edge connection and starts the MQTT connect.
     */
    @Override
    public void onFailure(int apiCall) {
        Logger.log("Connectivity_Log", "###########onEdgeApiCallSuccess !!!#############" + apiCall);
        // The store is written for every code, even when the screen has already been told to
        // finish.
        ConnectionTypeStore connectionTypeStore = new ConnectionTypeStore(getApplicationContext());
        if (apiCall == 1 || apiCall == 3) {
            // finish only schedules the close, so the calls below still run for codes 1 and 3.
            finishWithResult();
        } else {
            // Other codes leave the screen open and close just the progress dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        openNotificationSettings();
        connectionTypeStore.setConnectionType(ConnectionType.EDGE);
        connectToMqtt();
    }

    /**
     * Asks the connection manager to connect with null and true. The resulting onConnected event
     * reaches the listener set in registerSessionCallback.
     */
    public void connectToMqtt() {

        Logger.log("Connectivity_Log", "connectToMQTT()");
        edgeConnectionManager.connect(null, true);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the default back behaviour never runs. The screen closes only
        // through finishWithResult, directly or after the logout choice.
        if (edgeConnectionManager.getConnectionState() != null && (edgeConnectionManager.getConnectionState().equals(ConnectionState.SESSION_EXPIRED))) {
            showSessionExpiryDialog();
        } else {
            finishWithResult();
        }
    }

    @Override
    public void onCheckedChanged(@NonNull RadioGroup group, int checkedId) {
        // Only the two known radio ids act; any other id is ignored. RadioGroup.check in
        // restoreConnectionType also triggers this when the selection changes.
        switch (checkedId) {
            case R.id.edgebox_rb:
                showEdgeBoxFields();
                break;

            case R.id.ucp_rb:
                showUcpFields();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edge_login_layout:
                // The form is reset from the stored type before validation, so the input set
                // checked is the one recorded in EDGE_TYPE. Blank fields may also be refilled from
                // saved values.
                restoreConnectionType();
                if (validateInputFields()) {
                    submitLogin();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. Views are bound first, saved progress state is restored next, and the
        // connection listener is registered before the form is rebuilt from preferences. The
        // biometric offer comes last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edge_connection_registration);
        bindViews();
        if (savedInstanceState != null) {
            handleSavedState(savedInstanceState);
        }

        // When isShownAsDialog is true, touches outside the window do not finish the activity.
        if (isShownAsDialog()) {
            setFinishOnTouchOutside(false);
        }
        registerSessionCallback();
        restoreConnectionType();
        // The double negative means the biometric path runs when the storage file exists or its
        // name is unknown.
        if (!hasNoStoredEdgeData()) {
            Logger.log("Biometric_Log", "edgeData storage empty" + edgeConnectionManager.getConnectionState());
            tryBiometricLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog so its window is not left attached to a destroyed activity.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupToolbar();
        handleSessionExpiredExtra();
        // The radio listener is attached again on every resume, as restoreConnectionType also
        // does.
        connectionTypeGroup.setOnCheckedChangeListener(this);
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when the dialog has been created; handleSavedState reads this key.
        if (progressDialog != null) outState.putBoolean("CONNECTION_PROGRESS_DIALOG", progressDialog.isShowing());
    }

    /**
     * Reads EDGE_TYPE, checks the matching radio button and shows its fields. Because check fires
     * onCheckedChanged when the selection changes, the same show*Fields method can run twice; the
     * second run repeats the same visibility changes and stores the same type.
     */
    public void restoreConnectionType() {
        preferences = new NotifierPreferences(getApplicationContext());
        connectionType = preferences.getString("EDGE_TYPE");
        Logger.log("Biometric_Log", "getConnectionType " + connectionType);
        // A null or unknown stored type falls through to Edge Box.
        if ("UCP".equals(connectionType)
        ) {
            connectionTypeGroup.check(R.id.ucp_rb);
            Logger.log("Biometric_Log", "UCP Ui " + connectionType);
            showUcpFields();

        } else {
            connectionTypeGroup.check(R.id.edgebox_rb);
            Logger.log("Biometric_Log", "EdgeBox Ui " + connectionType);
            showEdgeBoxFields();
        }
        connectionTypeGroup.setOnCheckedChangeListener(this);
    }
}
