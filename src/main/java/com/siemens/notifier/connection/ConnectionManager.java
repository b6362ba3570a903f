/*
 * Base class for connection managers that holds the connection state, the timeout and reconnect
 * timers, the handshake manager, an optional wake lock and the listeners. The connect state shown
 * to the user lives in the shared ConnectionStateHolder singleton. The Context constructor wires
 * up the holder, the RetryTimerState singleton and a new HandshakeManager, while the no-argument
 * constructor leaves all of them null, so methods that touch them need the Context constructor.
 * cancelConnection, resetConnection and cancelTimer run as a chain: they mark the connection as
 * down, pick the UI state from the retry timer flag, then stop the reconnect timer and release the
 * wake lock.
 */
package com.siemens.notifier.connection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.siemens.notifier.AppResources;
import com.siemens.notifier.callback.ClientListener;
import com.siemens.notifier.connection.timeout.ForwardNotificationManager;
import com.siemens.notifier.connectivity.AppInfoHelper;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.connectivity.ReconnectManager;
import com.siemens.notifier.connectivity.RetryTimerState;
import com.siemens.notifier.connectivity.WifiHelper;
import com.siemens.notifier.devicewakeup.WakeUpScheduler;

/**
 * Monitor if connection is connected  or disconnected
 * Used for timer management and invoking callbacks
 */
public abstract class ConnectionManager {

    protected String dateFormat = "yyyy-MMM-dd HH:mm:ss";

    protected ConnectionState connectionState;
    /**
     * timerRunning is cleared by both cancelTimer and cancelReconnectTimer, but retryTimerFinished
     * is cleared only by cancelTimer.
     */
    protected boolean timerRunning;
    protected ForwardNotificationManager forwardNotificationManager;

    protected HandshakeManager handshakeManager;

    protected boolean retryTimerFinished;
    protected SimpleCallback statusListener;
    protected ConnectionState previousState;

    /**
     * Static, so every manager shares one holder; the Context constructor reassigns it to the same
     * singleton.
     */
    protected static ConnectionStateHolder stateHolder;
    protected ConnectionTimer timeoutTimer;
    protected ConnectionTimer reconnectTimer;
    protected Context context;
    protected RetryTimerState retryTimerState;
    protected HandshakeManager healthCheckHandshake;
    protected ExpiryAction expiryAction;
    protected long startTime;
    protected long connectedTime;
    /**
     * A different enum from the nested ConnectionState: it holds the reconnect mode, starts as
     * NONE, and resetConnection sets it back to NONE.
     */
    private com.siemens.notifier.util.ConnectionState reconnectMode;
    protected long expiryTime;

    protected ConnectionListener listener;
    protected PowerManager powerManager;
    protected PowerManager.WakeLock wakeLock;
    protected ConnectionListener uiListener;

    /**
     * Shared instance that resetInstance tears down.
     */
    protected static ConnectionManager sInstance;
    /**
     * Instantiates a new Connection manager.
     */
    public ConnectionManager() {
    }

    /**
     * Instantiates a new Connection manager.
     *
     * @param cxt the cxt
     */
    protected ConnectionManager(Context cxt) {
        context = cxt;
        stateHolder = ConnectionStateHolder.getInstance();
        reconnectMode = com.siemens.notifier.util.ConnectionState.NONE;
        retryTimerState = RetryTimerState.getInstance();
        handshakeManager = new HandshakeManager();
    }


    /**
     * The enum Connection state.
     */
    public enum ConnectionState {
        /**
         * Connected connection state.
         */
        CONNECTED, /**
         * Connecting connection state.
         */
        CONNECTING, /**
         * Disconnected connection state.
         */
        DISCONNECTED,

        /**
         * Disconnecting connection state.
         */
        DISCONNECTING,
        LOGOUT
    }



