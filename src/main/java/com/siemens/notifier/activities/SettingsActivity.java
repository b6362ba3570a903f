/*
 * Runs the local server connection screen: four IP octet fields, an editor for each octet, and
 * buttons to connect, cancel, retry or run a health check. The screen's UI state is kept in the
 * shared ConnectionStateHolder (localConnectionManager), while the link itself is driven by the
 * inherited connectionManager. updateConnectionState maps the holder's state onto one of five
 * action layouts. onResume registers a ConnectionListener whose callbacks re-run that mapping, and
 * once the state is CONNECTED the screen hands off to ClientInformationActivity and finishes. The
 * composed IP is saved under "CURRENT_IP_KEY" whenever a connect or health check starts, and is
 * read back on creation, with the data storage as the fallback.
 */
package com.siemens.notifier.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connection.HandshakeCallback;
import com.siemens.notifier.connection.HandshakeCallbackHolder;
import com.siemens.notifier.connectivity.DemoController;
import com.siemens.notifier.connectivity.RefreshButtonFlag;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ScreenSizeHelper;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.connectivity.VersionChecker;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.util.ConnectionState;
import com.siemens.notifier.util.NotifierPreferences;
import com.siemens.notifier.util.click.DebouncedClickListener;

import java.util.StringTokenizer;

public class SettingsActivity extends WatchBaseActivity {

