package com.siemens.notifier.connectivity;

import android.content.Context;

import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.auth.EdgeSession;
import com.siemens.notifier.networking.edge.notifications.PollingNotificationTask;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeDataStorage;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.util.NotifierPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tears down demo and EDGE session state. Each public entry point starts its own thread without
 * waiting, so calls can overlap and return before cleanup ends.
 */
public class SessionCleaner {

    // Clears the stored edge session
    private void clearEdgeSession() {
        EdgeSession session = EdgeSession.getInstance();
        session.setAccessToken(null);
    }

    // Resets the EDGE connection UI state and cancels pending requests
    private void updateEdgeState(Context context, ConnectionState state) {
        EdgeConnectionManager edge = EdgeConnectionManager.getInstance(context);
        edge.setConnectionState(state);
        edge.cancelEdgeConnectionRequest();
    }

    // Sets the EDGE connection UI state
    private void updateEdgeUiState(Context context, ConnectionAction action) {
        EdgeConnectionManager manager = EdgeConnectionManager.getInstance(context);
        manager.setConnectionUiState(action);
        Logger.log("Connectivity_Log", "EdgeUi State " + manager.getUiState() + "  " + manager.getUiState());
    }

    private void clearEdgeStorage(Context context) {
        // Clears the EDGE data storage
        EdgeDataStorage storage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", context);
        // The cast requires this key to produce an EdgeDataStorage, or a ClassCastException is
        // thrown.
        storage.delete();
    }

    // Clears the stored connection type
    private void clearConnectionType(Context context) {
        NotifierPreferences preferences = new NotifierPreferences(context);
        preferences.remove("ACTIVE_CONNECTION_TYPE");
    }

    // Clears all pending notifications and resets demo state
    private void stopDemoTasks(Context context) {
        DemoController demo = DemoController.getInstance(context);
        demo.clearNotifications();
    }

    // Disconnects the active EDGE connection and resets its instance
    private void disconnectEdge(Context context) {
        // A null result from the factory is skipped. A result of another type fails the cast.
        PollingNotificationTask task = (PollingNotificationTask)
                EdgeFactory.createConnection(4, null, null, context);
        if (task != null) task.clearInstance();
    }

    // Sets the active connection type to NONE
    private void resetActiveConnectionType(Context context) {
        EdgeConnectionManager manager = EdgeConnectionManager.getInstance(context);
        manager.setActiveConnectionType(ConnectionType.NONE);
    }

    // Removes the UCP latest API login flag from preferences, if set
    private void removeUcpFlag(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        boolean isUcpVersionV17Upd2 = store.readBoolean("UCP_LATEST_API_LOGIN");
        Logger.log("Connectivity_Log", "removeUCPFlagUsedForLatestUcpVersions isUcpVersionV17Upd2 : " + isUcpVersionV17Upd2);
        // The key is removed only when it reads true.
        if (isUcpVersionV17Upd2) {
            store.removeKey("UCP_LATEST_API_LOGIN");
        }
    }

    /**
     * Clears the demo notifications, removes the edge session and disconnects
     * the active EDGE connection.
     *
     * @param context Application context.
     */

    private void cleanupSession(Context context) {
        // Lighter than logoutCleanup: the connection state, the stored connection type, the EDGE
        // storage and the UCP flag stay as they are.
        stopDemoTasks(context);
        clearEdgeSession();
        disconnectEdge(context);
    }

    /**
     * Cleans up all sessions and connections during logout.
     * It clears the demo notifications, resets the connection states, removes the
     * edge session, the stored connection type and the EDGE storage, disconnects the
     * active EDGE connection and removes the UCP latest API login flag.
     *
     * @param context Application context.
     */
    private void logoutCleanup(Context context) {
        // Stop any active demo task and clear all notifications.

        stopDemoTasks(context);

        // Reset the EDGE connection UI state and cancel any pending connection requests.
        updateEdgeState(context, ConnectionState.LOGOUT);

        // Set the EDGE connection UI state to ConnectionAction.DELETE.
        updateEdgeUiState(context, ConnectionAction.DELETE);

        // Clear the edge session data.
        clearEdgeSession();

        // Clear the stored connection type.
        clearConnectionType(context);

        clearEdgeStorage(context);

        // Disconnect any active EDGE connection and reset the instance.
        disconnectEdge(context);

        // Reset the active connection type to NONE.
        resetActiveConnectionType(context);

        // Remove the UCP latest API login flag if it exists.
        removeUcpFlag(context);
    }

    /**
     * Parses the notification JSON object and maps it to the corresponding {@link NotificationQueue}
     * based on the notification type ID.
     *
     * @param json the JSONObject containing notification details
     * @return the corresponding {@link NotificationQueue} for the notification type, or null if unknown
     * @throws JSONException if the JSON object cannot be parsed or required fields are missing
     */
    public NotificationQueue findQueue(JSONObject json, Context context) throws JSONException {
        // A missing id returns null, but a value that is not an int still makes getInt throw. Ids
        // 1, 2 and 3 map to ALERT, WARNING and INFORMATION, and any other id returns null.
        if (!json.has("notificationTypeId")) return null;
        int typeId = json.getInt("notificationTypeId");

        Severity type;

        switch (typeId) {
            case 1:
                type = Severity.ALERT;
                break;
            case 2:
                type = Severity.WARNING;
                break;
            case 3:
                type = Severity.INFORMATION;
                break;
            default:
                return null;
        }

        // The queue comes from the same severity-to-queue mapping that the router uses.
        return NotificationRouter.handlerFor(type, context);

    }

    /**
     * Starts the logout cleanup in a background thread.
     *
     * @param context The application context used for cleanup operations.
     */
    public void startLogout(Context context) {
        // Each call starts a new thread, and nothing waits for it to finish.
        new Thread(() -> logoutCleanup(context)).start();
    }

    /**
     * Looks up a notification in the provided notification queue by its notification ID.
     *
     * @param nObj  The JSON object containing the notification details.
     *              It must include a "notificationId" key to identify the notification.
     * @param queue The notification queue to check.
     * @return the queue's result for the notification ID, {@code false} if an argument or the ID is missing.
     * @throws JSONException If there is an issue parsing the JSON object.
     */
    public boolean isQueued(JSONObject nObj, NotificationQueue queue) throws JSONException {
        if (nObj == null || queue == null || !nObj.has("notificationId")) return false;
        String nid = nObj.getString("notificationId");
        // This only looks the id up. Nothing is removed here.
        return queue.hasNotification(nid);
    }

    /**
     * Starts the process of cleaning up session-related resources in a background thread.
     *
     * @param context The application context used for cleanup operations.
     */
    public void startCleanup(Context context) {
        new Thread(() -> cleanupSession(context)).start();
    }
}