    /**
     * Tears down the shared instance: it cleans up and drops the handshake manager, marks the
     * instance DISCONNECTED, sets the UI state to CONNECT and drops both listeners, then clears
     * the reference. With no instance it only assigns null.
     */
    public static void resetInstance() {
        if(sInstance != null) {
            if(sInstance.handshakeManager != null) {
                sInstance.handshakeManager.cleanup();
                sInstance.handshakeManager = null;
            }
            sInstance.connectionState = ConnectionState.DISCONNECTED;
            stateHolder.setState(ConnectionStateHolder.UiState.CONNECT);
            sInstance.uiListener = null;
            sInstance.listener = null;
        }
        sInstance = null;


    }

    private void releaseWakeLock() {
        // Checked with isHeld because releasing a lock that is not held throws a RuntimeException.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The state before the last change (the phone tells a fresh drop from a lasting one).
     */
    public ConnectionState getPreviousState() {
        return previousState;
    }

    public ConnectionState getState() {
        return connectionState;
    }

    public void setConnectedTime(long time) {
        connectedTime = time;
    }




    public void setListener(ConnectionListener connectionListener) {
        uiListener = connectionListener;
    }

    public void setState(ConnectionState state) {
        connectionState = state;
    }

    /**
     * Has the same effect as calling setReconnectModeValue directly.
     */
    public void setReconnectMode(com.siemens.notifier.util.ConnectionState mode) {
        setReconnectModeValue(mode);
    }

    public void setStatusListener(SimpleCallback listener) {
        statusListener = listener;
    }

    public void setReconnectModeValue(com.siemens.notifier.util.ConnectionState mode) {
        reconnectMode = mode;
    }

    public boolean isWatchApplication(String appClassName) {


        // Returns false for null; otherwise the name must exactly equal the watch application
        // class string resource.
        return appClassName != null && appClassName.equals(context.getResources().getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS));

    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }



    public boolean isConnecting() {
        return connectionState == ConnectionState.CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == ConnectionState.DISCONNECTED;
    }

    public boolean isLogout() {
        return connectionState == ConnectionState.LOGOUT;
    }

    /**
     * Mapping: RECONNECTING stays while the retry timer flag is set, otherwise it becomes RECONNECT.
     * DISCONNECT_FROM_CONNECTING becomes CONNECT, DISCONNECT_FROM_RECONNECTING becomes RECONNECT,
     * RECONNECT is kept, and everything else becomes CONNECT.
     */
    public void updateUiState() {
        Logger.log("Connectivity_Log", "changeUiState:mConnectionUiState " + stateHolder.getState().name());

        if(stateHolder.getState() == ConnectionStateHolder.UiState.RECONNECTING )
        {
            if(retryTimerState.isRunning())
                return;
            stateHolder.setState(ConnectionStateHolder.UiState.RECONNECT);
            return;
        }
        else if(stateHolder.getState() == ConnectionStateHolder.UiState.DISCONNECT_FROM_CONNECTING )
        {
            stateHolder.setState(ConnectionStateHolder.UiState.CONNECT);
            return;
        }
        else if(stateHolder.getState() == ConnectionStateHolder.UiState.DISCONNECT_FROM_RECONNECTING )
        {
            stateHolder.setState(ConnectionStateHolder.UiState.RECONNECT);
            return;
        }
        if(stateHolder.getState() == ConnectionStateHolder.UiState.RECONNECT )
        {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            return;
        }
        stateHolder.setState(ConnectionStateHolder.UiState.CONNECT);
    }

    public void cancelConnection() {
        Logger.log("Connectivity_Log", "OldConnectionManager::cancel mConnectionUiState : " + stateHolder.getState().name());
        Logger.log("Connectivity_Log", "OldConnectionManager::cancel mConnectionState : " + connectionState.name());
        // The UI state is chosen before resetConnection runs, because cancelTimer inside
        // resetConnection clears the retry timer flag when a reconnect timer exists; in the
        // reverse order the state would always become CONNECT.
        connectionState = ConnectionState.DISCONNECTED;
        if (retryTimerState.isRunning())
            stateHolder.setState(ConnectionStateHolder.UiState.RECONNECT);
        else {
            stateHolder.setState(ConnectionStateHolder.UiState.CONNECT);

        }
        resetConnection();

    }

