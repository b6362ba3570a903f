/*
 * Keeps the app's connection state in shared preferences and drives connect and disconnect
 * transitions for the remote notification service. Three values are persisted: the stored
 * ConnectionState, a ConnectionAction for the UI, and the previous ConnectionState, along with the
 * first-reconnection and pending-reset flags. Every getter reads preferences afresh, so the stored
 * values outlive the process and are shared by all callers. connect and disconnect save the
 * current state as previous, write the new state pair, then build a numbered request through
 * MindsphereRequestFactory and execute it. Results reach the screens as a local
 * "CONNECTION_STATUS" broadcast and, where set, the ConnectionListener.
 */
package com.siemens.notifier.connection;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.networking.mindsphere.callbacks.MindsphereApiCallback;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequest;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequestFactory;
import com.siemens.notifier.util.NotifierPreferences;

public class MindSphereConnectionManager {

    /**
     * Lazily created and never cleared, so the context from the first getInstance call is used for
     * all later preference access and broadcasts.
     */
    private static MindSphereConnectionManager instance;
    /**
     * In-memory reconnect mode starting at NONE; unlike the other states it is not written to
     * preferences.
     */
    private com.siemens.notifier.util.ConnectionState uiState;
    private Context context;

    ConnectionTimer timer = null;
    protected String dateFormat = "yyyy-MMM-dd HH:mm:ss";
    private final String tag = MindSphereConnectionManager.class.getSimpleName();
    private ConnectionListener connectionListener;


    private MindSphereConnectionManager(Context context) {
        this.context = context;
        uiState = com.siemens.notifier.util.ConnectionState.NONE;
        initConnectionState();
    }

