/*
 * Keeps the stored state of the app's Edge push connection and its reconnect retries. Two values,
 * the connection state and the UI state, are saved as enum names in NotifierPreferences and read
 * back on every query, so every caller sees the same values. Connect and disconnect requests go to
 * the networking-layer EdgeConnectionManager singleton, which reports back through a new
 * EdgeCallback each time. Each callback updates the stored state and broadcasts CONNECTION_STATUS,
 * then calls updateConnectionStatus, which may start the retry timer. Timers, wake lock and retry
 * flags are inherited from ConnectionManager and shared by both timer paths and the callbacks.
 */
package com.siemens.notifier.connection;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.AppResources;
import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connectivity.AppForegroundChecker;
import com.siemens.notifier.connectivity.AppInfoHelper;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.devicewakeup.WakeUpScheduler;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.notifications.PollingNotificationTask;
import com.siemens.notifier.util.NotifierPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Singleton façade over the networking-layer manager of the same simple name, which is why that
 * class is always written with its full package name here.
 */
public class EdgeConnectionManager extends ConnectionManager {

    /**
     * Created by the first getInstance call and kept for the life of the process, along with the
     * context passed on that call.
     */
    private static EdgeConnectionManager instance;
    private ConnectionListener connectionListener;
    private SimpleCallback callback;
    /**
     * Last Edge client fetched from ComponentRegistry by sendToEdge; it stays null until that
     * fetch happens and is also passed to onDisconnected in handleEdgeConnect.
     */
    private com.siemens.notifier.networking.edge.callback.EdgeCallback edgeClient;

    private EdgeConnectionManager() {

    }

    private EdgeConnectionManager(Context context) {
        super(context);
        checkInitialState();
    }

    /**
     * The extra carries isUiReconnectState, so receivers get true for RECONNECT, RECONNECTING or
     * DISCONNECT_FROM_RECONNECTING; LocalBroadcastManager keeps the broadcast inside the app
     * process.
     */
    private void sendConnectionStatusBroadcast() {
        Intent intent = new Intent("CONNECTION_STATUS");
        intent.putExtra("CONNECTION_RESULT", isUiReconnectState());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs on every retry timer tick: the callback fires first whatever the state, then a
     * non-manual connect starts only if not CONNECTED and the UI is not DELETE; exceptions are
     * logged so a failing attempt does not stop the timer.
     */
    private void retryConnection() {
        if (callback != null) {
            callback.execute();
        }
        try {
            if (!isConnected() && !isDeleteState()) {
                Logger.log("Connectivity_Log", "Reconnecting started..." + getUiStateValue());
                connect(null, false);
            }
        } catch (Exception e) {
            Logger.log("Connectivity_Log", "Error: " + e.toString());
        }
    }

    /**
     * Seeds a first run only when both stored values are missing, giving LOGOUT and CONNECT; if
     * just one is missing, neither is written.
     */
    private void checkInitialState() {
        if (getConnectionState() == null && getUiState() == null) {
            setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.LOGOUT);
            setConnectionUiState(ConnectionAction.CONNECT);
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static EdgeConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new EdgeConnectionManager(context);
        }
        return instance;
    }