    public void startReconnectReminder() {
        // Starts the reminder only when the reconnect manager asks for vibration on Wi-Fi and its
        // timer is idle, so repeated calls do not restart a countdown that is already running.
        ReconnectManager reconnectManager = ReconnectManager.getInstance(context);
        if (reconnectManager.shouldVibrateForWifi())
            if (!reconnectManager.isTimerRunning()) {
                reconnectManager.startReconnectTimer(reconnectManager.getReconnectIntervalMs());
            }
    }

    /**
     * Refresh heartbeat.
     */
    public void notifyConnectionClosed() {
        // Forwards to the registered client listener's onClosed; with no listener nothing happens.
        ClientListener eventListener = ComponentRegistry.getInstance().getClientListener();
        if (eventListener != null)
            eventListener.onClosed();

    }

    /**
     * Gets current ssid.
     *
     * @return the current ssid
     */
    public String getAppClassName() {
        // Delegates to AppInfoHelper for the name of the running application class.
        return AppInfoHelper.getInstance(context).getAppClassName();
    }

    public long getRemainingTime() {
        // Uses elapsedRealtime, which keeps counting during deep sleep, so startTime must come
        // from the same clock. Example: expiryTime 120000, startTime 1000 and now 61000 give
        // 120000 - 60000 - 30000 = 30000 ms. The result goes negative once fewer than 30000 ms are
        // left.
        long currentElapsed = SystemClock.elapsedRealtime();
        long elapsedSinceStart = currentElapsed - startTime;
        long remaining = expiryTime - elapsedSinceStart;
        remaining = remaining - 30000;
        return remaining;
    }

    public boolean isTimerRunning() {
        return timerRunning;
    }

    public void resetConnection() {
        cancelTimer();
        setReconnectModeValue(com.siemens.notifier.util.ConnectionState.NONE);
    }

    /**
     * Clears the retry timer flag only if a reconnect timer existed. It also drops the timer
     * reference, resets both timer flags and releases the wake lock.
     */
    public void cancelTimer() {
        Logger.log("Connectivity_Log", "cancelTimer called.");
        if(reconnectTimer!=null){
            RetryTimerState.getInstance().setRunning(false);
            Logger.log("Connectivity_Log", "2 min timer is cancelled. ");
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        timerRunning = false;
        retryTimerFinished = false;
        releaseWakeLock();
    }

    public void cancelTimeoutTimer() {
        // Cancels the timeout timer and drops the reference, so a second call does nothing.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

    }

    /**
     * Unlike cancelTimer, this keeps the timer reference, leaves the retry timer flag and retryTimerFinished
     * unchanged, and does not release the wake lock.
     */
    public void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        timerRunning = false;

    }

    public void cleanupHandshake() {
        if (handshakeManager != null) {
            handshakeManager.cleanup();
        }
    }


    /**
     * Acquire wake lock.
     */
    public void acquireWakeLock() {
        // wakeLock must be assigned before this call because there is no null check here;
        // cancelTimer releases the lock through releaseWakeLock.
        wakeLock.acquire();
    }

    public com.siemens.notifier.util.ConnectionState getReconnectMode() {
        return reconnectMode;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    public void stopReconnectReminder() {

        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The reminder is cancelled only when Wi-Fi is on and the current SSID differs from the
        // unknown-network string resource.
        boolean isDefault = WifiHelper.getInstance(context).getSsid().equals(context.getResources().getString(AppResources.Strings.unknown_network));
        ReconnectManager reconnectManager = ReconnectManager.getInstance(context);
        if (wifi.isWifiEnabled() && !isDefault) {
            if (reconnectManager.isTimerRunning())
                reconnectManager.cancelTimer();
        }

    }

    public void checkDeviceWakeup() {
        PreferenceStore cache = new PreferenceStore(context);

        // Schedules the wake-up only when job 58 is not pending and keep-connection is enabled in
        // preferences, so a job that is already pending is not scheduled again.
        boolean isJobPending = WakeUpScheduler.isJobPending(context, 58);
        if(!isJobPending) {
            if (cache.isKeepConnectionEnabled()) {
                WakeUpScheduler.schedule(context);
            }
        }
    }
}
