/*
 * Shows a login form for Edge Box or UCP targets, checks the entered IP address, user name and
 * password, and then runs the login through a service built by EdgeFactory, with this activity as
 * its callback. A radio group swaps the form between the two targets, keeping each target's typed
 * values in memory fields and pre-filling IP and user from preferences. Before logging in, a local
 * connection that is in use can lead to a confirmation dialog that resets it first. Login errors
 * arrive in onSuccess, which restores the connect controls, and a completed login arrives in
 * onFailure, which starts MQTT and opens EdgeClientInformationActivity.
 */
package com.siemens.notifier.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.application.WearApplication;
import com.siemens.notifier.connection2.NotifierConnection;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connectivity.DemoController;
import com.siemens.notifier.connectivity.DemoPopup;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationAggregator;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.request.EdgeLoginModel;
import com.siemens.notifier.networking.edge.model.request.UcpEdgeLoginModel;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;
import com.siemens.notifier.util.NotifierReset;

import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * class EdgeConnectionLoginActivity
 *
 *  @description : This class is responsible for displaying the login screen for Edge Box and UCP connections.
 *  It provides input fields for IP address, username, and password, and initiates the login process upon user submission.
 */

public class EdgeConnectionLoginActivity extends WatchBaseActivity implements RadioGroup.OnCheckedChangeListener, EdgeCallback {

    /**
     * Form fields and error labels are looked up in bindViews, so they are null until onCreate has
     * called it.
     */
    private EditText ipAddressInput;
    private EditText userNameInput;
    private EditText passwordInput;
    private TextView invalidIpText;
    private TextView invalidUserNameText;
    private TextView invalidPasswordText;
    /**
     * Holds the view with id edge_login_button; onSuccess enables it again after a failed login.
     */
    private FrameLayout fastChargeButtonLayout;
    private FloatingActionButton cancelButton;
    private Button connectingButton;
    private LinearLayout connectingLayout;
    private ProgressBar connectingProgressBar;
    private RadioButton edgeBoxRadioButton;
    private RadioButton ucpRadioButton;
    private RadioGroup edgeRadioGroup;
    /**
     * Application context cached in bindViews and passed to the reset and login factory calls.
     */
    private Context appContext;
    /**
     * Holds either "Edge Box" or "UCP". saveCredentialsAndLogin and executeLoginApiCall treat any
     * value other than "Edge Box" as UCP.
     */
    private String edgeType = "Edge Box";

    /**
     * Per-target memory of what was typed: switchToUcp and switchToEdgeBox store the fields of the
     * target being left here and restore the fields of the target being entered. Passwords are
     * kept only here and in EdgeDataStorage, never in the IP and user preference keys.
     */
    private String edgeBoxPassword = new String();
    private String ucpPassword = new String();
    private String edgeBoxIpAddress = new String();
    private String edgeBoxUserName = new String();
    private String ucpIpAddress = new String();
    private String ucpUserName = new String();

    /**
     * Filled by the injection call in onCreate, which runs before bindViews, so showLogoutDialog
     * can rely on it.
     */
    @Inject
    public DemoPopup logoutHandler;

    private final String mLogTag = EdgeConnectionLoginActivity.class.getName();


    /**
     * Updates the connecting controls according to the current edge connection UI state.
     */

    private void changeEdgeUiState() {
        // Only CONNECT and CONNECTING change the views; any other UI state, or a null one, just
        // logs and leaves the controls as they are.
        Logger.log("Connectivity_Log", "EdgeLoginActivity:changeEdgeUiState :: " + edgeConnectionManager.getUiState());
        if (isConnectState()) {
            showConnectLayout();
        } else if (isConnectingState()) {
            showConnectingProgress();
        } else {
            Logger.log("SonarQube_Log", "Unsupported Operation");
        }
    }

    private boolean isConnectState() {
        // The null check on getUiState keeps a missing UI state from counting as CONNECT.
        return edgeConnectionManager.getUiState() != null && edgeConnectionManager.isConnectState();
    }

