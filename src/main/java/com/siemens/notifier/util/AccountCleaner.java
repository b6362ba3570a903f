/*
 * Groups the cleanup steps for leaving each kind of connection, handing most of the work to
 * NotifierReset, the connection managers, SessionCleaner and the app's private file storage. The
 * methods build on one another: logoutEdgeDevice ends in clearEdgeAccount, which ends in
 * clearEdgeSession, and clearMindsphereAccount ends in clearLocalData. Each step is logged under
 * one tag, and no state is kept between calls.
 */
package com.siemens.notifier.util;

import android.content.Context;

import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.SessionCleaner;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;

/**
 * Phone account cleanup: the logout of each connection type and the wipe of the stored data.
 */
public class AccountCleaner {

    private static final String TAG = "AccountCleaner";

    /**
     * Drops the local notifier server connection; with deleteConfig the stored server is
     * forgotten too.
     */
    public void clearLocalAccount(Context context, boolean deleteConfig) {
        Logger.log(TAG, "clearLocalAccount " + deleteConfig);
        new NotifierReset().resetNotifier(context, deleteConfig);
    }

    /**
     * Logs out of the Edge device: session, connection state and type. The stored credentials
     * stay for the biometric login that the Edge login screen offers next.
     */
    public void clearEdgeAccount(Context context) {
        Logger.log(TAG, "clearEdgeAccount");
        EdgeConnectionManager edgeConnectionManager = EdgeConnectionManager.getInstance(context);
        edgeConnectionManager.setConnectionState(ConnectionState.LOGOUT);
        edgeConnectionManager.cancelEdgeConnectionRequest();
        edgeConnectionManager.setConnectionUiState(ConnectionAction.DELETE);
        edgeConnectionManager.setActiveConnectionType(com.siemens.notifier.model.notification.type.ConnectionType.NONE);
        // The session is ended only after the manager's state has already been set to LOGOUT and
        // its pending request cancelled.
        clearEdgeSession(context);
    }

    /**
     * Logs out of the Edge device as the watch does: the device is unregistered, then logged out
     * (its polling and push stop at once), and once that has ended the session and the account
     * are cleared.
     */
    public void logoutEdgeDevice(final Context context) {
        // This EdgeConnectionManager comes from the networking.edge.connection package, not the
        // imported connection one that clearEdgeAccount uses.
        com.siemens.notifier.networking.edge.connection.EdgeConnectionManager.getInstance(context).onDisconnected(new EdgeCallback() {
            @Override
            public void onSuccess(String token, int code) {
                // Success is routed into onFailure, so the account is cleared whatever the device
                // replies.
                onFailure(code);
            }

            @Override
            public void onFailure(int code) {
                clearEdgeAccount(context);
            }
        }, true);
    }

    /**
     * Ends the Edge session only; the stored credentials stay for the next login.
     */
    public void clearEdgeSession(Context context) {
        Logger.log(TAG, "clearEdgeSession");
        new SessionCleaner().startCleanup(context);
    }

    /**
     * Logs out of MindSphere: the tokens are deleted, the state becomes LOGOUT and the received
     * notifications are cleared. The saved login stays for the biometric login.
     */
    public void clearMindsphereAccount(Context context) {
        Logger.log(TAG, "clearMindsphereAccount");
        // deleteFile returns false, without throwing, when the file is absent, so a second logout
        // does not fail here.
        context.deleteFile("MindsphereStorage.txt");
        NotifierPreferences preferences = new NotifierPreferences(context);
        preferences.remove("REFRESH_TOKEN_EXPIRY");
        // Without ACTIVE_CONNECTION_TYPE, ConnectionTypeStore reads NONE, and the settings
        // connection entry then opens the type picker.
        preferences.remove("ACTIVE_CONNECTION_TYPE");
        MindSphereConnectionManager manager = MindSphereConnectionManager.getInstance(context);
        manager.setConnectionState(ConnectionState.LOGOUT);
        // The UI state becomes CONNECT here, while the Edge logout uses DELETE.
        manager.setConnectionUiState(ConnectionAction.CONNECT);
        clearLocalData(context);
    }

    /**
     * Clears the received notifications and the tray.
     */
    public void clearLocalData(Context context) {
        new NotifierReset().clearLocalData(context);
    }

    /**
     * Deletes every stored file of the app (server, credentials, tokens, app password).
     */
    public void clearAllData(Context context) {
        // fileList names only this app's private files; an empty array makes the loop do nothing.
        for (String fileName : context.fileList()) {
            context.deleteFile(fileName);
        }
    }
}
