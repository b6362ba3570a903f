/*
 * Keeps one manager for the edge MQTT notification link and records its state in the shared
 * connection status object. connectToServer configures the client with the stored host and
 * connects, then subscribes to the device's topic. When the subscription succeeds, it marks the
 * link connected, tells the listener and, in the foreground, resumes the polling task. Each
 * arriving message goes through handleIndividualNotification, which starts a session task and
 * shows it in the tray unless it is already queued. Connection loss and onDisconnected close the
 * client, update the status and pause polling, and disconnect(true) discards both the client and
 * the singleton.
 */
package com.siemens.notifier.networking.edge.connection;

import android.content.Context;

import com.siemens.notifier.AppResources;
import com.siemens.notifier.api.NotificationParser;
import com.siemens.notifier.callback.ClientListener;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.SslFactoryProvider;
import com.siemens.notifier.connectivity.AppForegroundChecker;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.SessionCleaner;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.connection2.MqttClientWrapper;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.notifications.PollingNotificationTask;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class EdgeConnectionManager {

    /**
     * UI-side listener set through setConnectionCallback and told of connect and disconnect. It
     * may be null, and every use checks for that.
     */
    private ConnectionListener connectionCallback;
    /**
     * Singleton slot, cleared only by disconnect(true).
     */
    private static EdgeConnectionManager instance;
    /**
     * Status holder from the connection package with the same simple name. Callbacks on the MQTT
     * threads read and write its connection state, UI state and reconnect mode.
     */
    private com.siemens.notifier.connection.EdgeConnectionManager connectionStatus;

    /**
     * Created lazily by ensureMqttClient and set back to null only by disconnect(true).
     */
    private MqttClientWrapper mqttClient;
    private Context context;


    private EdgeConnectionManager(Context context) {
        // The first caller's context is kept for the singleton's lifetime. getInstance ignores the
        // contexts passed on later calls.
        this.context = context;
        connectionStatus = com.siemens.notifier.connection.EdgeConnectionManager.getInstance(context);
    }

    private Notification createNotification(int notificationType, String notificationId) {
        // valueOf throws IllegalArgumentException when the stored connection type string does not
        // name a ConnectionType constant.
        ConnectionType connectionType = ConnectionType.valueOf(getConnectionType(context));
        // Only the type, the id and the connection type carry data. The remaining fields are zero,
        // empty, false or null.
        return NotificationParser.getInstance().createNotification(notificationType,notificationId, 0L, null, 0L, "", false, connectionType, "", "", "", null);
    }

    /**
     * Returns EdgeConnectionManager class reference
     *
     * @param context - Context of the caller
     * @return the instance
     */
    public static EdgeConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new EdgeConnectionManager(context);
        }
        return instance;
    }


    /**
     * Requires a client listener to be registered with ComponentRegistry, because onMessage is
     * called on it directly.
     */
    private void showNotification(String message, int id, String notificationId) {
        Logger.log("Tray", "notifyNotification");
        ClientListener clientListener = ComponentRegistry.getInstance().getClientListener();
        clientListener.onMessage(message, id, notificationId);
    }

    private String getConnectionType(Context context)
    {
        return new NotifierPreferences(context).getString("ACTIVE_CONNECTION_TYPE");
    }

    /**
     * Inform the UI to show session expired notification
     */
    private void notifySessionExpired(Notification sessionNotification) {
        // When no client listener is registered, the session-expired event is dropped without
        // notice.
        ClientListener clientListener = ComponentRegistry.getInstance().getClientListener();
        if (clientListener != null) {
            Logger.log("SessionExpired", "notify notification called " + sessionNotification);
            clientListener.onClientEventRemoved(sessionNotification);
        }
    }


    /**
     * Factory code 4 returns the shared PollingNotificationTask instance, so pause and resume act
     * on the same poller.
     */
    private void pauseEdgeClient() {
        ((PollingNotificationTask) EdgeFactory.createConnection(4, null, null, context)).stopPolling();
    }

    private void resumeEdgeClient() {
        ((PollingNotificationTask) EdgeFactory.createConnection(4, null, null, context)).resume();
    }

    private void markConnected() {
        connectionStatus.setConnectionStateValue(ConnectionState.CONNECTED);
        Logger.log("Connectivity_Log", "Connection Status " + connectionStatus.getConnectionStateValue());
    }

    public void ensureMqttClient() {
        if (mqttClient == null) {
            mqttClient = new MqttClientWrapper();
        }
    }

    public void setConnectionCallback(ConnectionListener connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    public void handleSessionExpired(Notification notification) {
        notifySessionExpired(notification);
    }


    /**
     * Always closes the client, sets DISCONNECTED and pauses polling. When isFornotifierbox is
     * true, it then runs the unregistration task (factory code 9) with the callback argument and
     * does not notify this.connectionCallback. When it is false, it updates the UI state and
     * notifies the listener.
     */
    public void onDisconnected(EdgeCallback connectionCallback, boolean isFornotifierbox) {
        closeMqttClient();
        Logger.log("Connectivity_Log", "Disconnected  ");
        connectionStatus.setConnectionStateValue(ConnectionState.DISCONNECTED);
        pauseEdgeClient();
        if (isFornotifierbox) {
            EdgeFactory.createConnection(9, null, connectionCallback, context).connect();
        } else {
            String ssid = connectionStatus.getAppClassName();
            // UI state moves to DISCONNECT_FROM_CONNECTING only for the watch application, and
            // only when it is not already reconnecting.
            if (connectionStatus.isWatchApplication(ssid) && !connectionStatus.isReconnectingState())
                connectionStatus.setConnectionUiStateValue(ConnectionAction.DISCONNECT_FROM_CONNECTING);

            connectionStatus.setConnectionStateValue(ConnectionState.DISCONNECTED);
            Logger.log("Connectivity_Log", "Disconnected  " + connectionStatus.getConnectionStateValue());
            Logger.log("Connectivity_Log", "mConnectionCallback  " + this.connectionCallback);

            // The field is qualified with this because the parameter of the same name shadows it.
            if (this.connectionCallback != null) {
                this.connectionCallback.onDisconnected();
            }

        }
    }

    protected void handleIndividualNotification(String jsonString) throws JSONException {
        Logger.log("Tray", "handleIndividualNotifications " + jsonString);
        JSONObject jsonObj = new JSONObject(jsonString);
        Logger.log("Tray", "handleIndividualNotifications " + jsonString);
        // getString throws JSONException when notificationId, notificationTypeId or body is
        // missing. The exception propagates out to messageArrived.
        String notificationId = jsonObj.getString("notificationId");
        String notificationTypeId = jsonObj.getString("notificationTypeId");
        String pushMessage = jsonObj.getString("body");
        Logger.log("Tray", "handleIndividualNotifications:notificationId " + notificationId);
        Logger.log("Tray", "handleIndividualNotifications:notificationTypeId " + notificationTypeId);

        SessionCleaner sessionCleaner = new SessionCleaner();
        NotificationQueue notificationQueue = sessionCleaner.findQueue(jsonObj, context);
        // The type id arrives as a string: "3" parses to 3, while a non-numeric value throws
        // NumberFormatException.
        Notification notification = createNotification(Integer.parseInt(notificationTypeId), notificationId);

        // The notification is shown only when isQueued returns false. Otherwise it is
        // dropped after parsing.
        if(!sessionCleaner.isQueued(jsonObj, notificationQueue)) {
            // The built notification is handed to the session task as its payload.
            EdgeServiceBase task = EdgeFactory.createConnection(5 , notification, null, context);
            if (task != null) {
                task.connect();
            }
            // The tray shows the message body, keyed by the numeric type and the notification id.
            showNotification(pushMessage, Integer.parseInt(notificationTypeId), notificationId );
        }
    }

    public void disconnect(boolean fornotifierbox) {
        // Teardown runs only when both the singleton and the client exist. With fornotifierbox
        // true, the wrapper is also reset and both references are dropped, so the next getInstance
        // builds a fresh manager.
        if (instance != null && mqttClient != null) {
            closeMqttClient();
            if (fornotifierbox) {
                mqttClient.reset();
                mqttClient = null;
                instance = null;
            }
        }
        // The SSL factory is reset on every call, even when no client was open.
        SslFactoryProvider.reset();
    }

    /**
     * Returns the stored IP address, which connectToServer uses as the MQTT broker. Returns "" when
     * storage or credentials are absent.
     */
    public String getStoredHost() {
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", context);
        if (edgeDataStorage != null) {
            EdgeCredentials credentials = edgeDataStorage.load();
            return credentials != null ? credentials.getIpAddress() : "";
        }
        return "";
    }

    public void connectToServer() {
        ensureMqttClient();
        if (mqttClient == null) {
            return;
        }
        // Client id is the watch id plus "_client", for example "W1" gives "W1_client". The broker
        // host is the stored IP, or "" when nothing is stored.
        mqttClient.init(getStoredHost(), context, false, DeviceId.getWatchId() + "_client", ConnectionType.EDGE);
        mqttClient.setKeepAliveInterval(20);
        mqttClient.configureSsl(false);
        mqttClient.setCleanSession(false);
        mqttClient.setProtocolVersion(4);
        // The message callback is attached before connecting, so messages that arrive right after
        // the subscription reach handleIndividualNotification.
        final MqttCallback callback = createMqttCallback();
        mqttClient.setMessageCallback(callback);
        Logger.log("Connectivity_Log", "EdgeNotificationsMqtt subscribe connectToServer ");
        mqttClient.connect(new IMqttActionListener() {
            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable t) {
                // A connect failure is only logged. State, listener and polling stay unchanged,
                // and nothing here retries.
                if (t != null && connectionCallback != null) {
                    Logger.log("Connectivity_Log", "EdgeNotificationsMqtt subscribe onFailure  connectToServer  " + t);
                }
            }

            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                Logger.log("Connectivity_Log", "EdgeNotificationsMqtt subscribe onSuccess connectToServer  ");
                subscribeToNotifierClient();
            }

            private void subscribeToNotifierClient() {

                if (mqttClient != null) {
                    // Each device has its own topic, for example watch id "W1" gives
                    // "/Notifier/Notification/W1".
                    String topic = "/Notifier/Notification/" + DeviceId.getWatchId();
                    mqttClient.subscribe(topic, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken iMqttToken) {
                            Logger.log("Connectivity_Log", "EdgeNotificationsMqtt subscribe subscribedToNotifierClient onSuccess connectToServer  "+topic);
                            // The link counts as CONNECTED only after the subscription succeeds,
                            // not when the broker connect alone succeeds.
                            markConnected();

                            if (connectionCallback != null) {
                                connectionCallback.onConnected();
                            }

                            AppForegroundChecker appForegroundChecker = new AppForegroundChecker();
                            if (appForegroundChecker.isAppInForeground(context)) {
                                // Polling resumes only while the app is in the foreground, and
                                // then only when the current user is the watch application or the
                                // status is not in the connecting state.
                                if (connectionStatus.isCurrentUser(context.getResources().getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS))
                                        || !connectionStatus.isConnectingState())
                                    resumeEdgeClient();
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken iMqttToken, Throwable e) throws NullPointerException {
                            if (e != null) {
                                Logger.log("Connectivity_Log", "EdgeNotificationsMqtt subscribe onFailure  subscribeToNotifierClient connectToServer  ");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The returned callback handles three events: connection loss, delivery completion, which is
     * only logged, and message arrival.
     */
    public MqttCallback createMqttCallback() {
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                Logger.log("Connectivity_Log", "edge notification Connection lost ");
                Logger.log("Connectivity_Log", "EdgeConnectionManager " + connectionStatus.getConnectionState());
                Logger.log("Connectivity_Log", "ConnectionStateUI " + connectionStatus.getUiState());

                // Lost-connection handling runs only when the status is not already disconnected.
                // It closes the client, may switch the UI to RECONNECTING, may update the
                // reconnect mode and notifies the listener.
                if (!connectionStatus.isDisconnected()) {
                    closeMqttClient();
                    if (connectionStatus.isDisconnectState()) {
                        Logger.log("Connectivity_Log", "Set UIState RECONNECTING ");
                        connectionStatus.setConnectionUiStateValue(ConnectionAction.RECONNECTING);
                    }
                    // The reconnect mode becomes DISCONNECT_FROM_SERVER_OR_WIFI only when a UI
                    // state exists and the current mode is neither ACTIVE_TO_DOZE nor
                    // MANUAL_DISCONNECT, so those two modes are kept.
                    if (connectionStatus.getUiState() != null && !connectionStatus.getReconnectMode().equals(com.siemens.notifier.util.ConnectionState.ACTIVE_TO_DOZE)
                            && !connectionStatus.getReconnectMode().equals(com.siemens.notifier.util.ConnectionState.MANUAL_DISCONNECT))
                        connectionStatus.setReconnectModeValue(com.siemens.notifier.util.ConnectionState.DISCONNECT_FROM_SERVER_OR_WIFI);

                    if (connectionCallback != null) {
                        connectionCallback.onDisconnected();
                    }
                }
                // Polling is paused on every connection loss, including when the status was
                // already disconnected.
                pauseEdgeClient();
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                Logger.log("Connectivity_Log", "edge notification delivery complete");
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                // Null or empty payloads are ignored. Any exception from parsing propagates to the
                // MQTT client.
                if (mqttMessage != null) {
                    String jsonString = mqttMessage.toString();
                    if (!jsonString.isEmpty()) {
                        Logger.log("INDIVIDUal", "messageArrived " + jsonString);
                        handleIndividualNotification(jsonString);
                    }
                }
            }
        };
    }

    /**
     * The callback is cleared before disconnecting, so teardown delivers no further messages. The
     * field keeps the wrapper, so a later connectToServer reuses it through init.
     */
    public void closeMqttClient() {
        if (mqttClient != null) {
            mqttClient.setMessageCallback(null);
            mqttClient.disconnect();
            mqttClient.close();
        }
    }
}