    private boolean isConnectingState() {
        return edgeConnectionManager.getUiState() != null && edgeConnectionManager.isConnectingState();
    }

    /**
     * The dialog appears only when a local connection is in use and CURRENT_IP_KEY is non-empty;
     * otherwise the login starts at once.
     */
    private void confirmAndLogin() {
        Logger.log("Connectivity_Log", "Local ConnectionState and Notifications " + connectionManager.getState() + " " + isLocalConnectionInUse());
        if (isLocalConnectionInUse() && !preferences.getString("CURRENT_IP_KEY").isEmpty()) {
            showLogoutDialog();
        } else {
            saveCredentialsAndLogin();
        }
    }

    /**
     * A connection that is connecting, connected or disconnecting counts as in use. A disconnected
     * one counts only while it still has stored notifications.
     */
    private boolean isLocalConnectionInUse() {
        Logger.log("Connectivity_Log","Local ConnectionState "+connectionManager.getState());
        switch (connectionManager.getState()) {
            case CONNECTING:
            case DISCONNECTING:
            case CONNECTED: {
                return true;
            }
            case DISCONNECTED:
                // For example, with 3 stored notifications this returns true; with 0 it falls
                // through to the default case and returns false.
                int size = countNotifications();
                if (size == 0){
                    // With no notifications left, a pending reconnect is turned back into the
                    // CONNECT UI state as a side effect of this check.
                    if (localConnectionManager.isReconnectPending()) {
                        localConnectionManager.setState(ConnectionStateHolder.UiState.CONNECT);
                    }
                    Logger.log("Connectivity_Log","Overview list is empty "+size);
                } else {
                    Logger.log("Connectivity_Log","Overview list has notifications "+size);
                    return true;
                }
            default: {
               return false;
            }
        }
    }

    private int countNotifications() {
        // Loads the full notification list only to count it; the arguments are passed through to
        // NotificationAggregator unchanged.
        return new NotificationAggregator().loadNotifications(null,false).size();
    }

    private boolean isEdgeConnected() {
        // The null check lets validate call this even if the edge connection manager was never
        // provided.
        return edgeConnectionManager != null && edgeConnectionManager.isConnected();
    }

    private void resetNotificationState() {
        DemoController controller = DemoController.getInstance(this);
        // Only a paused or running demo is stopped; its notifications are cleared and both flags
        // are reset so a later check sees it idle.
        if (controller.isPaused() || controller.isRunning()) {
            controller.stopDemo();
            controller.clearNotifications();
            controller.setRunning(false);
            controller.setPaused(false);
        }
    }

