/*
 * Runs the connection lifecycle to the notifier server as a state machine over connectionState
 * (DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, LOGOUT) and the UI state in stateHolder,
 * both inherited from ConnectionManager. connectToServer starts a handshake whose outcome returns
 * through ConnectionCallback. Its methods move the state, stop timers, clean up the handshake and
 * the NotifierConnection session, and call updateConnectionStatus. That method broadcasts the
 * status and, while disconnected, picks a reconnect action from the reconnect mode. Two timers
 * drive retries: a 25-second connect timeout and a retry timer whose length comes from the stored
 * reconnection option.
 */
package com.siemens.notifier.connection;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.siemens.notifier.AppResources;
import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connection.timeout.ForwardNotificationManager;
import com.siemens.notifier.connection2.NotifierConnection;
import com.siemens.notifier.connectivity.DemoController;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationLogger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.devicewakeup.WakeUpScheduler;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.storage.ServerInfo;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Singleton that drives connect, retry and cancel on top of ConnectionManager. ConnectionCallback's
 * onConnected finishes a successful connect, and onDisconnected handles a dropped connection.
 */
public class LocalConnectionManager extends ConnectionManager {

    /**
     * Set in getInstance together with sInstance, and cleared in clearInstance.
     */
    private static LocalConnectionManager instance;
    /**
     * The last action built by deliverDisconnectCallback, kept while it is handed to
     * connectNotifier.
     */
    private ExpiryAction disconnectCallback;

    /**
     * Builds an instance without a context; getInstance never uses it.
     */
    private LocalConnectionManager() {
    }

    private LocalConnectionManager(Context context) {
        super(context);
        // handshakeManager.connect receives this listener, so handshake results reach
        // ConnectionCallback.
        this.listener = new ConnectionCallback();
        connectionState = ConnectionState.DISCONNECTED;
        // A new manager starts DISCONNECTED, with the UI showing CONNECT.
        stateHolder.setState(ConnectionStateHolder.UiState.CONNECT);
    }

    private void broadcastConnectionStatus() {
        // CONNECTION_RESULT carries whether a reconnect is pending, not whether the manager is
        // connected.
        Intent intent = new Intent("CONNECTION_STATUS");
        intent.putExtra("CONNECTION_RESULT", stateHolder.isReconnectPending());
        // Sent through LocalBroadcastManager, so only receivers in this app process get it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Not synchronized. Only the first call's context is used, and later calls ignore their
     * argument.
     */
    public static LocalConnectionManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new LocalConnectionManager(context);
        // sInstance, declared in ConnectionManager, is pointed at the same object.
        sInstance = instance;
        return instance;
    }

    /**
     * Resets the shared connection state and drops this instance too, so the next getInstance
     * builds a new one.
     */
    public static void clearInstance() {
        resetInstance();
        instance = null;
    }

    /**
     * Writes only when a stored record already exists and its IP is null, empty or different from
     * the given IP. With no stored record, nothing is saved. currentIpAddress must not be null.
     */
    private void storeIpAddress(NotifierDataStorage notifierDataStorage, String currentIpAddress) {
        ServerInfo serverInfo = notifierDataStorage.readConnectionData();
        if (null != serverInfo) {
            // Pairs the current IP with the watch id from DeviceId. It is built before the
            // comparison but saved only when the comparison passes.
            ServerInfo serverInfoTemp = new ServerInfo(currentIpAddress, DeviceId.getWatchId());
            // Example: a stored IP that is empty or different from the current one saves the new
            // record, and an equal IP leaves the stored record untouched.
            if ((serverInfo.getIpAddress() == null || serverInfo.getIpAddress().isEmpty() ||
                    (!currentIpAddress.equals(serverInfo.getIpAddress())))) {
                notifierDataStorage.saveConnectionData(serverInfoTemp);
            }
        }
    }

    /**
     * The returned action reconnects to the stored IP through the static instance with
     * isManualConnect false. It does nothing if there is no storage, no record or no IP.
     */
    public ExpiryAction createDisconnectCallback() {
        return new ExpiryAction() {
            @Override
            public void execute() {
                Logger.log("CONNECTION_STATUS", "getDisconnectCallBack  method ");
                NotifierDataStorage notifierDataStorage = (NotifierDataStorage)
                        DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", context);
                // instance is checked rather than this, so the action does nothing once
                // clearInstance has run.
                if (null != notifierDataStorage && null != instance) {
                    Logger.log("CONNECTION_STATUS", "getDisconnectCallBack ");
                    ServerInfo serverInfo = notifierDataStorage.readConnectionData();
                    if (null != serverInfo) {
                        Logger.log("CONNECTION_STATUS", "getDisconnectCallBack IpAddress from DataStorage  ");
                        String ipAddress = serverInfo.getIpAddress();
                        if (null != ipAddress) {
                            Logger.log("Connectivity_Log", "DisconnectDeliveryCallBack connect ");
                            // false skips the timeout timer and sets the UI to RECONNECTING;
                            // connectToServer still ignores the call unless the state is
                            // DISCONNECTED or LOGOUT.
                            instance.connectToServer(ipAddress, false);
                        }
                    }
                }
            }
        };
    }

