package com.siemens.notifier.connection;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.util.NotifierPreferences;

/**
 * Keeps its connection state and UI state in preferences as enum names, so both survive a process
 * restart.
 */
public class MindSphereConnectionManager {

    private static MindSphereConnectionManager instance;
    private com.siemens.notifier.util.ConnectionState uiState;
    private Context context;

    ConnectionTimer timer = null;
    protected String dateFormat = "yyyy-MMM-dd HH:mm:ss";
    private final String tag = MindSphereConnectionManager.class.getSimpleName();


    private MindSphereConnectionManager(Context context) {
        this.context = context;
        uiState = com.siemens.notifier.util.ConnectionState.NONE;
        initConnectionState();
    }

    /**
     * Not synchronized. Only the first call's context is kept.
     */
    public static MindSphereConnectionManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        }
        instance = new MindSphereConnectionManager(context);
        return instance;
    }

    /**
     * Defaults are written only when neither value is stored. A single stored value is left as it
     * is.
     */
    private void initConnectionState() {
        Logger.log(tag, "MindSphereConnectionManager constructor " + getConnectionState());

        if (null == getConnectionState() && null == getConnectionUiState()) {
            setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED);
            setConnectionUiState(ConnectionAction.CONNECT);
        }
    }

    /**
     * Returns null when nothing is stored. A stored name that is not a ConnectionAction constant
     * makes valueOf throw IllegalArgumentException.
     */
    public ConnectionAction getConnectionUiState() {
        String savedState = new NotifierPreferences(context).getString2(
                "MINDSPHERE_CONNECTION_UI_STATE");
        if (null == savedState || savedState.isEmpty()) {
            return null;
        } else {
            return ConnectionAction.valueOf(savedState);
        }
    }

    public void setConnectionState(com.siemens.notifier.model.notification.type.ConnectionState connectionState) {
        new NotifierPreferences(context).setString(
                connectionState.name(), "MINDSPHERE_CONNECTION_STATE");
    }

    public void setConnectionUiState(ConnectionAction uiState) {
        new NotifierPreferences(context).setString(
                uiState.name(), "MINDSPHERE_CONNECTION_UI_STATE");

    }

    public void setFirstReconnection(boolean isFirstReconnection) {
        new NotifierPreferences(context).setBoolean("FIRST_RECONNECTION",
                isFirstReconnection);

    }

    /**
     * Returns null when nothing is stored. A stored name that is not a constant makes valueOf
     * throw IllegalArgumentException.
     */
    public com.siemens.notifier.model.notification.type.ConnectionState getConnectionState() {
        String savedState = new NotifierPreferences(context).getString2(
                "MINDSPHERE_CONNECTION_STATE");
        if (null == savedState || savedState.isEmpty()) {
            return null;
        } else {
            return com.siemens.notifier.model.notification.type.ConnectionState.valueOf(savedState);
        }
    }

    public boolean isFirstReconnection(){
        return new NotifierPreferences(context).getBoolean("FIRST_RECONNECTION");
    }

}
