/*
 * Reacts to the app moving between foreground and background by resuming or stopping notification
 * polling for the edge session. Both paths get the polling task from EdgeFactory.createConnection
 * with selector 4 and cast the result, so that call must keep returning a PollingNotificationTask
 * for that selector.
 */
package com.siemens.notifier.connectivity;

import android.content.Context;

import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.networking.edge.notifications.PollingNotificationTask;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.auth.EdgeSession;

public class AppLifecycleListener {

    /**
     * Polling resumes only when the edge connection manager reports a connection and the session
     * holds a non-empty access token; otherwise foregrounding does nothing.
     */
    private void syncIfLoggedIn(Context context) {

        EdgeConnectionManager edgeConnectionManager = EdgeConnectionManager.getInstance(context);
        String accessToken = EdgeSession.getInstance().getAccessToken();

        if (edgeConnectionManager.isConnected() && accessToken != null && !accessToken.isEmpty()) {
            PollingNotificationTask pollingNotificationTask = (PollingNotificationTask) EdgeFactory.createConnection(4, null, null,context);
            pollingNotificationTask.resume();
        }
    }

    public void onAppForeground(Context context) {
        Logger.log("ProcessLifeCycleListener", "App entered foreground");
        syncIfLoggedIn(context);
    }

    public void onAppBackground(Context context) {
        Logger.log("ProcessLifeCycleListener", "App entered background");
        // Stopping checks only for a non-empty token, not the connection state.
        String accessToken = EdgeSession.getInstance().getAccessToken();
        if (accessToken != null && !accessToken.isEmpty()) {
            PollingNotificationTask pollingNotificationTask = (PollingNotificationTask) EdgeFactory.createConnection(4, null, null,context);
            pollingNotificationTask.stopPolling();
        }
    }
}