    private void showLogoutDialog() {
        // The dialog must be created before its title, text and listeners are set, and shown last.
        logoutHandler.createDialog(this);
        logoutHandler.setTitle(R.string.logout_title);
        logoutHandler.setDescription(R.string.logout_description);
        logoutHandler.setAgreeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutHandler.dismiss();
                // Agreeing tears down the local connection before saveCredentialsAndLogin starts
                // the edge login.
                resetConnectionData();
                Logger.log("Connectivity_Log","ConnectionState of Local Notifier "+connectionManager.getState());
                saveCredentialsAndLogin();
            }
        });
        logoutHandler.setDisagreeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutHandler.dismiss();
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.cancelled_toast));
                // Declining ends the activity without logging in.
                finish();
            }
        });
        logoutHandler.show();
    }

    private void resetConnectionData() {
        // Order of the teardown: reset the notifier data, end the handshake and connection, stop
        // reconnects, mark the local UI as DELETE and the connection as LOGOUT, then clean up
        // NotifierConnection and drop the stored active connection type.
        new NotifierReset().resetNotifier(appContext, false);
        Logger.log("Connectivity_Log", "get ConnectionType " + preferences.getString("ACTIVE_CONNECTION_TYPE"));
        if (connectionManager != null) {
            connectionManager.cleanupHandshake();
            connectionManager.resetConnection();
            connectionManager.setReconnectMode(com.siemens.notifier.util.ConnectionState.NONE);
            // localConnectionManager is updated only inside the connectionManager null check.
            localConnectionManager.setState(ConnectionStateHolder.UiState.DELETE);
            connectionManager.setState(ConnectionManager.ConnectionState.LOGOUT);
        }
        NotifierConnection.cleanup(true);
        preferences.remove("ACTIVE_CONNECTION_TYPE");
    }

    private void openClientInformation() {
        Logger.log("Connectivity_Log", "ConnectionState UI of Local Server " + edgeConnectionManager.getUiState() + "Connection State " + connectionManager.getState());
        Intent intent = new Intent(getApplicationContext(), EdgeClientInformationActivity.class);
        // The result is set before finish so the calling activity receives RESULT_OK; this
        // activity then closes and EdgeClientInformationActivity takes over.
        setResult(Activity.RESULT_OK, intent);
        startActivity(intent);
        finish();
    }

    private void connectToMqtt() {
        Logger.log("Connectivity_Log", "connectToMQTT connect " + edgeConnectionManager.getUiState());
        // Starts the MQTT connection through the edge connection manager after a completed login;
        // the arguments are passed as given.
        edgeConnectionManager.connect(null,true);
    }

    protected void hideConnectingProgress() {
        Logger.log("Connectivity_Log", " EdgeConnectionLoginActivity::showConnectingButtonWithDisableCancel");
        // Hides the progress bar, the connecting button and their layout together;
        // showConnectingProgress shows them again.
        connectingProgressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_progressbar_grey, null)));
        connectingLayout.setVisibility(View.GONE);
        connectingProgressBar.setVisibility(View.GONE);
        connectingButton.setVisibility(View.GONE);
    }

    protected void saveCredentialsAndLogin() {
        String userName = userNameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String iPAddress = ipAddressInput.getText().toString();
        // The UI state is set to CONNECT here, but executeLoginApiCall sets CONNECTING before the
        // request is sent.
        edgeConnectionManager.setConnectionUiStateValue(ConnectionAction.CONNECT);
        NotifierPreferences mSharedPreference = new NotifierPreferences(getApplicationContext());
        // Any value other than "Edge Box" is stored as "UCP", so EDGE_TYPE holds one of those two
        // strings. In every NotifierPreferences.setString call in this file the key is the second
        // argument.
        if (edgeType.equals("Edge Box")) {
            edgeType = "Edge Box";
            mSharedPreference.setString("Edge Box", "EDGE_TYPE");
            Logger.log(mLogTag, "SharedPreference edge " + edgeType);
        } else {
            edgeType = "UCP";
            mSharedPreference.setString("UCP", "EDGE_TYPE");
            Logger.log(mLogTag, "SharedPreference ucp " + edgeType);
        }
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage(
                "EDGE_DATA_STORAGE", getApplicationContext());
        if (edgeDataStorage != null) {
            // The full credentials, password included, go to EdgeDataStorage with the watch id and
            // an empty final field. If the factory returns null, nothing is saved there but the
            // login still proceeds.
            edgeDataStorage.save(new EdgeCredentials(iPAddress, DeviceId.getWatchId(), userName, password, ""));
        }
        // Only IP and user name go to preferences, under separate keys per target, so each target
        // pre-fills its own values later.
        if (edgeType.equals("Edge Box")) {
            mSharedPreference.setString(iPAddress, "EDGE_IP");
            mSharedPreference.setString(userName, "EDGE_USER");
        } else {
            mSharedPreference.setString(iPAddress, "UCP_IP");
            mSharedPreference.setString(userName, "UCP_USER");
            Logger.log(mLogTag, "UCPSharedPreference username " + userName + " ipAddress" + iPAddress);
        }
        executeLoginApiCall(userName, password);
    }


    /**
     * Returns null when the key is missing or empty, so callers get either a non-empty IP or null.
     * The same pattern holds for the three getters below.
     */
    protected String getStoredEdgeBoxIp() {
        NotifierPreferences mSharedPreference = new NotifierPreferences(getApplicationContext());
        if(mSharedPreference.getString("EDGE_IP")!=null &&
                !mSharedPreference.getString("EDGE_IP").isEmpty())
        {
            String edgeIP = mSharedPreference.getString("EDGE_IP");
            Logger.log(mLogTag, "SharedPreference IPAddress edgebox " + edgeIP);
            return edgeIP;
        }
        return  null;
    }

    protected String getStoredEdgeBoxUser() {
        NotifierPreferences mSharedPreference = new NotifierPreferences(getApplicationContext());
        if(mSharedPreference.getString("EDGE_USER")!=null &&
                !mSharedPreference.getString("EDGE_USER").isEmpty()) {
            String edgeUser = mSharedPreference.getString("EDGE_USER");
            Logger.log(mLogTag, "SharedPreference Username edgebox " + edgeUser);
            return edgeUser;
        }
        return  null;
    }

    protected String getStoredUcpIp() {
        NotifierPreferences mSharedPreference = new NotifierPreferences(getApplicationContext());
        if(mSharedPreference.getString("UCP_IP")!=null &&
                !mSharedPreference.getString("UCP_IP").isEmpty())
        {
            String edgeIP = mSharedPreference.getString("UCP_IP");
            Logger.log(mLogTag, "SharedPreference IPAddress ucp " + edgeIP);
            return edgeIP;
        }
        return  null;
    }

    protected String getStoredUcpUser() {
        NotifierPreferences mSharedPreference = new NotifierPreferences(getApplicationContext());
        if(mSharedPreference.getString("UCP_USER")!=null &&
                !mSharedPreference.getString("UCP_USER").isEmpty())
        {
            String edgeUser = mSharedPreference.getString("UCP_USER");
            Logger.log(mLogTag, "SharedPreference username ucp " + edgeUser);
            return edgeUser;
        }
        return  null;
    }

    /**
     * Called from onCheckedChanged when the UCP button is checked. It saves the Edge Box entries,
     * then fills the fields for UCP.
     */
    protected void switchToUcp() {
        edgeType = "UCP";

        //Save Ip Address
        edgeBoxIpAddress = ipAddressInput.getText().toString();
        ipAddressInput.getText().clear();
        if (ucpIpAddress != null) {
            ipAddressInput.setText(ucpIpAddress);
            invalidIpText.setVisibility(View.GONE);
        }
        // The stored UCP IP is always written after the in-memory one, so a saved preference value
        // replaces what was typed earlier in this screen.
        String storedUcpIpAddress = getStoredUcpIp();
        ipAddressInput.setText(storedUcpIpAddress);

        //Save User Name
        edgeBoxUserName = userNameInput.getText().toString();
        userNameInput.getText().clear();
        if (ucpUserName != null) {
            userNameInput.setText(ucpUserName);
            invalidUserNameText.setVisibility(View.GONE);
        }
        // As with the IP, the stored UCP user name replaces the in-memory one.
        String storedUcpUserName = getStoredUcpUser();
        userNameInput.setText(storedUcpUserName);

        //Save Password
        edgeBoxPassword = passwordInput.getText().toString();
        passwordInput.getText().clear();
        // The password is restored only from memory, because no preference holds it.
        if (ucpPassword != null) {
            passwordInput.setText(ucpPassword);
            invalidPasswordText.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of switchToUcp. Here the stored Edge Box values are read only when the memory
     * field is null, so values typed in this screen take precedence.
     */
    protected void switchToEdgeBox() {
        edgeType = "Edge Box";

        //Save Ip Address
        ucpIpAddress = ipAddressInput.getText().toString();
        ipAddressInput.getText().clear();
        if (edgeBoxIpAddress != null) {
            ipAddressInput.setText(edgeBoxIpAddress);
            invalidIpText.setVisibility(View.GONE);
        } else {
            String storedEdgeBoxIpAddress = getStoredEdgeBoxIp();
            ipAddressInput.setText(storedEdgeBoxIpAddress);
            Logger.log(mLogTag, "onCheckedChanged" + storedEdgeBoxIpAddress);
        }

        //Save Username
        ucpUserName = userNameInput.getText().toString();
        userNameInput.getText().clear();
        if (edgeBoxUserName != null) {
            userNameInput.setText(edgeBoxUserName);
            invalidUserNameText.setVisibility(View.GONE);
        } else {
            String storedEdgeBoxUserName = getStoredEdgeBoxUser();
            userNameInput.setText(storedEdgeBoxUserName);
        }

        //Save Password
        ucpPassword = passwordInput.getText().toString();
        passwordInput.getText().clear();
        if (edgeBoxPassword != null) {
            passwordInput.setText(edgeBoxPassword);
            invalidPasswordText.setVisibility(View.GONE);
        }
    }

    protected void saveActiveConnectionType(ConnectionType connection) {
        // Stores the enum constant name, for example "EDGE", under ACTIVE_CONNECTION_TYPE;
        // resetConnectionData removes the same key.
        new NotifierPreferences(getApplicationContext()).setString(connection.name(), "ACTIVE_CONNECTION_TYPE");
    }

    @Override
    public void onSuccess(String code,int from) {
        // In this callback, from values 1 to 3 (and 11, a failed certificate fetch) carry a login
        // error, and code is the error text. An empty code shows no toast but still resets the
        // controls. Other values are only logged.
        switch (from) {
            case 1:
            case 2:
            case 3:
            case 11: {
                Logger.log("Connectivity_Log", "ConnectionStateUI " + edgeConnectionManager.getUiState());
                Logger.log("Connectivity_Log", "###########Edge login failed!!!#############" + code);
                if (!code.isEmpty()) {
                    String errorMessage;
                    // Examples: "Internal Server Error" shows the invalid-credentials text;
                    // "Service Temporarily Unavailable" or any code starting with "Too many
                    // follow-up requests" shows the web-client text; anything else, such as
                    // "timeout", shows the generic connection-failed text.
                    if(code.equals("Internal Server Error")){
                        errorMessage = getResources().getString(R.string.invalid_credentials);
                    }else if(code.startsWith("Too many follow-up requests") ||
                            code.equals("Service Temporarily Unavailable") ) {
                        errorMessage = getResources().getString(R.string.web_client_not_launched);
                    }
                    else{
                        errorMessage = getResources().getString(R.string.connection_failed);
                    }
                    ToastUtils.showCenteredToast(getApplicationContext(), errorMessage);
                }
                // Resetting to CONNECT before changeEdgeUiState makes it show the connect layout
                // with the button enabled again.
                hideConnectingProgress();
                edgeConnectionManager.setConnectionUiStateValue(ConnectionAction.CONNECT);
                changeEdgeUiState();
                fastChargeButtonLayout.setEnabled(true);
                break;
            }
            default: {
                Logger.log("Connectivity_Log", "Default Failure case ");
            }
        }
    }

    protected void executeLoginApiCall(String userName, String password) {
        Logger.log("Connectivity_Log", "###########executeLoginApiCall#############");
        // Switching to CONNECTING first shows the progress controls and disables the button before
        // the request starts.
        edgeConnectionManager.setConnectionUiStateValue(ConnectionAction.CONNECTING);
        Logger.log(mLogTag,"connectToServer  "+edgeConnectionManager.getUiState());
        changeEdgeUiState();

        // Both request models are built, but only the one that matches edgeType is handed to the
        // factory: 1 with the Edge Box model, 3 with the UCP model.
        EdgeLoginModel edgeLoginModel = new EdgeLoginModel(userName, password);
        UcpEdgeLoginModel ucpEdgeLoginModel = new UcpEdgeLoginModel(userName, password);
        EdgeServiceBase edgeServiceManager;
        if(edgeType.equals("Edge Box")){
            Logger.log(mLogTag, "EdgeBox "+edgeType);
            edgeServiceManager = EdgeFactory.createConnection(1, edgeLoginModel,this,appContext);
        }else{
            Logger.log(mLogTag, "Ucp "+edgeType);
            edgeServiceManager = EdgeFactory.createConnection(3,ucpEdgeLoginModel,this,appContext);
        }
        // The result comes back through this activity's EdgeCallback methods, onSuccess or
        // onFailure, with the from value deciding the branch.
        edgeServiceManager.connect();
    }

    protected boolean isValidIpAddress(String ipAddress) {
        final Pattern PATTERN = Pattern.compile( "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        return PATTERN.matcher(ipAddress).matches();
    }

    @Override
    public void onFailure(int from) {
        // Values 1 to 3 complete a login; any other value, including 11, is only logged.
        switch (from) {
            case 1:
            case 2:
            case 3: {
                Logger.log("Connectivity_Log", "getLocalConnectionState and IP " + connectionManager.getState());
                // Order matters: the type is saved and the UI state set to DISCONNECT before MQTT
                // connects, and openClientInformation runs last because it finishes this activity.
                saveActiveConnectionType(ConnectionType.EDGE);
                edgeConnectionManager.setConnectionUiStateValue(ConnectionAction.DISCONNECT);
                Logger.log("Connectivity_Log", "###########Edge login Succeeded!!!#############ConnectionStateUI " + edgeConnectionManager.getUiState());
                connectToMqtt();
                // initEdgeConnection is inherited and is called after the MQTT connect has been
                // requested.
                initEdgeConnection();
                openClientInformation();
                break;
            }
            default: {
                Logger.log("Connectivity_Log", "Default Success case ");
            }
        }
    }

    @Override
    public void onCode(int from) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }

    protected void showConnectLayout() {
        Logger.log(mLogTag, "Clicked");
        connectingLayout.setVisibility(View.VISIBLE);
        // Enables the button that showConnectingProgress disabled.
        cancelButton.setEnabled(true);
    }

    protected void bindViews() {

        ipAddressInput = findViewById(R.id.edge_ip_address);
        userNameInput = findViewById(R.id.edge_user_name);
        passwordInput = findViewById(R.id.edge_password);
        invalidIpText = findViewById(R.id.invalid_ip);
        invalidUserNameText = findViewById(R.id.invalid_username);
        invalidPasswordText = findViewById(R.id.invalid_password);
        edgeRadioGroup = findViewById(R.id.edge_rg);
        edgeBoxRadioButton = findViewById(R.id.edge_box);
        ucpRadioButton = findViewById(R.id.edge_ucp);
        // The listener is attached before check, so check runs onCheckedChanged and
        // switchToEdgeBox on views that are already bound above.
        edgeRadioGroup.setOnCheckedChangeListener(this);
        edgeRadioGroup.check(R.id.edge_box);

        // Ip address is loaded by sharedpreferences
        String edgeBoxIpAddress = getStoredEdgeBoxIp();
        ipAddressInput.setText(edgeBoxIpAddress);

        // User name is loaded by shared preference
        String edgeBoxUserName = getStoredEdgeBoxUser();
        userNameInput.setText(edgeBoxUserName);

        // The connecting controls must be bound before changeEdgeUiState at the end, since both of
        // its branches use them.
        fastChargeButtonLayout = findViewById(R.id.edge_login_button);
        connectingProgressBar = findViewById(R.id.cancel_enable_ProgressBar);
        cancelButton = findViewById(R.id.cancel_enable_FloatingActionButton);
        connectingLayout = findViewById(R.id.connecting_enable_layout);
        connectingButton = findViewById(R.id.connecting_button);
        appContext = getApplicationContext();
        cancelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_login_24px, null));
        cancelButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.black, null)));

        // The CONNECTING value set here is replaced by CONNECT on the next line, so the screen
        // always opens in the connect layout.
        if(connectionManager!=null && connectionManager.getState() == ConnectionManager.ConnectionState.CONNECTING  && !edgeConnectionManager.isConnected()){
            edgeConnectionManager.setConnectionUiStateValue(ConnectionAction.CONNECTING);
        }
        edgeConnectionManager.setConnectionUiStateValue(ConnectionAction.CONNECT);
        changeEdgeUiState();
    }

    protected boolean validateInputs() {
        // All three checks run, rather than stopping at the first failure, so every invalid field
        // shows its own error label.
        boolean validIP = isValidIpAddress(ipAddressInput.getText().toString());
        boolean validUsername = !userNameInput.getText().toString().isEmpty();
        boolean validPassword = !passwordInput.getText().toString().isEmpty();

        if (validIP){
            invalidIpText.setVisibility(View.GONE);
        }else{
            invalidIpText. setVisibility(View.VISIBLE);
            // changeEdgeUiState can run once for each failing field, up to three times.
            changeEdgeUiState();
        }

        if (validUsername){
            invalidUserNameText.setVisibility(View.GONE);
        }else{
            invalidUserNameText.setVisibility(View.VISIBLE);
            changeEdgeUiState();
        }

        if (validPassword){
            invalidPasswordText.setVisibility(View.GONE);
        }else{
            invalidPasswordText.setVisibility(View.VISIBLE);
            changeEdgeUiState();
        }

        if(validIP && validUsername && validPassword){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    protected void enableNotificationPopup() {
        // Sets the preference to true every time this screen is created.
        preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up views, and injection must happen before
        // any dialog can use logoutHandler.
        setContentView(R.layout.activity_edge_connection_login);
        ((WearApplication) getApplication()).getAppComponent().inject(this);
        setAmbientEnabled();
        enableNotificationPopup();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("SessionExpired","onPasue");
        Logger.log("SessionExpired", "mEdgeConnectionManager.isSessionExpired() " + edgeConnectionManager.isSessionExpired());
        Logger.log("SessionExpired", "mEdgeConnectionManager.getEdgeConnectionStateFromSharedPreference() " + edgeConnectionManager.getConnectionState().name());

        // A session that has expired while this screen is in the background opens
        // SessionExpiryDialogActivity.
        if (edgeConnectionManager  != null && edgeConnectionManager.getConnectionState() == com.siemens.notifier.model.notification.type.ConnectionState.SESSION_EXPIRED) {
            Intent sessionExpiryIntent = new Intent(this, SessionExpiryDialogActivity.class);
            startActivity(sessionExpiryIntent);
        }

        // Pairs with the registration in onResume so the receiver listens only while the activity
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Any checked id other than the Edge Box button switches to UCP.
        if (checkedId == R.id.edge_box) {
            switchToEdgeBox();
        } else {
            switchToUcp();
        }
    }

    public void validate(View view) {
        // The tapped view is disabled first so repeated taps cannot start a second attempt; invalid
        // input or a failed login enables it again.
        view.setEnabled(false);
        Logger.log(mLogTag, "validate");
        // Reflects the current UI state before validation; validateInputs calls it again for each
        // invalid field.
        changeEdgeUiState();
        if(validateInputs()) {
            if(!isEdgeConnected()){
                // A running or paused demo is stopped only when no edge connection exists yet.
                resetNotificationState();
            }
            // isLocalConnectionInUse is evaluated here for the log and again in
            // confirmAndLogin. Its side effects, loading notifications and possibly setting
            // the CONNECT UI state, therefore run twice.
            Logger.log("Connectivity_Log", "Local ConnectionState and Notifications " + connectionManager.getState() + " " + isLocalConnectionInUse());
            confirmAndLogin();
        } else {
            // Invalid input re-enables the view at once so the user can correct the fields and tap
            // again.
            view.setEnabled(true);
        }
    }

    @Override
    public void refreshHomeScreen() {
    }

    protected void showConnectingProgress() {
        Logger.log("Connectivity_Log", " EdgeConnectionLoginActivity::showConnectingButtonWithEnableCancel");
        connectingProgressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_progressbar_grey, null)));
        connectingLayout.setVisibility(View.VISIBLE);
        connectingProgressBar.setVisibility(View.VISIBLE);
        connectingButton.setVisibility(View.VISIBLE);
        // The button stays disabled while connecting; showConnectLayout enables it again.
        cancelButton.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for CONNECTION_STATUS broadcasts through refreshReceiver until onPause
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
    }
}