    /**
     * Called when the retry timer ends, with the selected option label. A label equal to the
     * ALWAYS string restarts the same reconnectTimer, so retries go on with no end; any other
     * label ends retrying with a reported error.
     */
    private void onConnectResult(String result) {
        if (result.equals(context.getString(AppResources.AppStringResources.ALWAYS))) {
            cancelTimeoutTimer();
            cancelReconnectTimer();
            reconnectTimer.start();
            timerRunning = true;
        } else {
            // retryTimerFinished must be set before the onError call below, so that call vibrates for
            // 2000 ms and resets the connection.
            retryTimerFinished = true;
            setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED);
            getEdgeCallback().onError(context.getResources().getString(AppResources.AppStringResources.CONNECTION_ERROR));
            timerRunning = false;
        }
        if (callback != null) {
            callback.execute();
        }
    }

    /**
     * Starts the 25-second connect timeout that connect sets up for manual attempts.
     */
    public void resetConnectionTimer() {
        Logger.log("Connectivity_Log", "EdgeConnectionManager::resetConnectionTimer ");
        // Posting to the main looper means the timer is built and started on the main thread,
        // whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Replaces any earlier timeout timer in the shared field, so cancelTimeoutTimer
                // afterwards acts on this one.
                timeoutTimer = new ConnectionTimer(25000, 25000);
                timeoutTimer.setListener(new ConnectionTimerListener() {
                    @Override
                    public void onTimerFinished() {
                        Logger.log("Connectivity_Log", "EdgeConnectionManager::resetConnectionTimer " +
                                "in Edge::onConnectFinish():isConnecting() " +
                                "" + isConnecting());
                        // On expiry the error is reported only if the stored state is still
                        // CONNECTING; a connection that finished or failed in the meantime is left
                        // as it is.
                        cancelTimeoutTimer();
                        if (isConnecting())
                            getEdgeCallback().onError(context.getResources().getString(AppResources.AppStringResources.CONNECTION_ERROR));
                    }

                    @Override
                    public void onTimerTick(long millisUntilFinished) {
                        Logger.log("Connectivity_Log", "EdgeConnectionManager::resetConnectionTimer in Edge::onConnectTick()");
                    }
                });
                Logger.log("Connectivity_Log", " connectionTimer.start() ");
                if (timeoutTimer != null)
                    timeoutTimer.start();
            }
        });
    }

    /**
     * Returns a fresh inner instance each call; EdgeCallback holds no state of its own, so every
     * instance acts on this singleton's stored state and listeners.
     */
    public EdgeCallback getEdgeCallback() {
        return new EdgeCallback();
    }

    /**
     * User cancel of an attempt under way.
     */
    public void cancelEdgeConnectionRequest() {
        Logger.log("Connectivity_Log", " EdgeConnectionManger.cancelEdgeConnectionRequest." +
                "mUiState " + getUiStateValue());
        Logger.log("Connectivity_Log", "Is TimerRunning " + retryTimerState.isRunning());
        // The UI switches to DISCONNECT_FROM_RECONNECTING when the retry timer runs or a reconnect
        // was under way. The connection is reset in every case, and an attempt under way ends
        // as DISCONNECTED, so a manual reconnect can start again.
        if (retryTimerState.isRunning() || getUiStateValue() == ConnectionAction.RECONNECTING) {
            setConnectionUiStateValue(ConnectionAction.DISCONNECT_FROM_RECONNECTING);
        }
        // Checked before resetConnection so the state seen is the one the cancel interrupted.
        if (isConnecting()) {
            setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED);
        }
        resetConnection();
        // The reconnecting path then closes the push client, refreshes the broadcast and notifies
        // the listener and callback.
        getEdgeCallback().onReconnecting();
    }

    public boolean isReconnectState() {
        return getUiState() != null && getUiState().equals(ConnectionAction.RECONNECT);
    }

    public boolean isReconnectingState() {
        return getUiState() != null && getUiState().equals(ConnectionAction.RECONNECTING);
    }

    /**
     * This is the value broadcast as CONNECTION_RESULT; a missing stored UI state gives false.
     */
    public boolean isUiReconnectState() {
        Logger.log("Connectivity_Log", "getUiState " + getUiStateValue());
        if (getUiStateValue() == ConnectionAction.RECONNECT
                || getUiStateValue() == ConnectionAction.RECONNECTING
                || getUiStateValue() == ConnectionAction.DISCONNECT_FROM_RECONNECTING) {
            return true;
        }
        return false;
    }

    /**
     * Narrower than isUiReconnectState: RECONNECT alone gives false here.
     */
    public boolean isUiReconnecting() {
        return getUiStateValue() == ConnectionAction.RECONNECTING
                || getUiStateValue() == ConnectionAction.DISCONNECT_FROM_RECONNECTING;
    }

    public boolean isConnectState() {
        return getUiState() != null && getUiState().equals(ConnectionAction.CONNECT);
    }

    public boolean isDisconnectFromConnecting() {
        return getUiState() != null && getUiState().equals(ConnectionAction.DISCONNECT_FROM_CONNECTING);
    }

    public boolean isDisconnectFromReconnecting() {
        return getUiState() != null && getUiState().equals(ConnectionAction.DISCONNECT_FROM_RECONNECTING);
    }

    public boolean isConnectingState() {
        return getUiState() != null && getUiState().equals(ConnectionAction.CONNECTING);
    }

    public boolean isDisconnectState() {
        return getUiState() != null && getUiState().equals(ConnectionAction.DISCONNECT);
    }

    public boolean isDeleteState() {
        return getUiState() != null && getUiState().equals(ConnectionAction.DELETE);
    }

    public boolean isSessionExpired() {
        return getConnectionState() != null && getConnectionState().equals(com.siemens.notifier.model.notification.type.ConnectionState.SESSION_EXPIRED);
    }

    /**
     * Reads preferences on each call, so a value saved by another instance is seen at once;
     * nothing is cached in memory.
     */
    public ConnectionAction getUiState() {
        String cachedUiState = new NotifierPreferences(context).getString("EDGE_CONNECTION_UI_STATE");
        if (cachedUiState != null && !cachedUiState.isEmpty()) {
            // valueOf throws IllegalArgumentException if the stored text is not a ConnectionAction
            // name; an empty or missing value gives null instead.
            return ConnectionAction.valueOf(cachedUiState);
        }
        return null;
    }

    public com.siemens.notifier.model.notification.type.ConnectionState getConnectionState() {
        String cachedConnectionState = new NotifierPreferences(context).getString("EDGE_CONNECTION_STATE");
        if (cachedConnectionState != null && !cachedConnectionState.isEmpty()) {
            return com.siemens.notifier.model.notification.type.ConnectionState.valueOf(cachedConnectionState);
        }
        return null;
    }

    public com.siemens.notifier.model.notification.type.ConnectionState getConnectionStateValue() {
        return getConnectionState();
    }

    public ConnectionAction getUiStateValue() {
        return getUiState();
    }

    /**
     * Polling is resumed only when the app is in the foreground; in the background nothing happens
     * and any current polling is left as it is.
     */
    public void startNotificationsPolling() {
        AppForegroundChecker checker = new AppForegroundChecker();
        if (checker.isAppInForeground(context)) {
            // The result is cast to PollingNotificationTask, so the factory must return that type
            // for this argument; a null result is skipped.
            PollingNotificationTask poll = (PollingNotificationTask) EdgeFactory.createConnection(4, null, null, context);
            if (poll != null)
                poll.resume();
        }
    }

    /**
     * Unlike startNotificationsPolling, this runs whether or not the app is in the foreground.
     */
    public void stopNotificationsPolling() {
        Logger.log("Connectivity_Log", " stopNotificationsPolling ");
        PollingNotificationTask poll = (PollingNotificationTask) EdgeFactory.createConnection(4, null, null, context);
        if (poll != null)
            poll.stopPolling();
    }

    /**
     * Stores the same UI state and reconnect mode as the onConnected callback, sets the state to
     * CONNECTED and then starts foreground polling.
     */
    public void markConnected() {
        setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.CONNECTED);
        setConnectionUiStateValue(ConnectionAction.DISCONNECT);
        setReconnectMode(com.siemens.notifier.util.ConnectionState.NONE);
        startNotificationsPolling();
    }

    /**
     * Tears down the current link and, when expiryAction is non-null, reconnects right away; the
     * value of expiryAction is not read, only whether it is null.
     */
    public void handleEdgeConnect(ExpiryAction expiryAction) {
        Logger.log("Connectivity_Log", "EdgeConnectionManager " + instance.getConnectionState());
        Logger.log("Connectivity_Log", "EdgeConnectionStateUI  ? " + getUiState());
        // Set before the push client is closed, so callbacks fired during onDisconnected see
        // DISCONNECTED.
        setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED);
        // A connected session shows DISCONNECT, so it is switched to RECONNECT; other UI states
        // are kept.
        if (getUiStateValue() == ConnectionAction.DISCONNECT) {
            Logger.log("Connectivity_Log", "state is disconnect");
            setConnectionUiStateValue(ConnectionAction.RECONNECT);
        }
        com.siemens.notifier.networking.edge.connection.EdgeConnectionManager edgeConnectionManager =
                com.siemens.notifier.networking.edge.connection.EdgeConnectionManager.getInstance(context);
        if (edgeConnectionManager != null) {
            edgeConnectionManager.setConnectionCallback(getEdgeCallback());
            edgeConnectionManager.onDisconnected(edgeClient, false);
        }

        // connect(null, false) is non-manual, so no 25-second timeout is started for this
        // reconnect.
        if (expiryAction != null) {
            Logger.log("Connectivity_Log", "Disconnect connect ");
            connect(null, false);
        }
    }


    /**
     * NotifierPreferences.setString takes the value first and the key second; a null argument
     * throws on name().
     */
    public void setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState connectionState) {
        NotifierPreferences pref = new NotifierPreferences(context);
        // Stored as the enum name so getConnectionState can rebuild it with valueOf.
        pref.setString(connectionState.name(), "EDGE_CONNECTION_STATE");
    }

    public void setConnectionUiState(ConnectionAction connectionUiState) {
        NotifierPreferences pref = new NotifierPreferences(context);
        pref.setString(connectionUiState.name(), "EDGE_CONNECTION_UI_STATE");
    }

    public void sendToEdge(String msg, int readyState) {
        // The client is refreshed from the registry only when getAppClassName matches CURRENT_USER.
        // Otherwise the last stored client is used, and that may be null.
        if (isCurrentUser(context.getResources().getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS))) {
            edgeClient = ComponentRegistry.getInstance().getEdgeClient();
        }
        if (edgeClient != null) {
            edgeClient.onSuccess(msg, readyState);
        }
    }

    /**
     * The ssid argument is not read here; isManual only decides whether the timeout timer starts.
     */
    public void connect(String ssid, boolean isManual) {
        Logger.log("Connectivity_Log", "\n\n\n Edge Connection    \n\n");
        Logger.log("Connectivity_Log", "ConnectionState Ui State : " + getUiStateValue());
        final com.siemens.notifier.model.notification.type.ConnectionState connectionState = getConnectionState();
        Logger.log("Connectivity_Log", "mConnectionState  : " + connectionState);

        // With the last clause, the block runs for any non-null stored state except
        // SESSION_EXPIRED; for null or SESSION_EXPIRED the state is left unchanged, but
        // connectToServer below is still called.
        if (connectionState != null && (connectionState == com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED
                || connectionState == com.siemens.notifier.model.notification.type.ConnectionState.LOGOUT
                || connectionState == com.siemens.notifier.model.notification.type.ConnectionState.CONNECTING
                || connectionState != com.siemens.notifier.model.notification.type.ConnectionState.SESSION_EXPIRED)) {
            Logger.log("Connectivity_Log", "Is it inside?  : " + connectionState);
            // Marks the attempt before the server call so the timeout and isConnecting checks see
            // CONNECTING.
            setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.CONNECTING);
            String appClassName = getAppClassName();
            int selectedRadioButton = new NotifierPreferences(context).getReconnectionTimeout("RECONNECT_SELECTED_RADIO_BUTTON_ID");
            // For a watch application the saved option index selects a RECONNECT_OPTIONS label; an
            // index outside that array throws ArrayIndexOutOfBoundsException.
            String reconnectText = isWatchApplication(appClassName) ? context.getResources().getStringArray(AppResources.AppArrays.RECONNECT_OPTIONS)[selectedRadioButton] : null;
            Logger.log("Connectivity_Log", "selectedRadioButton : " + selectedRadioButton);
            Logger.log("Connectivity_Log", "configuredReconnectText : " + reconnectText);
            Logger.log("Connectivity_Log", "isManualConnect : " + isManual);
            Logger.log("Connectivity_Log", "Edge Connection Manager " + getConnectionStateValue());
            Logger.log("Connectivity_Log", "isReconnectionTimerRunning(): " + isTimerRunning());

            // Only manual attempts get the 25-second timeout; timer-driven retries rely on the
            // retry timer instead.
            if (isManual) {
                Logger.log("Connectivity_Log", "startConnectionTimer in Edge started ");
                resetConnectionTimer();
            }
        }
        Logger.log("Connectivity_Log", "Edge Connection Manager " + getConnectionStateValue());

        com.siemens.notifier.networking.edge.connection.EdgeConnectionManager edgeConnectionManager =
                com.siemens.notifier.networking.edge.connection.EdgeConnectionManager.getInstance(context);

        // A fresh EdgeCallback is set before each server call, so results come back into this
        // class's state handling.
        if (edgeConnectionManager != null) {
            edgeConnectionManager.setConnectionCallback(getEdgeCallback());
            edgeConnectionManager.connectToServer();
        }
    }

    /**
     * Decides what to do after a status update while not connected, based on the stored reconnect
     * mode.
     */
    public void handleEdgeReconnection(boolean isConnectedToEdge) {

        Logger.log("Connectivity_Log", "handleEdgeReconnection, "
                + "Is Edge Connected " + isConnectedToEdge);
        if (isConnectedToEdge) {
            return;
        }
        Logger.log("Connectivity_Log", "getDeviceState :: " + getReconnectMode());
        // Switching on the enum throws NullPointerException if getReconnectMode returns null;
        // modes not listed do nothing.
        switch (getReconnectMode()) {
            case DOZE_TO_ACTIVE:
            case DISCONNECT_FROM_SERVER_OR_WIFI:
                // The retry timer starts only while no retry timer runs, with the UI showing RECONNECTING, and
                // when the state is not LOGOUT.
                if (!retryTimerState.isRunning() && isReconnectingState() && !isLogout()) {
                    startReconnectionTimer();
                }
                break;
            // Entering doze stops retrying through cancelTimer and leaves the UI state as it is.
            case ACTIVE_TO_DOZE:
                cancelTimer();
                Logger.log("Connectivity_Log", "DOZE_TO_ACTIVE ");
                break;
            // With no reconnect mode set, the UI is moved out of its in-progress state by
            // changeUiState.
            case MANUAL_DISCONNECT:
            case NONE:
                Logger.log("Connectivity_Log", "Manually Disconnected and NONE State " + getUiStateValue());
                changeUiState();
                break;
        }
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }


    public void setCallback(SimpleCallback callback) {
        this.callback = callback;
    }


    public void setConnectionStateValue(com.siemens.notifier.model.notification.type.ConnectionState connectionState) {
        setConnectionState(connectionState);
    }


    /**
     * Closes the networking-layer link without touching the stored state, UI state or reconnect
     * mode.
     */
    public void closeConnection() {
        com.siemens.notifier.networking.edge.connection.EdgeConnectionManager.getInstance(context).disconnect(false);
    }

    /**
     * Disconnects for the given reason: the reason is set first, then the push client is closed.
     */
    public void disconnect(com.siemens.notifier.util.ConnectionState reason) {
        setReconnectModeValue(reason);
        com.siemens.notifier.networking.edge.connection.EdgeConnectionManager.getInstance(context).onDisconnected(null, false);
    }

    /**
     * Stored as the enum name under ACTIVE_CONNECTION_TYPE, with the same value-then-key order as
     * setConnectionState.
     */
    public void setActiveConnectionType(com.siemens.notifier.model.notification.type.ConnectionType connectionType) {
        new NotifierPreferences(context).setString(connectionType.name(), "ACTIVE_CONNECTION_TYPE");
    }

    public void setConnectionUiStateValue(ConnectionAction connectionUiState) {
        setConnectionUiState(connectionUiState);
    }

    /**
     * On logout, onLogout stores SESSION_EXPIRED, which makes later connect calls skip the
     * CONNECTING setup.
     */
    public void checkSessionExpiry(boolean forceLogout) {
        PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
        Long expiresIn = preferenceStore.readLong("EXPIRES_IN");
        Long millisNow = System.currentTimeMillis();

        Logger.log("SessionExpired", "expiresIn " + expiresIn);
        Logger.log("SessionExpired", "secondsNow " + millisNow);
        // Both values are milliseconds since the epoch, so EXPIRES_IN must be stored in that unit.
        // A true forceLogout forces logout whatever the time. A null EXPIRES_IN throws on
        // unboxing.
        if (millisNow >= expiresIn || forceLogout) {
            getEdgeCallback().onLogout();
        }
    }

    /**
     * Reads the stored state from preferences twice; CONNECTED is written by markConnected.
     */
    @Override
    public boolean isConnected() {
        return getConnectionState() != null && getConnectionState() == com.siemens.notifier.model.notification.type.ConnectionState.CONNECTED;
    }

    /**
     * Null content gives false. Otherwise the content must equal getAppClassName exactly.
     */
    public boolean isCurrentUser(String content) {
        return content != null && getAppClassName().equals(content);
    }


    @Override
    public boolean isConnecting() {
        return getConnectionState() != null && getConnectionState() == com.siemens.notifier.model.notification.type.ConnectionState.CONNECTING;
    }

    @Override
    public boolean isDisconnected() {
        return getConnectionState() != null && getConnectionState() == com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED;
    }

    @Override
    public boolean isLogout() {
        return getConnectionState() != null && getConnectionState() == com.siemens.notifier.model.notification.type.ConnectionState.LOGOUT;
    }


    /**
     * Delegates to AppInfoHelper; isCurrentUser and the watch-application checks compare against
     * this value.
     */
    @Override
    public String getAppClassName() {
        return AppInfoHelper.getInstance(context).getAppClassName();
    }

    /**
     * The flag is set by timer ticks, timer starts and a ALWAYS restart, and cleared in
     * onConnectResult on failure.
     */
    @Override
    public boolean isTimerRunning() {
        return timerRunning;
    }

    /**
     * Touches only the stored UI state. RECONNECTING stays as it is while the retry timer runs and
     * becomes RECONNECT otherwise. DISCONNECT_FROM_CONNECTING becomes CONNECT, and
     * DISCONNECT_FROM_RECONNECTING becomes RECONNECT.
     */
    public void changeUiState() {
        Logger.log("Connectivity_Log", "changeUiState:mUiState " + getUiStateValue() + " " + retryTimerState.isRunning());
        if (getUiStateValue() == ConnectionAction.RECONNECTING) {
            if (retryTimerState.isRunning()) {
                return;
            }
            setConnectionUiStateValue(ConnectionAction.RECONNECT);
        } else if (getUiStateValue() == ConnectionAction.DISCONNECT_FROM_CONNECTING) {
            setConnectionUiStateValue(ConnectionAction.CONNECT);
        } else if (getUiStateValue() == ConnectionAction.DISCONNECT_FROM_RECONNECTING) {
            setConnectionUiStateValue(ConnectionAction.RECONNECT);
        } else {
            // Every other UI state, including DISCONNECT after a connect, is left as it is.
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }

    /**
     * Every EdgeCallback path calls this, so each connection event both refreshes receivers and,
     * when not connected, may start the retry timer.
     */
    public void updateConnectionStatus() {
        sendConnectionStatusBroadcast();
        Logger.log("Connectivity_Log", "updateConnectionStatus:: isConnected : " + isConnected());
        // Passing isConnected() here is always false, so handleEdgeReconnection goes on past its
        // early return.
        if (!isConnected()) {
            handleEdgeReconnection(isConnected());
        }
    }

    /**
     * Starts the retry timer on the main thread; handleEdgeReconnection calls it only while no
     * retry timer runs.
     */
    public void startReconnectionTimer() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Set inside the posted runnable, so a second call made before it runs still sees
                // the timer as not running.
                retryTimerState.setRunning(true);
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Notifier::NetworkRetryWakeLock");
                acquireWakeLock();
                int selectedRadioButton = new NotifierPreferences(context).getReconnectionTimeout("RECONNECT_SELECTED_RADIO_BUTTON_ID");
                // The saved option index picks both the interval and the label, so
                // RetryIntervals.retryIntervals and RECONNECT_OPTIONS must list options in the
                // same order.
                long configuredReconnectTime = RetryIntervals.retryIntervals.get(selectedRadioButton);
                String configuredReconnectText = context.getResources().getStringArray(AppResources.AppArrays.RECONNECT_OPTIONS)[selectedRadioButton];
                // Below API 26 a second is added, e.g. a 60000 ms option becomes 61000 ms.
                if (Build.VERSION.SDK_INT < 26) {
                    configuredReconnectTime = configuredReconnectTime + 1000;
                }
                Logger.log("Connectivity_Log", "configuredReconnectTime : " + configuredReconnectTime);
                Logger.log("Connectivity_Log", "getSelectedRadioButton : " + selectedRadioButton);
                Logger.log("Connectivity_Log", "configuredReconnectText : " + configuredReconnectText);
                // Built with the configured time and 30000, and onTimerTick below calls
                // retryConnection, so each tick can make a reconnect attempt.
                reconnectTimer = new ConnectionTimer(configuredReconnectTime, 30000);
                reconnectTimer.setListener(new ConnectionTimerListener() {

                    @Override
                    public void onTimerFinished() {
                        // onConnectResult counts this as success only when the option label equals
                        // CONNECT_SUCCESS_TEXT. Any other label sets retryTimerFinished and reports a
                        // failure.
                        onConnectResult(configuredReconnectText);
                    }

                    @Override
                    public void onTimerTick(long millisUntilFinished) {
                        // Records the tick time and remaining milliseconds in the inherited
                        // fields.
                        startTime = SystemClock.elapsedRealtime();
                        expiryTime = millisUntilFinished;
                        timerRunning = true;
                        // Each tick attempts a connect; retryConnection itself skips the attempt
                        // when connected or in DELETE.
                        retryConnection();
                    }
                });
                if (reconnectTimer != null) {
                    reconnectTimer.start();
                    timerRunning = true;
                }
            }
        });
    }

    /**
     * Implements ConnectionListener and passes each event on to connectionListener, after updating
     * the stored state and timers.
     */
    class EdgeCallback implements ConnectionListener {

        /**
         * Push link closed: stores DISCONNECTED, closes the client and notifies the listener
         * before updateConnectionStatus runs, so any retry starts from a disconnected state.
         */
        @Override
        public void onDisconnected() {
            Logger.log("Connectivity_Log", " ----onDisconnected callback---- " + connectionListener);
            setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED);
            com.siemens.notifier.networking.edge.connection.EdgeConnectionManager
                    .getInstance(context)
                    .disconnect(false);
            if (connectionListener != null) connectionListener.onDisconnected();
            notifyConnectionClosed();
            cancelTimeoutTimer();

            // Job 58 is cancelled only if it is pending and the keep-connection preference is
            // enabled; otherwise it stays scheduled.
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (WakeUpScheduler.isJobPending(context, 58)) {
                PreferenceStore pref = new PreferenceStore(context);
                if (jobScheduler != null && pref.isKeepConnectionEnabled())
                    jobScheduler.cancel(58);
            }

            // State is already DISCONNECTED here, so this can start the retry timer when the mode
            // and UI state allow.
            updateConnectionStatus();
            String appClassName = getAppClassName();


            // Only the watch application gets the reconnect reminder, which onError, onConnected
            // and onReconnecting stop again.
            if (isWatchApplication(appClassName)) {
                startReconnectReminder();
            }

        }

        /**
         * Error path: state becomes DISCONNECTED and the client is closed before
         * updateConnectionStatus, so a retry can start right after.
         */
        @Override
        public void onError(String errorMsg) {
            Logger.log("Connectivity_Log", "----Error callback---- " + retryTimerFinished);
            if (retryTimerFinished) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(2000);
                }
                resetConnection();
            }
            cancelTimeoutTimer();
            setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED);
            com.siemens.notifier.networking.edge.connection.EdgeConnectionManager
                    .getInstance(context)
                    .disconnect(false);
            updateConnectionStatus();
            // errorMsg must be non-null when a listener is set, since length() is called on it.
            if (connectionListener != null) {
                String errorMessage = errorMsg;
                // The text NOT AUTHORIZED TO CONNECT is passed on as an empty string; any other
                // message is passed unchanged.
                if (errorMsg.length() > 0 && errorMsg.equals("NOT AUTHORIZED TO CONNECT")) {
                    errorMessage = "";
                }
                connectionListener.onError(errorMessage);
            }
            stopReconnectReminder();
        }

        /**
         * Success path: records the connect time, then stores the UI state before notifying the
         * listener and callback so they read DISCONNECT.
         */
        @Override
        public void onConnected() {
            Logger.log("Connectivity_Log", "----ON EDGE CONNECTED callback---- ");
            long reconnectionTime = new Date().getTime();
            setConnectedTime(reconnectionTime);
            Logger.log("Tag", "reconnectionTime " + new SimpleDateFormat(dateFormat).format(reconnectionTime));
            cancelTimeoutTimer();

            // The connection state itself is not written here; markConnected stores CONNECTED.
            setConnectionUiStateValue(ConnectionAction.DISCONNECT);
            if (connectionListener != null) {
                connectionListener.onConnected();
            }
            if (callback != null) {
                callback.execute();
            }
            // Mode NONE is set before updateConnectionStatus, so if the state is not CONNECTED the
            // status update only calls changeUiState, which leaves DISCONNECT unchanged.
            setReconnectMode(com.siemens.notifier.util.ConnectionState.NONE);
            cancelTimer();
            // Sends the broadcast after cancelTimer, which stops retrying.
            updateConnectionStatus();

            Logger.log("Connectivity_Log", "Connected ");
            checkDeviceWakeup();
            String appClassName = getAppClassName();
            if (isWatchApplication(appClassName)) {
                stopReconnectReminder();
            }
        }

        /**
         * Broadcasts the current UI state first, then closes the push client and notifies the
         * listener and callback; the stored connection state is not changed here.
         */
        @Override
        public void onReconnecting() {
            cancelTimeoutTimer();
            updateConnectionStatus();
            // The client is closed here, which cancelEdgeConnectionRequest relies on after its
            // resetConnection.
            com.siemens.notifier.networking.edge.connection.EdgeConnectionManager
                    .getInstance(context)
                    .disconnect(false);
            if (connectionListener != null) {
                connectionListener.onReconnecting();
            }
            if (callback != null) {
                callback.execute();
            }
            String appClassName = getAppClassName();
            if (isWatchApplication(appClassName)) {
                stopReconnectReminder();
            }
        }

        /**
         * Session end: stores SESSION_EXPIRED with UI state RECONNECT, then refreshes the
         * broadcast, stops polling and tells the listener.
         */
        @Override
        public void onLogout() {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements" + "onSessionExpired EdgeConnectionManager");
            // SESSION_EXPIRED makes connect skip its CONNECTING setup, though it still calls
            // connectToServer.
            setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.SESSION_EXPIRED);
            setConnectionUiStateValue(ConnectionAction.RECONNECT);
            updateConnectionStatus();
            Logger.log("SessionExpired", "onSessionExpired EdgeConnectionManager");
            // Polling stops whether or not the app is in the foreground.
            stopNotificationsPolling();
            if (connectionListener != null) {
                connectionListener.onLogout();
            }

        }
    }
}