    /**
     * Once the instance exists, the context argument is ignored.
     */
    public static MindSphereConnectionManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        }
        instance = new MindSphereConnectionManager(context);
        return instance;
    }

    private void initConnectionState() {
        Logger.log(tag, "MindSphereConnectionManager constructor " + getConnectionState());

        // Defaults are written only when both values are missing; if just one is stored, neither
        // is touched.
        if (null == getConnectionState() && null == getConnectionUiState()) {
            setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED);
            setConnectionUiState(ConnectionAction.CONNECT);
        }
    }

    /**
     * A missing or empty value gives null; text that is not a ConnectionAction constant name makes
     * valueOf throw IllegalArgumentException.
     */
    public ConnectionAction getConnectionUiState() {
        String savedState = new NotifierPreferences(context).getString(
                "MINDSPHERE_CONNECTION_UI_STATE");
        if (null == savedState || savedState.isEmpty()) {
            return null;
        } else {
            return ConnectionAction.valueOf(savedState);
        }
    }

    /**
     * The enum name is stored, and the key string is passed second; a null state throws
     * NullPointerException on name().
     */
    public void setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState connectionState) {
        new NotifierPreferences(context).setString(
                connectionState.name(), "MINDSPHERE_CONNECTION_STATE");
    }

    public void setReconnectMode(com.siemens.notifier.util.ConnectionState mode) {
        uiState = mode;
    }

    public void setConnectionUiState(ConnectionAction uiState) {
        new NotifierPreferences(context).setString(
                uiState.name(), "MINDSPHERE_CONNECTION_UI_STATE");

    }

    /**
     * Set true by disconnect and false by markConnected.
     */
    public void setFirstReconnection(boolean isFirstReconnection) {
        new NotifierPreferences(context).setBoolean("FIRST_RECONNECTION",
                isFirstReconnection);

    }

    public com.siemens.notifier.model.notification.type.ConnectionState getConnectionState() {
        String savedState = new NotifierPreferences(context).getString(
                "MINDSPHERE_CONNECTION_STATE");
        // Same null and valueOf rules as getConnectionUiState, applied to the stored connection
        // state.
        if (null == savedState || savedState.isEmpty()) {
            return null;
        } else {
            return com.siemens.notifier.model.notification.type.ConnectionState.valueOf(savedState);
        }
    }

    public boolean isFirstReconnection(){
        return new NotifierPreferences(context).getBoolean("FIRST_RECONNECTION");
    }


    public ConnectionState getPreviousConnectionState() {
        String savedState = new NotifierPreferences(context).getString("MINDSPHERE_PREVIOUS_CONNECTION_STATE");
        return (null == savedState || savedState.isEmpty()) ? null : ConnectionState.valueOf(savedState);
    }

    /**
     * A null state is ignored, so the previously saved value stays when the current state was
     * never stored.
     */
    public void setPreviousConnectionState(ConnectionState connectionState) {
        if (connectionState != null) {
            new NotifierPreferences(context).setString(connectionState.name(), "MINDSPHERE_PREVIOUS_CONNECTION_STATE");
        }
    }

    /**
     * While no state is stored, getConnectionState returns null, so this and the four checks below
     * all return false.
     */
    public boolean isConnected() {
        return getConnectionState() == ConnectionState.CONNECTED;
    }

    public boolean isConnecting() {
        return getConnectionState() == ConnectionState.CONNECTING;
    }

    public boolean isDisconnected() {
        return getConnectionState() == ConnectionState.DISCONNECTED;
    }

    public boolean isLoggedOut() {
        return getConnectionState() == ConnectionState.LOGOUT;
    }

    public boolean isSessionExpired() {
        return getConnectionState() == ConnectionState.SESSION_EXPIRED;
    }

    /**
     * Unlike the checks above, this reads the UI state, not the stored connection state.
     */
    public boolean isReconnecting() {
        return getConnectionUiState() == ConnectionAction.RECONNECTING;
    }

    /**
     * Set while the FCM token is being replaced; the next push clears it.
     */
    public boolean isPendingReset() {
        return new NotifierPreferences(context).getBoolean("MINDSPHERE_PENDING_RESET");
    }

    public void setPendingReset(boolean pendingReset) {
        new NotifierPreferences(context).setBoolean("MINDSPHERE_PENDING_RESET", pendingReset);
    }

    /**
     * Holds a single listener; a new one replaces the old, and null is allowed because both call
     * sites check for it.
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Stored state CONNECTED pairs with UI state DISCONNECT, as for the Edge connection.
     */
    public void markConnected() {
        // Previous must be saved before the overwrite; after connect, which has already stored
        // CONNECTING, previous ends as CONNECTING, not the state before connect.
        setPreviousConnectionState(getConnectionState());
        setConnectionState(ConnectionState.CONNECTED);
        setConnectionUiState(ConnectionAction.DISCONNECT);
        setFirstReconnection(false);
        // No broadcast is sent here; connect's success callback calls refreshConnectionState right
        // after.
        if (connectionListener != null) {
            connectionListener.onConnected();
        }
    }

    /**
     * Tells the open screens that the MindSphere connection state has changed.
     */
    public void refreshConnectionState() {
        // The intent carries no extras, so receivers must read the new state back through the
        // getters.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CONNECTION_STATUS"));
    }

    /**
     * Manual disconnect: the device is unregistered from push notifications (request 7).
     */
    public void disconnect() {
        Logger.log(tag, "disconnect");
        setPreviousConnectionState(getConnectionState());
        setConnectionState(ConnectionState.DISCONNECTED);
        setConnectionUiState(ConnectionAction.RECONNECT);
        setFirstReconnection(true);
        // No callback is passed, so the request's outcome does not affect the local state, which
        // is already DISCONNECTED before the request runs.
        MindsphereRequest request = MindsphereRequestFactory.createRequest(7, null, null, context);
        if (request != null) {
            request.execute();
        }
        if (connectionListener != null) {
            connectionListener.onDisconnected();
        }
        // Sent last, so receivers see the full DISCONNECTED/RECONNECT pair.
        refreshConnectionState();
    }

    /**
     * Reconnect: the device is registered for push notifications again (request 6).
     */
    public void connect(Context activityContext) {
        Logger.log(tag, "connect");
        setPreviousConnectionState(getConnectionState());
        // Both states are written before the request, so isConnecting and isReconnecting return
        // true while it is in flight.
        setConnectionState(ConnectionState.CONNECTING);
        setConnectionUiState(ConnectionAction.RECONNECTING);
        MindsphereRequest request = MindsphereRequestFactory.createRequest(6, null, new MindsphereApiCallback() {
            @Override
            public void onMindsphereApiCallSuccess(int callbackType) {
                markConnected();
                refreshConnectionState();
            }

            @Override
            public void onMindsphereApiCallFailure(String errorMessage, int failureCause) {
                // Falls back only if the state is still CONNECTING, so a state written by another
                // call in the meantime is kept, while the UI state is reset to RECONNECT either
                // way.
                if (getConnectionState() == ConnectionState.CONNECTING) {
                    setConnectionState(ConnectionState.DISCONNECTED);
                }
                setConnectionUiState(ConnectionAction.RECONNECT);
                refreshConnectionState();
            }
        }, activityContext);
        // With a null request no callback runs, so CONNECTING and RECONNECTING stay stored.
        if (request != null) {
            request.execute();
        }
    }
}