    /**
     * Order matters here. The previous server id is first copied into CURRENT_SERVER_ID_KEY and
     * later read back into PREVIOUS_SERVER_ID_KEY.
     */
    public void clearConnectionData() {
        // A null storage skips every step that needs it, but the retry flag and the notification
        // cancel still run.
        NotifierDataStorage localDataStorage = (NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", context);
        PreferenceStore preferenceStore = new PreferenceStore(context);
        if(null != localDataStorage) {
            preferenceStore.saveString(localDataStorage.getPreviousServerId(),
                    "CURRENT_SERVER_ID_KEY");
        }
        // Clears the background-retry failure flag on every call.
        preferenceStore.saveBackgroundRetryFailed(false);
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels this app's status bar notification posted with id 2.
        mNotifyMgr.cancel(2);
        // A missing current IP skips the store step; otherwise storeIpAddress writes it only when
        // the stored IP differs.
        if (null != preferenceStore.readString("CURRENT_IP_KEY")) {
            String currentIpAddress = preferenceStore.readString("CURRENT_IP_KEY");
            if (null != localDataStorage) { storeIpAddress(localDataStorage, currentIpAddress); }
        }
        if (null != localDataStorage) {
            Logger.log("ConnectionManager", " isSameServer()  "
                    + localDataStorage.isOnSameServer());
            // This is evaluated before the previous IP and the current server id are overwritten
            // with "NONE" below.
            if (localDataStorage.isOnSameServer()) {
                clearDemoNotifications();
            }
            String previousServerId = null;
            // If CURRENT_SERVER_ID_KEY was never written, previousServerId stays null and null is
            // saved under PREVIOUS_SERVER_ID_KEY.
            if (null != preferenceStore.readString("CURRENT_SERVER_ID_KEY")) {
                previousServerId = preferenceStore.readString("CURRENT_SERVER_ID_KEY");
            }
            localDataStorage.setPreviousIp("NONE");
            localDataStorage.setCurrentServerId("NONE");
            preferenceStore.saveString(previousServerId, "PREVIOUS_SERVER_ID_KEY");
            // PREVIOUS_IP_KEY receives the storage's IP, which storeIpAddress may just have set to
            // the current IP.
            preferenceStore.saveString(localDataStorage.getIpAddress(), "PREVIOUS_IP_KEY");
        }
    }

    public void clearDemoNotifications() {
        // Called from clearConnectionData only when isOnSameServer is true.
        DemoController.getInstance(context).clearNotifications();
    }

    /**
     * Only acts while not connected. DISCONNECTING is set first so that a later onError or
     * onReconnecting takes the cancel path.
     */
    public void cancelConnectionRequest() {
        Logger.log("Connectivity_Log", " ConnectionManger.cancelConnectionRequest.mConnectionState "
                + connectionState);
        Logger.log("Connectivity_Log", " ConnectionManger.cancelConnectionRequest.mConnectionUiState "
                + stateHolder.getState());

        if (!isConnected()) {
            connectionState = ConnectionState.DISCONNECTING;
            // If a retry is running or the UI is already reconnecting, the UI shows the cancel as
            // coming from reconnecting. Otherwise it shows it as coming from connecting.
            if(!retryTimerState.isRunning() &&
                    stateHolder.getState() != ConnectionStateHolder.UiState.RECONNECTING) {
                // Example: with no retry running and the UI at CONNECT, the result is
                // DISCONNECT_FROM_CONNECTING; with the UI at RECONNECTING, it is
                // DISCONNECT_FROM_RECONNECTING.
                stateHolder.setState(ConnectionStateHolder.UiState.DISCONNECT_FROM_CONNECTING);
            } else {
                stateHolder.setState(ConnectionStateHolder.UiState.DISCONNECT_FROM_RECONNECTING);
            }
            resetConnection();
            // The UI is told at once, before the handshake side of the cancel has run.
            if (null != uiListener) { uiListener.onReconnecting(); }
            // With a handshake, only cancelConnection is called here. Without one,
            // listener.onReconnecting runs the cancel path at once, because the state is already
            // DISCONNECTING.
            if (null != handshakeManager) {
                handshakeManager.cancelConnection();
                Logger.log("Connectivity_Log", " mHandshakeMgr.publishCancelTopic ");
            } else {
                Logger.log("Connectivity_Log", " mHandshakeMgr.onCancelled ");
                listener.onReconnecting();
            }

        }
    }

    /**
     * Sets the UI to RECONNECTING itself and passes true, so connectToServer starts the timeout
     * instead of setting the UI state.
     */
    public void reconnectToNotifierServer() {
        // The IP comes from CURRENT_IP_KEY; a null value is passed to connectToServer as it is.
        String ip = new PreferenceStore(context).readString("CURRENT_IP_KEY");
        // Setting RECONNECTING here and passing true below means the UI shows reconnecting while
        // the 25-second timeout guards the attempt.
        stateHolder.setState(ConnectionStateHolder.UiState.RECONNECTING);
        Logger.log("Connectivity_Log", "reconnectToNotifierServer:mIPAddress  " + ip);
        Logger.log("Connectivity_Log", "mConnectionUiState  " + this.stateHolder.getState());
        Logger.log("Connectivity_Log", "mLocalConnectionManger.connectionState  " + instance.getState());
        if (null != instance) {
            connectToServer(ip, true);
        }
    }

    /**
     * Each call replaces healthCheckHandshake with a new HandshakeManager.
     */
    public void startHealthCheck(Context context, String ipAddress, MessageListener messageListener) {
        // Uses its own field, not handshakeManager, so it does not replace the connection's
        // handshake.
        healthCheckHandshake = new HandshakeManager();
        healthCheckHandshake.initHealthCheck(context, ipAddress, messageListener);
        healthCheckHandshake.startHealthCheck(context, ipAddress, messageListener);
    }

    /**
     * Always resets the state to DISCONNECTED first. The SSID only changes the UI state when that
     * state is DISCONNECT. A null or unknown SSID leaves the UI state unchanged.
     */
    public void connectNotifier(ExpiryAction expiryAction) {

        Logger.log("Connectivity_Log", "mConnectionState  ? " + connectionState);
        Logger.log("Connectivity_Log", "mConnectionState ui  ? " + stateHolder.getState().name());

        // Resetting to DISCONNECTED lets the next connectToServer pass its state check, even if an
        // earlier attempt was left CONNECTING.
        connectionState = ConnectionState.DISCONNECTED;
        Logger.log("Connectivity_Log", "null != mContext ? " + (null != context));
        if (null != context) {
            // Compared with the phone and watch class names from the resources: for the phone one,
            // DISCONNECT becomes RECONNECT; for the watch one, it becomes CONNECT.
            String appClassName = getAppClassName();
            if (null != appClassName
                    && appClassName.equals(context.getResources().getString((AppResources.AppStringResources.PHONE_APPLICATION_CLASS)))) {
                Logger.log("Connectivity_Log", "mConnectionUiState.getState()  ? "
                        + stateHolder.getState());
                if (stateHolder.getState() == ConnectionStateHolder.UiState.DISCONNECT) {
                    Logger.log("Connectivity_Log", "state is disconnect");
                    stateHolder.setState(ConnectionStateHolder.UiState.RECONNECT);
                }
            } else if (null != appClassName && appClassName.equals(context.getResources()
                    .getString((AppResources.AppStringResources.WATCH_APPLICATION_CLASS)))) {
                if (stateHolder.getState() == ConnectionStateHolder.UiState.DISCONNECT) {
                    stateHolder.setState(ConnectionStateHolder.UiState.CONNECT);
                }
            } else {
                Logger.log("SonarQube_Log","No need to implementation here as per current requirements");
            }
        }
        NotifierConnection notifierConnection = NotifierConnection.getInstance();
        if (null != notifierConnection) {
            Logger.log("Connectivity_Log", "notifierConnection != null");
            // For deliverDisconnectCallback, the action passed here is the one that reconnects to
            // the stored IP.
            notifierConnection.checkPublisherConnection(expiryAction);
        }
    }


    /**
     * Does nothing unless the state is DISCONNECTED or LOGOUT, so a second call while connecting
     * or connected is ignored. Callers that need to force a new attempt reset the state to
     * DISCONNECTED first.
     */
    public void connectToServer(String ipAddress, boolean isManualConnect) {
        Logger.log("Connectivity_Log", "\n\n\n =============  CONNECTION BEGINS =============  \n\n");
        Logger.log("Connectivity_Log", "mConnectionState " + connectionState);
        Logger.log("Connectivity_Log", "isManualConnect " + isManualConnect);
        if (ConnectionState.DISCONNECTED == connectionState
                ||  ConnectionState.LOGOUT == connectionState ) {
            connectionState = ConnectionState.CONNECTING;

            // true starts the 25-second timeout timer. false only moves the UI to RECONNECTING and
            // starts no timeout.
            if (isManualConnect) {
                startTimerToResetConnection();
            } else {
                // Without the timeout, an unanswered background attempt stays CONNECTING until
                // connectNotifier or a retry tick resets the state.
                stateHolder.setState(ConnectionStateHolder.UiState.RECONNECTING);
            }

            if (null != handshakeManager) {
                // The existing HandshakeManager is cleaned and reused rather than replaced, and
                // its results come back to ConnectionCallback through listener.
                handshakeManager.cleanup();
                handshakeManager.connect(context, ipAddress, listener);
                handshakeManager.startServerVersionCheck();
            } else {
                // Without a handshake the state stays CONNECTING, so only the timeout, if it was
                // started, ends the attempt with onError.
                Logger.log("Connectivity_Log", "mHandshakeMgr is not null");
            }
        }
    }

    /**
     * Does nothing when connected. DOZE_TO_ACTIVE and DISCONNECT_FROM_SERVER_OR_WIFI start a retry
     * timer only if none is running and the state holder allows it.
     */
    public void handleReconnectBehaviour(boolean isConnected) {
        Logger.log("Connectivity_Log ", "handleReconnectBehaviour:isConnected " + isConnected);
        if (!isConnected) {
            Logger.log("Connectivity_Log ", "State  " + getReconnectMode());
            switch (getReconnectMode()) {
                case DOZE_TO_ACTIVE:
                case DISCONNECT_FROM_SERVER_OR_WIFI:
                    // Both checks must pass; a running retry timer or isReconnectActive false
                    // leaves everything as it is.
                    if(!retryTimerState.isRunning() && stateHolder.isReconnectActive()) {
                        // true makes each tick go through deliverDisconnectCallback.
                        executeReconnectTimerTask(true);
                    }
                    break;
                // Going into doze stops the retry timer and cleans up the handshake without reconnecting.
                case ACTIVE_TO_DOZE:
                    cancelTimer();
                    cleanupHandshake();
                    break;
                case MANUAL_DISCONNECT:
                case NONE:
                    Logger.log("DEBUG ", "mConnectionUiState ?  " + stateHolder.getState());
                    // A manual disconnect or no mode only updates the UI state; no reconnect
                    // starts.
                    updateUiState();
                    break;
                default:
                    // Any other reconnect mode does nothing.
                    break;
            }
        }
    }

    /**
     * Sets the UI state to DELETE before connectNotifier. It then runs the dropped-connection
     * handling in ConnectionCallback.onDisconnected.
     */
    public void deleteConnection(ExpiryAction forwardNotificationCallback) {
        // DELETE stays set, because connectNotifier only changes a DISCONNECT state.
        stateHolder.setState(ConnectionStateHolder.UiState.DELETE);
        connectNotifier(forwardNotificationCallback);
        // onDisconnected is called directly, not by the handshake, so it runs even when no
        // connection existed.
        listener.onDisconnected();
    }

    /**
     * Logs only when IS_NFR_APK is true. The battery percentage is appended to the text, for
     * example "...Battery_%_At:: 87".
     */
    public void logWithBatteryLevel(String textFormat){
        // The flag is read on every call, so switching IS_NFR_APK takes effect at once.
        if (new PreferenceStore(context).readBoolean("IS_NFR_APK")) {
            // getIntProperty with BATTERY_PROPERTY_CAPACITY returns the remaining charge as a
            // whole percent.
            NotificationLogger.logText(textFormat + ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        }
    }

    /**
     * Sets the retry timer flag first, so handleReconnectBehaviour does not start a second retry timer.
     * A new wake lock is created on each call and replaces the field.
     */
    public void executeReconnectTimerTask(boolean shouldReconnect) {
        Logger.log("Connectivity_Log", "executeReconnectTimerTask ");
        retryTimerState.setRunning(true);
        // A partial wake lock keeps the CPU running while the screen may turn off.
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Notifier::NetworkRetryWakeLock");
        acquireWakeLock();

        NotifierPreferences preferenceStore = new NotifierPreferences(context);
        // The stored id is used as an index into both RetryIntervals.retryIntervals and the
        // retryIntervalOptions array. It must be valid for both lists, or get or the array access
        // throws.
        int selectedRadioButtonId = preferenceStore.getReconnectionTimeout
                ("RECONNECT_SELECTED_RADIO_BUTTON_ID");
        // Example: a stored id of 2 reads retryIntervals.get(2) and the third option label.
        long reconnectTimeValue = RetryIntervals.retryIntervals.get(selectedRadioButtonId);
        String selectedRadioButtonText = context.getResources()
                .getStringArray(AppResources.AppArrays.RECONNECT_OPTIONS)[selectedRadioButtonId];

        // Below Android O, one second is added to the interval. For example, 60000 ms becomes
        // 61000 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            reconnectTimeValue = reconnectTimeValue + 1000;
        }
        // Ticks every 30000 ms, and every tick makes one reconnect attempt.
        reconnectTimer = new ConnectionTimer(reconnectTimeValue, 30000);
        reconnectTimer.setListener(new ConnectionTimerListener() {
            @Override
            public void onTimerTick(long millisUntilFinished) {
                // Records the elapsed-realtime of this tick and the remaining milliseconds before
                // the status listener runs.
                LocalConnectionManager.this.startTime = SystemClock.elapsedRealtime();
                LocalConnectionManager.this.expiryTime = millisUntilFinished;
                LocalConnectionManager.this.timerRunning = true;
                if (null != LocalConnectionManager.this.statusListener) {
                    LocalConnectionManager.this.statusListener.execute();
                }
                try {
                    // true goes through NotifierConnection via deliverDisconnectCallback. false
                    // forces DISCONNECTED so that connectToServer passes its state check.
                    if (shouldReconnect) {
                            deliverDisconnectCallback();
                    } else {
                        // Each tick reads CURRENT_IP_KEY again, so an IP saved during the retry is
                        // used on the next tick.
                        String ip = new PreferenceStore(context).readString("CURRENT_IP_KEY");
                        LocalConnectionManager.this.connectionState = ConnectionState.DISCONNECTED;
                        LocalConnectionManager.this.connectToServer(ip, false);
                    }
                } catch (Exception e) {
                    // Exceptions from an attempt are only logged, so one failed attempt does not
                    // stop the later ticks.
                    Logger.log("Connectivity_Log", "Error: " + e.toString());
                }
            }

            @Override
            public void onTimerFinished() {
                // With the continuous-retry option, the same timer is cancelled and restarted, so
                // retries go on without end. Any other option reports an error when the timer
                // finishes.
                boolean isContinuousRetry = selectedRadioButtonText.
                        equals(context.getString(AppResources.AppStringResources.ALWAYS));
                if (isContinuousRetry) {
                    // Example: with a 60000 ms interval, the timer is stopped and started again,
                    // giving another 60000 ms of 30000 ms ticks.
                    LocalConnectionManager.this.cancelTimeoutTimer();
                    LocalConnectionManager.this.cancelReconnectTimer();
                    if (null != LocalConnectionManager.this.reconnectTimer) {
                        Logger.log("Connectivity_Log", " ---> Starting reconnection Timer");
                        LocalConnectionManager.this.reconnectTimer.start();
                    }
                    // timerRunning stays true across restarts, and the status listener is told
                    // after each one.
                    LocalConnectionManager.this.timerRunning = true;
                    if (null != statusListener) {
                        statusListener.execute();
                    }
                } else {
                    // This flag makes the onError below take its vibrate-and-reset branch.
                    LocalConnectionManager.this.retryTimerFinished = true;
                    if (null != LocalConnectionManager.this.listener) {
                        Logger.log("ConnectingRQ", "ConnectionManager::executeTimerTask::onFinish() mConnectionCallback "
                                + (null != LocalConnectionManager.this.listener) );
                        String appClassName = LocalConnectionManager.this.getAppClassName();
                        // The watch build reports CONNECT_SSID_ERROR and every other build
                        // CONNECTION_ERROR, each as a resource string passed to onError.
                        if (appClassName.equals(context.getResources().
                                getString((AppResources.AppStringResources.WATCH_APPLICATION_CLASS)))) {
                            LocalConnectionManager.this.listener.
                                    onError(context.getResources().
                                            getString((AppResources.AppStringResources.CONNECT_SSID_ERROR)));
                        } else {
                            LocalConnectionManager.this.listener.
                                    onError(context.getResources().
                                            getString((AppResources.AppStringResources.CONNECTION_ERROR)));
                        }
                        // timerRunning is cleared only when a listener exists; with no listener it
                        // keeps its last value.
                        LocalConnectionManager.this.timerRunning = false;
                    }
                    // The status listener runs whether or not an error was reported.
                    if (null != statusListener) { statusListener.execute(); }
                }
            }
        });
        if (null != reconnectTimer) {
            // timerRunning is set right after start, not by the first tick.
            reconnectTimer.start();
            this.timerRunning = true;
        }

    }

    /**
     * errorMsg must not be null. An empty message is left out, and only the timestamp is logged.
     */
    public void logClientDisconnectedError(String errorMsg) {
        // Example: "timeout" gives "Client_Disconnected_onError:: timeout", two spaces, the date
        // in dateFormat, then "Battery_%_At:: ", and logWithBatteryLevel appends the percent.
        final String s = errorMsg.length() > 0 ?
                "Client_Disconnected_onError:: " + errorMsg + ""
                        + "  "  + new SimpleDateFormat(dateFormat).format(new Date())
                        + "Battery_%_At:: " : "Client_Disconnected_onError:: "
                + new SimpleDateFormat(dateFormat).format(new Date()) + "Battery_%_At:: ";
        logWithBatteryLevel(s);
    }

    /**
     * Starts a one-shot 25000 ms timeout. If the manager is still
     * connecting when the timeout ends, an error is reported.
     */
    public void startTimerToResetConnection() {
        timeoutTimer = new ConnectionTimer(25000, 25000);
        timeoutTimer.setListener(new ConnectionTimerListener() {
            @Override
            public void onTimerFinished() {
                Logger.log("Connectivity_Log", "ConnectionManager::startTimerToResetConnection::"
                        + "onFinish() connection state : " + connectionState.name());
                cancelTimeoutTimer();
                // Only CONNECTING reports an error; if onConnected or a cancel has already moved
                // the state, the timeout ends silently.
                if (isConnecting() && null != listener) {
                    String appClassName = getAppClassName();
                    if (appClassName.equals(context.getResources().
                            getString((AppResources.AppStringResources.WATCH_APPLICATION_CLASS)))) {
                        listener.onError(context.getResources().
                                getString(AppResources.AppStringResources.CONNECT_SSID_ERROR));
                    } else {
                        listener.onError(context.getResources().
                                getString((AppResources.AppStringResources.CONNECTION_ERROR)));
                    }
                }
            }

            @Override
            public void onTimerTick(long startTime) {
                Logger.log("Connectivity_Log", "ConnectionManager::" +
                        "startTimerToResetConnection::onConnectTick()");
            }
        });
        // The timer is started by a post, so it begins after this method has returned.
        if (null != timeoutTimer) {
            // The timer is started from the main looper. The field is checked again inside run
            // because it can change before the post runs.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != timeoutTimer) {
                        timeoutTimer.start();
                    }
                }
            });
        }
    }

    public void setExpiryAction(ExpiryAction expiryAction) {
        // Stored for disconnect(reason), which passes it to connectNotifier.
        this.expiryAction = expiryAction;
    }

    /**
     * Disconnects from the server for the given reason; the reason decides whether a reconnect
     * follows.
     */
    public void disconnect(com.siemens.notifier.util.ConnectionState reason) {
        // The reason is stored as the reconnect mode before connectNotifier, so a later
        // updateConnectionStatus chooses its action from it.
        setReconnectModeValue(reason);
        connectNotifier(expiryAction);
    }

    /**
     * Cancels a connection request that is still pending.
     */
    public void disconnect() {
        // Like cancelConnectionRequest, it does nothing once connected.
        cancelConnectionRequest();
    }

    /**
     * Cleans up the handshake and closes the notification session.
     */
    public void closeConnection() {
        cleanupHandshake();
        NotifierConnection.cleanup(false);
    }

    /**
     * A deliberate close (a cancel or disconnect in progress) is under way.
     */
    public boolean isClosing() {
        return connectionState == ConnectionState.DISCONNECTING;
    }

    /**
     * Messages are shown at once only on an established session; while connecting they wait for
     * the connection ack.
     */
    public boolean isForceUi() {
        return isConnected();
    }

    /**
     * The keep-connection wake-up job is scheduled only for an established connection; connecting
     * schedules it later.
     */
    public boolean isWakeUpAllowed() {
        return isConnected();
    }

    /**
     * The status broadcast is sent on every call. Reconnect handling runs only while disconnected.
     */
    public void updateConnectionStatus() {
        broadcastConnectionStatus();
        Logger.log("Connectivity_Log", "updateConnectionStatus:: isConnected : " + isConnected());
        if (!isConnected()) {
            // isConnected() is false here, so handleReconnectBehaviour always reaches its switch.
            handleReconnectBehaviour(isConnected());
        }
    }

    /**
     * The new callback is kept in disconnectCallback and passed on only while not connected.
     */
    public void deliverDisconnectCallback() {
        if (!isConnected()) {
            // A fresh action is built on each call and replaces the stored one.
            disconnectCallback = createDisconnectCallback();
            Logger.log("ConnectingRQ", "mDisconnectDeliveryCompleteCallback isNull?: "
                    + (disconnectCallback != null));
            if (null != disconnectCallback) {
                connectNotifier(disconnectCallback);
            }
        }
    }

    /**
     * Receives the handshake results for this manager; every method reads and writes the outer
     * connectionState directly.
     */
    class ConnectionCallback implements ConnectionListener {

        /**
         * Handles a dropped connection. The old state is kept in previousState, and DISCONNECTED is
         * set before updateConnectionStatus so that the reconnect handling sees the manager as
         * disconnected.
         */
        @Override
        public void onDisconnected() {
            Logger.log("Connectivity_Log", "=============  ON DISCONNECTED ============= "
                    + connectionState);
            // previousState keeps the state from before the drop, for example CONNECTED or
            // DISCONNECTING.
            previousState = connectionState;
            connectionState = ConnectionState.DISCONNECTED;
            // The session is cleaned up before any listener runs, so UI handlers find it already
            // closed.
            NotifierConnection.cleanup(false);
            final String s = "Client_Disconnected::" + new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").
                    format(new Date()) + " Battery_%_At:: ";
            logWithBatteryLevel(s);
            Logger.log("Connectivity_Log", "onDisconnected if (mConnectionCallbackResponse != null)"
                    + (uiListener != null));
            // The UI hears of the drop before notifyConnectionClosed and the reconnect handling
            // run.
            if (null != uiListener) { uiListener.onDisconnected(); }
            notifyConnectionClosed();
            // With the state now DISCONNECTED, this broadcasts and then runs the action for the
            // reconnect mode.
            updateConnectionStatus();
            cancelTimeoutTimer();
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            // 58 is the id of the device wake-up job
            if (WakeUpScheduler.isJobPending(context, 58)) {
                PreferenceStore preferenceStore = new PreferenceStore(context);
                if (jobScheduler != null && preferenceStore.isKeepConnectionEnabled()) {
                    jobScheduler.cancel(58);
                }
            }
            String appClassName = getAppClassName();
            // On the connect SSID, the forward-notification retry state is cleaned up before Wi-Fi
            // is toggled.
            if (appClassName.equals(context.getResources().
                    getString((AppResources.AppStringResources.WATCH_APPLICATION_CLASS)))) {
                // The manager is fetched here and kept in the inherited forwardNotificationManager
                // field.
                forwardNotificationManager = ForwardNotificationManager.getInstance(context);
                if (null != forwardNotificationManager) { forwardNotificationManager.cleanup(); }
                startReconnectReminder();
            }
        }

        /**
         * In DISCONNECTING, the error is treated as the end of a user cancel. In any other state,
         * the connection is torn down and reported.
         */
        @Override
        public void onError(String errorMsg) {
            Logger.log("Connectivity_Log", "\n\n\n =============  ON ERROR  BEGINS ============= "
                    + " \n\n");
            Logger.log("Connectivity_Log", "ConnectionManager::getConnectionCallback"
                    + " onError callback : " + LocalConnectionManager.this.retryTimerFinished + " " + errorMsg);
            // Logged before the branch, so errors that end a cancel are logged too.
            logClientDisconnectedError(errorMsg);
            if (connectionState == ConnectionState.DISCONNECTING) {
                // Calls the callback's own onReconnecting, which finishes the cancel because the
                // state is still DISCONNECTING.
                onReconnecting();
            } else {
                // retryTimerFinished is set only when a non-continuous retry timer has finished. In
                // that case, the error also vibrates for 2000 ms and resets the connection.
                if (retryTimerFinished) {
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (null != v) {
                        v.vibrate(2000);
                    }
                    resetConnection();
                }
                cancelTimeoutTimer();
                // DISCONNECTED is set before updateConnectionStatus so that reconnect handling
                // runs for this error.
                connectionState = ConnectionState.DISCONNECTED;
                cleanupHandshake();
                // Every non-cancel error ends with the handshake and the session cleaned up and
                // the state DISCONNECTED.
                NotifierConnection.cleanup(false);
                updateConnectionStatus();
                if (null != uiListener) {
                    String errorMessage = errorMsg;
                    // This exact message reaches the UI as an empty string. Any other message is
                    // passed through unchanged.
                    if (errorMsg.length() > 0 && errorMsg.equals("NOT AUTHORIZED TO CONNECT")) {
                        errorMessage = "";
                    }
                    uiListener.onError(errorMessage);
                }
            }
            // Runs on every error, whichever branch was taken.
            stopReconnectReminder();
        }

        /**
         * Handles a successful connect. It only acts when the state is CONNECTING, so a late or
         * repeated callback in any other state is ignored.
         */
        @Override
        public void onConnected() {
            Logger.log("Connectivity_Log", "\n\n\n =============  ON CONNECTED ============= "
                    + " \n\n");
            Logger.log("Connectivity_Log", "onConnected::mConnectionState " + connectionState);
            if (connectionState == ConnectionState.CONNECTING) {
                previousState = connectionState;
                connectionState = ConnectionState.CONNECTED;
                // The connect time is taken once; setConnectedTime stores it and it is logged in
                // dateFormat.
                long reconnectionTimeStamp = new Date().getTime();
                setConnectedTime(reconnectionTimeStamp);
                SimpleDateFormat originalFormat = new SimpleDateFormat(dateFormat);
                String reconnectionTime = originalFormat.format(reconnectionTimeStamp);
                Logger.log("Tag", "reconnectionTime " + reconnectionTime);
                final String s = "Client_Connected:: " + new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss")
                        .format(new Date()) + " Battery_%_At:: ";
                logWithBatteryLevel(s);
                cancelTimeoutTimer();
                // The UI state becomes DISCONNECT on success; connectNotifier later turns
                // DISCONNECT into RECONNECT or CONNECT.
                stateHolder.setState(ConnectionStateHolder.UiState.DISCONNECT);
                Log.d("DEBUG", "Connection State on connected != " + connectionState);
                // The handshake is cleaned up once connected and is not kept for the session.
                cleanupHandshake();
                if (null != uiListener) {
                    uiListener.onConnected();
                }
                if (null != statusListener) {
                    statusListener.execute();
                }
                // The reconnect mode is reset to NONE and the retry timer is cancelled before
                // updateConnectionStatus. A completed connect therefore leaves no retry behind.
                setReconnectMode(com.siemens.notifier.util.ConnectionState.NONE);
                cancelTimer();
                updateConnectionStatus();
                Logger.log("Connectivity_Log", "\n\n\n =============  ON CONNECTED ENDS  =============  \n\n");
                // Runs after the state is already CONNECTED. It rotates the stored server id and
                // IP into their previous-value keys.
                clearConnectionData();
                checkDeviceWakeup();
                String appClassName = getAppClassName();
                if (appClassName.equals(context.getResources().getString((AppResources.AppStringResources.WATCH_APPLICATION_CLASS)))) {
                    // Only the watch build stops the reconnect reminder here, matching where
                    // onDisconnected starts it.
                    stopReconnectReminder();
                }
            }
        }

        /**
         * Completes a cancel only when the state is DISCONNECTING. State becomes DISCONNECTED only
         * after updateConnectionStatus has run.
         */
        @Override
        public void onReconnecting() {
            if (connectionState == ConnectionState.DISCONNECTING) {
                // Cleanup runs in the same order as in onError: timeout, handshake, then session.
                cancelTimeoutTimer();
                cleanupHandshake();
                NotifierConnection.cleanup(false);
                // isConnected is false while the state is still DISCONNECTING, so the action for
                // the reconnect mode runs before the state is reset.
                updateConnectionStatus();
                connectionState = ConnectionState.DISCONNECTED;
                if (null != uiListener) {
                    uiListener.onReconnecting();
                }
                if (null != statusListener) {
                    statusListener.execute();
                }
                // Here only the watch build stops the reconnect reminder, while onError stops it
                // for every build.
                String appClassName = getAppClassName();
                if (appClassName.equals(context.getResources().getString((AppResources.AppStringResources.WATCH_APPLICATION_CLASS)))) {
                    stopReconnectReminder();
                }
            }
        }

        @Override
        public void onLogout() {
            // Logout is not handled by this manager; the callback only logs.
            Logger.log("SonarQube_Log","No need to implementation here as per current requirements" +
                    "onSessionExpired Localconnectionmnager");
        }
    }
}