    ImageButton serverConnectButton, healthCheckButton;
    TextView ipAddress1View, ipAddress2View, ipAddress3View,
             ipAddress4View, ipAddressHeader;
    ProgressBar cancelEnableProgressBar,cancelDisableProgressBar, disconnectingProgressBar;
    FloatingActionButton cancelEnableButton, disconnectingButton,cancelDisableButton;
    LinearLayout reconnectLayout, connectingEnableLayout, connectLayout, connectingDisableLayout, disconnectingLayout;
    HandshakeCallbackHolder handshakeCallbackHolder;
    /**
     * The IP last loaded, connected to or health-checked. replaceIpOctet patches one octet of it
     * after an edit, and applyIpAddress may keep it in preference to the saved value.
     */
    String serverIp;
    /**
     * Built once in onCreate and reused whenever an IP field is tapped while a connection is in
     * progress.
     */
    Toast connectingToast;
    /**
     * Set in onIpFieldClicked and read in onActivityResult and replaceIpOctet to tell which of the
     * four octets was edited.
     */
    private View clickedIpView;
    /**
     * Created in loadSavedIp and created again in onIpOctetEdited. showConnectingButton and
     * onCancelClicked read the previous server id from it.
     */
    NotifierDataStorage mDataStorage = null;
    Boolean ismIsShowRefreshButton = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so unlike refreshReceiver it stays
     * active while the activity is paused.
     */
    private BroadcastReceiver mDemoEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ToastUtils.showCenteredToast(SettingsActivity.this.getApplicationContext(), getResources().getString(R.string.demomodeended));
            updateBatteryIcon();
        }
    };

    /**
     * Connecting variant with a grey cancel icon and grey progress tint, used when no previous
     * server id is stored. Like every show method here, it makes exactly one of the five action
     * layouts visible and hides the other four.
     */
    private void showConnectingButtonWithDisableCancel() {
	    Logger.log("Connectivity_Log", " SettingsActivity::showConnectingButtonWithDisableCancel");
        cancelDisableProgressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_grey, null)));
        cancelDisableButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_24_grey, null));
        cancelDisableButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_grey, null)));
        connectLayout.setVisibility(View.GONE);
        reconnectLayout.setVisibility(View.GONE);
        connectingEnableLayout.setVisibility(View.GONE);
        disconnectingLayout.setVisibility(View.GONE);
        connectingDisableLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Connecting variant with a white cancel icon. updateConnectionState uses it for both
     * CONNECTING and RECONNECTING, and showConnectingButton uses it when a previous server id is
     * known.
     */
    private void showConnectingButtonWithEnableCancel() {
	    Logger.log("Connectivity_Log", " SettingsActivity::showConnectingButtonWithEnableCancel");
        cancelEnableProgressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_progressbar_grey, null)));
        cancelEnableButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_24_white, null));
        cancelEnableButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_grey, null)));
        connectLayout.setVisibility(View.GONE);
        reconnectLayout.setVisibility(View.GONE);
        connectingEnableLayout.setVisibility(View.VISIBLE);
        disconnectingLayout.setVisibility(View.GONE);
        connectingDisableLayout.setVisibility(View.GONE);

    }

    private void showReconnectLayout() {
        connectLayout.setVisibility(View.GONE);
        reconnectLayout.setVisibility(View.VISIBLE);
        connectingEnableLayout.setVisibility(View.GONE);
        connectingDisableLayout.setVisibility(View.GONE);
        disconnectingLayout.setVisibility(View.GONE);
    }

    /**
     * Besides toggling visibility, it recolours the progress bar and button on each call, so the
     * disconnecting look does not depend on earlier styling.
     */
    private void showDisconnectingLayout() {
        connectLayout.setVisibility(View.GONE);
        reconnectLayout.setVisibility(View.GONE);
        connectingEnableLayout.setVisibility(View.GONE);
        disconnectingLayout.setVisibility(View.VISIBLE);
        connectingDisableLayout.setVisibility(View.GONE);
        disconnectingProgressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_grey, null)));
        disconnectingButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_24_white, null));
        disconnectingButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_grey, null)));
    }

    /**
     * Chooses between the two connecting variants. For example, a stored id of "NONE", or no
     * storage at all, gives the grey variant, and any other stored id gives the white one.
     */
    private void showConnectingButton() {
        if (mDataStorage != null && !mDataStorage.getPreviousServerId().equals("NONE")) {
	        Logger.log("Connectivity_Log", "SettingsActivity::showConnectingButton:mCurrentServerId " + mDataStorage.getPreviousServerId() );
            showConnectingButtonWithEnableCancel();
        } else {
            showConnectingButtonWithDisableCancel();
        }
    }

    /**
     * Compares the screen width in dp against 195. A width of 192 sets top 10 and bottom 40
     * margins on all five layouts, while 200 keeps the margins from the layout file. setMargins
     * takes pixels, so these values are not scaled by density.
     */
    private void adjustLayoutMargins() {
        ScreenSizeHelper helper = new ScreenSizeHelper(this);
        double width = helper.getScreenWidthDp();
        // Smaller screens get tighter margins around the action layouts
        if (width <= 195) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) reconnectLayout.getLayoutParams();
            param.setMargins(0,10,0,40);
            reconnectLayout.setLayoutParams(param);
            param = (LinearLayout.LayoutParams) connectingEnableLayout.getLayoutParams();
            param.setMargins(0,10,0,40);
            connectingEnableLayout.setLayoutParams(param);
            param = (LinearLayout.LayoutParams) connectingDisableLayout.getLayoutParams();
            param.setMargins(0,10,0,40);
            connectingDisableLayout.setLayoutParams(param);
            param = (LinearLayout.LayoutParams) connectLayout.getLayoutParams();
            param.setMargins(0,10,0,40);
            connectLayout.setLayoutParams(param);
            param = (LinearLayout.LayoutParams) disconnectingLayout.getLayoutParams();
            param.setMargins(0,10,0,40);
            disconnectingLayout.setLayoutParams(param);
        }
    }

    private void initViews() {
        // Assigned first, because the CONNECTING sync and updateConnectionState below read it.
        localConnectionManager = ConnectionStateHolder.getInstance();
        handshakeCallbackHolder = HandshakeCallbackHolder.getInstance();

        reconnectLayout = findViewById(R.id.reconnect_layout);
        connectLayout = findViewById(R.id.connect_layout);
        serverConnectButton =  findViewById(R.id.server_connect_button);
        healthCheckButton = findViewById(R.id.healthCheckButton);
        ipAddress1View = findViewById(R.id.ipAddress1);
        ipAddress2View = findViewById(R.id.ipAddress2);
        ipAddress3View = findViewById(R.id.ipAddress3);
        ipAddress4View = findViewById(R.id.ipAddress4);
        ipAddressHeader = findViewById(R.id.ipAddress_header);

        cancelEnableProgressBar = findViewById(R.id.cancel_enable_ProgressBar);
        cancelEnableButton = findViewById(R.id.cancel_enable_FloatingActionButton);
        connectingEnableLayout = findViewById(R.id.connecting_enable_layout);

        cancelDisableProgressBar = findViewById(R.id.cancel_disable_ProgressBar);
        cancelDisableButton = findViewById(R.id.cancel_disable_FloatingActionButton);
        connectingDisableLayout = findViewById(R.id.connecting_disable_layout);

        disconnectingProgressBar = findViewById(R.id.disconnectingProgressBar);
        disconnectingButton = findViewById(R.id.disconnectingFloatingActionButton);
        disconnectingLayout = findViewById(R.id.disconnecting_layout);

        // Runs after the lookups above because it reads the layout params of the five layouts.
        adjustLayoutMargins();
        // Fills the IP fields and creates mDataStorage before any state is drawn.
        loadSavedIp();
        // If the link is already connecting when the screen is built, the UI state is aligned to
        // CONNECTING so the connecting layout shows. A RECONNECTING state is left as it is, so a
        // running reconnect keeps that state.
        if(connectionManager != null && connectionManager.getState() == ConnectionManager.ConnectionState.CONNECTING && localConnectionManager.getState() != ConnectionStateHolder.UiState.RECONNECTING) {
            localConnectionManager.setState(ConnectionStateHolder.UiState.CONNECTING);
        }
        updateConnectionState();
        // When a handshake step completes, the connecting layout is redrawn in the variant chosen
        // from the stored previous server id.
        handshakeCallbackHolder.setCallback(new HandshakeCallback() {
            @Override
            public void onHandshakeCompleted() {
                showConnectingButton();
            }
        });
    }

    /**
     * All four fields share one handler; which octet was tapped is recovered later from the view
     * passed in.
     */
    private void setupIpClickListeners() {
        ipAddress1View.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onIpFieldClicked(v);
            }
        });

        ipAddress2View.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onIpFieldClicked(v);
            }
        });

        ipAddress3View.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onIpFieldClicked(v);
            }
        });

        ipAddress4View.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onIpFieldClicked(v);
            }
        });
    }
    /**
     * Called on every onResume. onDisconnected, onReconnecting and onError each redraw the layouts
     * from the holder state, onLogout only logs, and onConnected records the connection type and
     * tries to leave the screen.
     */
    private void registerConnectionCallback(){
        Logger.log("Connectivity_Log", "SettingsActivity: setCallBackForChangingUi Registering Callback  to ConnectionManager");
        connectionManager.setListener(new ConnectionListener() {
            @Override
            public void onDisconnected() {
                Logger.log("Connectivity_Log", "SettingsActivity onDisconnected ");
                updateConnectionState();
            }

            @Override
            public void onReconnecting() {
                Logger.log("Connectivity_Log", "SettingsActivity onCancelled ");
                updateConnectionState();
            }

            @Override
            public void onError(final String message) {
                Logger.log("Connectivity_Log", "SettingsActivity onError" + message);
                Logger.log("Connectivity_Log", "SettingsActivity onError" + localConnectionManager.getState());
                updateConnectionState();
                // An empty error message redraws the state but shows no toast.
                if (!message.isEmpty()) {
                    ToastUtils.showCenteredToast(getApplicationContext(), message);
                }
            }

            @Override
            public void onLogout() {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements"+"onSessionExpired");
            }

            @Override
            public void onConnected() {
                // The connection type is stored before launchClientInfoActivity, which may finish
                // this activity.
                storeLocalConnectionType();
                launchClientInfoActivity();
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.connected_toast));
            }
        });
    }
    /**
     * Only called when the nfr_testing boolean resource is true. On API 23 and above it requests
     * write access if it is missing; request code 2 must match the check in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(){
        Logger.log("Connectivity_Log", "SettingsActivity requestForStoragePermission  ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Logger.log("Connectivity_Log", "SettingsActivity logConnectionDetailsInFile checkSelfPermission ");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            } else {
                Logger.log("Connectivity_Log", "SettingsActivity logConnectionDetailsInFile permission granted ");
            }
        }
    }


    /**
     * Called from both onResume and onConnected. The activity navigates away only when the link
     * reports CONNECTED, passing the same intent to setResult and startActivity before finishing.
     * The layouts are redrawn on both paths.
     */
    private synchronized void launchClientInfoActivity() {
	    Logger.log("Connectivity_Log", "SettingsActivity: launchClientInfoActivity mConnectionManager.getConnectionState() " + connectionManager.getState());
        if (connectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
            Intent clientInfoIntent = new Intent(getApplicationContext(), ClientInformationActivity.class);
            setResult(RESULT_OK, clientInfoIntent);
            startActivity(clientInfoIntent);
            finish();
        }
	    updateConnectionState();

    }

    private void handleLaunchedFromHealthCheck() {
        boolean isLaunchedFromHealthCheck = getIntent().getBooleanExtra("LAUNCHED_FROM_HC_ACTIVITY", false);
        if (isLaunchedFromHealthCheck) {
            // The extra is removed so a later resume, which sees the same intent, does not trigger
            // a second connect.
            getIntent().removeExtra("LAUNCHED_FROM_HC_ACTIVITY");
            // Connects only from the idle CONNECT or RECONNECT states, never while a connection
            // attempt is already running.
            if(localConnectionManager.isConnect() || localConnectionManager.isReconnect())
                connectToServer();
        }
    }
    /**
     * A non-empty saved preference wins. A missing or empty one falls back to the IP held in data
     * storage, and if that is empty too the fields stay as they are.
     */
    private void loadSavedIp() {
        mDataStorage = (NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", getApplicationContext());
        NotifierPreferences prefs = new NotifierPreferences(this);
        if (prefs.getString("CURRENT_IP_KEY") != null && !prefs.getString("CURRENT_IP_KEY").isEmpty()) {
            String value = prefs.getString("CURRENT_IP_KEY");
            Logger.log("upgrade-log", " from shared pref? " + value);
            applyIpAddress(value);
        } else {
            loadIpFromDataStorage();
        }
    }

    private void loadIpFromDataStorage() {
        if (mDataStorage != null) {
            String ipAddress = mDataStorage.getIpAddress();
            Logger.log("upgrade-log", "from datastorage  ? " + ipAddress);
            if (ipAddress != null && !ipAddress.isEmpty()) {
                fillIpFields(ipAddress);
            }
        }
    }

    /**
     * The IP always comes from the four fields and is saved before connecting. The UI state
     * becomes RECONNECTING when it was RECONNECT and CONNECTING otherwise; for example, CONNECT
     * becomes CONNECTING. The layout is redrawn before connectionManager starts the attempt.
     */
    private void connectToServer() {
        String ip = getCurrentIp();
        Logger.log("Debug_", "connectingToServer " + ip);
        NotifierPreferences prefs = new NotifierPreferences(getApplicationContext());
        prefs.setString(ip, "CURRENT_IP_KEY");
        Logger.log("DEBUG", "connectToServer  " + localConnectionManager.getState());
        localConnectionManager.setState((localConnectionManager.getState() != ConnectionStateHolder.UiState.RECONNECT) ?  ConnectionStateHolder.UiState.CONNECTING : ConnectionStateHolder.UiState.RECONNECTING);
        updateConnectionState();
        serverIp = ip;
        if (ip != null && connectionManager!= null)
            connectionManager.connectToServer(ip,true);
    }


    private String getCurrentIp() {
        return formatIpAddress();
    }

    /**
     * Any demo that is running or paused is stopped and its notifications are cleared before a
     * real connection starts, so the demo and the server do not run together.
     */
    private void resetDemoIfRunning() {
        DemoController mDemoController = DemoController.getInstance(this);
        if (mDemoController.isPaused() || mDemoController.isRunning()) {
            mDemoController.stopDemo();
            mDemoController.clearNotifications();
            mDemoController.setRunning(false);
            mDemoController.setPaused(false);
        }
    }

    /**
     * Each predicate below returns false when its manager is absent instead of throwing.
     */
    private boolean hasActiveConnection() {
        return connectionManager != null&& connectionManager.isConnected();
    }

    private boolean isReconnecting() {
        return localConnectionManager != null && localConnectionManager.isReconnecting();
    }

    private boolean isReconnect() {
        return localConnectionManager != null && localConnectionManager.isReconnect();
    }

    private boolean isConnect() {
        return localConnectionManager != null && localConnectionManager.isConnect();
    }

    private boolean isConnecting() {
        return localConnectionManager != null && localConnectionManager.isConnecting();
    }

    private boolean isDisconnectFromConnecting() {
        return  localConnectionManager != null && localConnectionManager.isDisconnectFromConnecting();
    }

    private boolean isDisconnectFromReconnecting() {
        return localConnectionManager != null && localConnectionManager.isDisconnectFromReconnecting();
    }


    /**
     * Both buttons are enabled only when all four octet fields are non-empty; otherwise both are
     * disabled and dimmed to 25% opacity. It runs in onResume, which comes after onActivityResult,
     * so it sees a freshly edited octet.
     */
    private void updateButtonsEnabled() {
        if (!ipAddress1View.getText().toString().isEmpty()
                && !ipAddress2View.getText().toString().isEmpty()
                && !ipAddress3View.getText().toString().isEmpty()
                && !ipAddress4View.getText().toString().isEmpty()) {
            healthCheckButton.setEnabled(true);
            healthCheckButton.setAlpha(1f);
            serverConnectButton.setEnabled(true);
            serverConnectButton.setAlpha(1f);
        } else {
            healthCheckButton.setEnabled(false);
            healthCheckButton.setAlpha(0.25f);
            serverConnectButton.setEnabled(false);
            serverConnectButton.setAlpha(0.25f);
        }
    }

    /**
     * Writes the new value into serverIp at the clicked position and returns the stored octet at
     * that same position for comparison. For example, with a stored address A.B.C.D, an edit of
     * the second field to X puts X into serverIp's second segment and returns "B". When serverIp
     * is null or empty it returns "0" and changes nothing. It assumes both addresses split into
     * four segments.
     */
    private String replaceIpOctet(String ipAddressFromFile
            , String ipValueFromEditText) {
        String[] segments = ipAddressFromFile.split("\\.");
        String mIp = "0";
        if (serverIp != null && !serverIp.isEmpty() && serverIp.split("\\.").length != 0) {
            String[] serverSegments = serverIp.split("\\.");
            switch (clickedIpView.getId()) {
                case R.id.ipAddress1:
                    serverSegments[0] = ipValueFromEditText;
                    mIp = segments[0];
                    break;
                case R.id.ipAddress2:
                    serverSegments[1] = ipValueFromEditText;
                    mIp = segments[1];
                    break;
                case R.id.ipAddress3:
                    serverSegments[2] = ipValueFromEditText;
                    mIp = segments[2];
                    break;
                case R.id.ipAddress4:
                    serverSegments[3] = ipValueFromEditText;
                    mIp = segments[3];
                    break;
            }
            // Rejoins the segments so serverIp carries the edited octet. applyIpAddress may keep
            // this value later.
            serverIp = TextUtils.join(".", serverSegments);

        }
        return mIp;
    }

    /**
     * Editing is blocked while connecting or reconnecting, and the toast explains why. Otherwise
     * the tapped view is remembered and the editor opens with the field's current text under
     * request code 3.
     */
    private void onIpFieldClicked(View v) {
        if (!isConnecting() &&
                !isReconnecting()) {
            TextView ipfield = findViewById(v.getId());
            clickedIpView = v;
            Intent ipValueIntent = new Intent(this, EditServerIPActivity.class);
            ipValueIntent.putExtra("IPADDRESS_VALUE", ipfield.getText().toString());
            startActivityForResult(ipValueIntent, 3);
        } else {
            connectingToast.show();
        }

    }

    private void applyIpAddress(String value) {
        if (!value.isEmpty()) {
            // The saved value replaces serverIp unless the refresh flag is set and serverIp
            // already holds a value, in which case the in-memory address with its edited octet is
            // shown instead.
            if(!RefreshButtonFlag.getInstance().isShowRefreshButton() || serverIp == null) serverIp = value;
            fillIpFields(serverIp);
        }
    }

    private void fillIpFields(String ip) {
        if (ip != null) {
            StringTokenizer tokenizer = new StringTokenizer(ip, ".");
            // Fields are filled only when there are exactly four tokens. StringTokenizer skips
            // empty tokens, so an input like A..C.D counts three and leaves every field unchanged.
            if (tokenizer.countTokens() == 4) {
                ipAddress1View.setText(tokenizer.nextToken());
                ipAddress2View.setText(tokenizer.nextToken());
                ipAddress3View.setText(tokenizer.nextToken());
                ipAddress4View.setText(tokenizer.nextToken());
            }
        }
    }

    /**
     * Compares the edited octet with the same octet of the stored address as strings. A match
     * clears the refresh flag. A difference resets the UI state to CONNECT, sets the flag and
     * resets the previous server id to "NONE", so the next connect is treated as new and uses the
     * grey cancel variant. Because the new value comes from an int, a stored "010" against an edit
     * of 10 counts as different. Nothing changes when storage holds no IP.
     */
    private void onIpOctetEdited(int ipValueFromEditText) {
        RefreshButtonFlag holder = RefreshButtonFlag.getInstance();
        Logger.log("Connectivity_Log", " ismIsShowRefreshButton ??  " + holder.isShowRefreshButton());
        mDataStorage = (NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", getApplicationContext());
        if (mDataStorage != null) {
            String ipAddressFromFile = mDataStorage.getIpAddress();
            Logger.log("Connectivity_Log", " mDataStorage.getmIpAddress() ::  " + mDataStorage.getIpAddress());
            if (ipAddressFromFile != null && !ipAddressFromFile.isEmpty()) {
                String currentIpFieldValue = String.valueOf(ipValueFromEditText);
                Logger.log("Connectivity_Log", " currentIpFieldValue " + currentIpFieldValue);
                String ipValueFromFile = replaceIpOctet(ipAddressFromFile, currentIpFieldValue);
                Logger.log("Connectivity_Log", " ipValueFieldFromFile " + ipValueFromFile);
                if (ipValueFromFile.equals(currentIpFieldValue)) {
                    holder.setShowRefreshButton(false);
                } else {
                    localConnectionManager.setState(ConnectionStateHolder.UiState.CONNECT);
                    holder.setShowRefreshButton(true);
                    mDataStorage.setPreviousServerId("NONE");
                }
            }
        }
    }
    /**
     * States are checked in this priority order: CONNECT, then CONNECTING or RECONNECTING, then
     * RECONNECT, then the two disconnect-from states. Any other state leaves the current layout
     * visible and only logs. The first line reads localConnectionManager directly, so the holder
     * must be set before this runs.
     */
    private void updateConnectionState() {
        Logger.log("Connectivity_Log", "SettingsActivity:UpdateConnectionState :: " + localConnectionManager.getState().name());
        if (isConnect()) {
            showConnectButton();
        } else if (isConnecting() ||
                isReconnecting()) {
            showConnectingButtonWithEnableCancel();
        } else if (isReconnect()) {
            showReconnectLayout();
            // Only the RECONNECT branch sets the header text.
            ipAddressHeader.setText(R.string.servertoconnect);
        } else if (isDisconnectFromConnecting() ||
                isDisconnectFromReconnecting()) {
            showDisconnectingLayout();
        } else {
            Logger.log("SonarQube_Log", "Unsupported Operation");
        }
    }

    private void showConnectButton() {
	    Logger.log("Connectivity_Log", " SettingsActivity::showConnectButton");
        connectLayout.setVisibility(View.VISIBLE);
        reconnectLayout.setVisibility(View.GONE);
        connectingEnableLayout.setVisibility(View.GONE);
        connectingDisableLayout.setVisibility(View.GONE);
        disconnectingLayout.setVisibility(View.GONE);
    }


    @Override
    public void onCode(final int code) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }

    /**
     * Clears the recorded versions on every tap. The connect is skipped when a connection is
     * already active, and any demo is stopped first otherwise.
     */
    public void connect(View view) {
        VersionChecker versionChecker = VersionChecker.getInstance();
        if (versionChecker != null) versionChecker.clearVersions();
        if(getResources().getBoolean(R.bool.nfr_testing)){
            requestStoragePermission();
        }
        Logger.log("DEBUG", "connect");
        if(!hasActiveConnection()) {
            resetDemoIfRunning();
            connectToServer();
        }
    }

    protected void storeLocalConnectionType() {
        NotifierPreferences prefs = new NotifierPreferences(getApplicationContext());
        // The LOCAL constant's name is stored under "ACTIVE_CONNECTION_TYPE".
        prefs.setString(ConnectionType.LOCAL.name(), "ACTIVE_CONNECTION_TYPE");
    }

    /**
     * Joins the four fields with dots, so fields A, B, C and D give A.B.C.D. With all fields empty
     * the result is three dots, which is why the buttons are disabled until every field has text.
     */
    public String formatIpAddress() {
        StringBuilder builder = new StringBuilder();
        builder.append(ipAddress1View.getText().toString())
                .append(".")
                .append(ipAddress2View.getText().toString())
                .append(".")
                .append(ipAddress3View.getText().toString())
                .append(".")
                .append(ipAddress4View.getText().toString());
        return builder.toString();
    }

    @Override
    public void refreshHomeScreen() {
        // do nothing.
    }

    /**
     * Called after an IP address octet has been edited.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == RESULT_OK) {
            // The editor returns the octet as an int extra, so the field shows its decimal form;
            // for example, 7 is shown as "7".
            int ipValueFromEditText = data.getExtras().getInt("IPADDRESS_VALUE");
            // Relies on clickedIpView having been set when the editor was opened.
            TextView ipValueFieldFromEditText = findViewById(clickedIpView.getId());
            ipValueFieldFromEditText.setText(String.valueOf(ipValueFromEditText));
            Logger.log("Connectivity_Log", " ipAddressFromEditText ??  " + getCurrentIp());
            // The field is updated first so that getCurrentIp above and later connects include the
            // new octet.
            onIpOctetEdited(ipValueFromEditText);
        }
    }

    /**
     * With a known previous server id it performs a manual disconnect and makes no redraw here
     * itself. With no id, or "NONE", it aborts the handshake and connection attempt and redraws
     * straight away. Nothing happens when connectionManager is absent.
     */
    public void onCancelClicked(View view) {
        String mCurrentServerId = mDataStorage.getPreviousServerId();
        Logger.log("Connectivity_Log", "onCancelClicked::mCurrentServerId:: " + mCurrentServerId);
        if(connectionManager != null) {
            if (mCurrentServerId != null && !mCurrentServerId.equals("NONE")) {
                Logger.log("Connectivity_Log", "================== Cancel Request Initiated ========================");
                connectionManager.disconnect(ConnectionState.MANUAL_DISCONNECT);
                connectionManager.disconnect();
            }else{
                connectionManager.cleanupHandshake();
                connectionManager.cancelConnection();
                updateConnectionState();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.settings_layout);
        setAmbientEnabled();
        initViews();
        // Created after initViews but before the listeners are attached, so connectingToast is
        // ready before any field tap can show it.
        connectingToast = ToastUtils.makeCenteredToast(getApplicationContext(), R.string.connecting_is_in_progress);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mDemoEndedReceiver, new IntentFilter("SHOW_DEMO_ENDED_POPUP"));
        // Runs after initViews because it attaches listeners to the fields looked up there.
        setupIpClickListeners();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDemoEndedReceiver);
        super.onDestroy();
    }

    /**
     * Saves the composed IP under the same key and updates serverIp, just as connectToServer does,
     * but without changing the connection state.
     */
    public void onHealthCheckButtonClick(View view) {
        String ip = getCurrentIp();
        NotifierPreferences prefs = new NotifierPreferences(getApplicationContext());
        prefs.setString(ip, "CURRENT_IP_KEY");
        serverIp = ip;
        Intent hcIntent = new Intent(this.getApplicationContext(), HealthCheckActivity.class);
        startActivity(hcIntent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the original intent and
        // miss a new LAUNCHED_FROM_HC_ACTIVITY extra.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.log("Connectivity_Log", "SettingsActivity::onRequestPermissionsResult::requestCode  " + requestCode);
        // Code 2 matches requestStoragePermission. A grant is only logged, and a denial is
        // ignored.
        if (requestCode == 2) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.log("nfr", "Storage Permission Granted ");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handled first, so a connect started here is already reflected in the state drawn below.
        if (getIntent().getExtras() != null && getIntent().hasExtra("LAUNCHED_FROM_HC_ACTIVITY")) {
            handleLaunchedFromHealthCheck();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        registerConnectionCallback();
        updateConnectionState();
        Logger.log("Connectivity_Log", " SettingsActivity : Launch onResume");
        updateButtonsEnabled();
        updateBatteryIcon();
        // Runs last, so if the link is already CONNECTED on return the screen forwards to the
        // client information screen at once.
        launchClientInfoActivity();
    }

    public void reConnect (View view) {
        Logger.log("Connectivity_Log", "SettingsActivity reConnect " + connectionManager.getState());
        // Retries only when the link is DISCONNECTED and the holder reports a reconnect as
        // pending; otherwise the tap does nothing.
        if (connectionManager.getState() == ConnectionManager.ConnectionState.DISCONNECTED
                && localConnectionManager.isReconnectPending()) {
            connectToServer();
        }

    }
}
