/*
 * Keeps one MQTT client pair for the notifier: a subscriber that receives notification messages
 * and a publisher that sends acknowledgements, taken-over messages and last-will messages.
 * connect() stores the credentials, context and device tag and creates the two client wrappers.
 * subscribe() connects the subscriber, subscribes to the topics, then connects the publisher. The
 * publisher's first publish is a connection ack, and its delivery starts a chain that reports
 * onConnected, publishes a taken message, then an alarms message, and drains queued payloads.
 * Incoming messages are parsed as JSON and either shown at once or queued, depending on the state
 * manager. checkPublisherConnection and publishLastWill cover expiry by publishing on the
 * last-will topic and running an ExpiryAction.
 */
package com.siemens.notifier.connection2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.BatteryManager;

import com.siemens.notifier.AppResources;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connection.ExpiryAction;
import com.siemens.notifier.connection.SslFactoryProvider;
import com.siemens.notifier.connectivity.AppInfoHelper;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationLogger;
import com.siemens.notifier.connectivity.PayloadEntry;
import com.siemens.notifier.connectivity.PendingMessageQueue;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.messaging.MessageSendTask;
import com.siemens.notifier.messaging.NotificationTask;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.storage.SessionHolder;
import com.siemens.notifier.storage.UserSession;
import com.siemens.notifier.util.ConnectionState;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in the one instance and is read by asynchronous callbacks, so connect() must run
 * before subscribe(), publish paths or any callback that uses context or the state managers.
 */
public class NotifierConnection {

	/**
	 * Created lazily by getInstance and never cleared here; cleanup(true) only drops the clients,
	 * so a later connect() builds new ones on the same instance.
	 */
	private static NotifierConnection instance;
    /**
     * Receiving client, connected with a persistent session under the device tag as client id.
     */
    private MqttClientWrapper subscriber;
    /**
     * Sending client, connected with a clean session under a generated client id.
     */
    private MqttClientWrapper publisher;
    private String ipAddress;
    private String userName;
    private String password;
    /**
     * Device tag, refreshed on each connect(); used inside topic paths and as the last-will
     * payload.
     */
    private String watchId;

    private String takenTopic;
    private String alarmsTopic;
    /**
     * Null until subscribe() or publishLastWill() sets it; checkPublisherConnection only logs it.
     */
    private String lastWillTopic;

    private ConnectionListener listener;
    private boolean useSsl;

    /**
     * Set in connect() and used without null checks in the subscriber callback and
     * publishLastWill.
     */
    private LocalConnectionManager connectionStateManager;
    private ConnectionStateHolder connectionStateUiManager;
    private Context context;

    private NotifierConnection() {
    }

    /**
     * Lazily creates the singleton on first call and returns the same object afterwards.
     */
    public static NotifierConnection getInstance() {
        if (instance == null) {
            instance = new NotifierConnection();
        }
        return instance;
    }

    /**
     * Runs only when the IS_NFR_APK preference is true; BATTERY_PROPERTY_CAPACITY gives the charge
     * as an integer percent, appended straight after the message, so callers end their text with a
     * label such as "Battery_%_At:: ".
     */
    private void logWithBattery(String message) {
        if (new PreferenceStore(context).readBoolean("IS_NFR_APK")) {
            int batteryLevel = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            String logMessage = message + batteryLevel;
            NotificationLogger.logText(logMessage);
        }
    }

    /**
     * Static teardown of the singleton's clients. With isNeedToReset false both wrappers are
     * disconnected and closed but kept, so connect() to the same address reuses them; with true
     * they are also reset and set to null, so connect() creates new ones.
     * SslFactoryProvider.reset() runs even when there is no instance or no client.
     */
    public static void cleanup(boolean isNeedToReset) {
        Logger.log("Connectivity_Log", "NotifierConnection :: cleanup   ");
        if (instance != null && instance.subscriber != null) {
            // The callback is removed before disconnecting so that no connectionLost or delivery
            // event from this teardown reaches the old handlers.
            instance.subscriber.setMessageCallback(null);
            instance.subscriber.disconnect();
            instance.subscriber.close();
            if (isNeedToReset) {
                // The trailing "#" is the MQTT multi-level wildcard, so for role R this removes
                // every topic under notifier/notification/R/.
                instance.subscriber.unsubscribe("notifier/notification/" + SessionHolder.getInstance().getUserRole() + "/#");
                instance.subscriber.unsubscribe("notifier/notification/taken");
                instance.subscriber.reset();
                instance.subscriber = null;
            }
        }
        if (instance != null && instance.publisher != null) {
            instance.publisher.setMessageCallback(null);
            instance.publisher.disconnect();
            instance.publisher.close();
            if (isNeedToReset) {
                instance.publisher.reset();
                instance.publisher = null;
            }
        }
        SslFactoryProvider.reset();
    }

    /**
     * Uses the same credentials as the subscriber, a 20-second keep-alive, a clean session and
     * protocol version 4 (MQTT 3.1.1 in Paho). After the asynchronous connect, isLastWillPublish
     * picks the next step: the connection ack for a normal start, the last-will publish for
     * expiry. When publisher is null it only logs, and neither the listener nor expiryAction is
     * called.
     */
    private void connectPublisher(final boolean isLastWillPublish, final ExpiryAction expiryAction) {

        if (publisher != null) {
            publisher.setUserName(userName);
            publisher.setPassword(password);
            publisher.setKeepAliveInterval(20);
            publisher.configureSsl(useSsl);
            publisher.setCleanSession(true);
            publisher.setProtocolVersion(4);
            publisher.connect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    // Checked again because cleanup(true) may have set publisher to null while the
                    // connect was pending.
                    if (publisher != null) {
                        Logger.log("Connectivity_Log", " mPublisher.connectToServer  onSuccess ");
                        if (!isLastWillPublish) {
                            publishConnectionAck();
                        } else {
                            publishLastWill(expiryAction);
                        }
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                    // Stays null when no exception is given, which skips the expiry shortcut
                    // below.
                    String msg = null;
                    if (exception != null) {
                        msg = exception.toString();
                    }
                    showConnectionError(msg);
                }

                private void showConnectionError(String msg) {
                    // On the last-will path, a failure text that contains the character "5" runs
                    // expiryAction and reports no error; if expiryAction is null it falls through
                    // to the error report.
                    if (isLastWillPublish && msg != null && msg.contains("5")) {
                        if (expiryAction != null) {
                            expiryAction.execute();
                            return;
                        }
                    }
                    ConnectionListener listener = NotifierConnection.this
                            .listener;
                    if (listener != null) {
                        AppInfoHelper appInfoHelper = AppInfoHelper
                                .getInstance(context);

                        // The error text depends on the running app: the watch application class
                        // gets SUBSCRIBE_ERROR, any other gets CONNECTION_ERROR. subscribe() uses
                        // the same choice.
                        if (appInfoHelper.getAppClassName().equals(context.getResources().getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS))) {

                            int msgID = AppResources.AppStringResources.SUBSCRIBE_ERROR;
                            listener.onError(context.getResources().getString(msgID));
                        } else {

                            int msgID = AppResources.AppStringResources.CONNECTION_ERROR;
                            listener.onError(context.getResources().getString(msgID));
                        }
                    }
                }
            });

        } else {
            Logger.log("Connectivity_Log", " mPublisher is null ");
        }
    }

    /**
     * Builds a new callback on each subscribe() call; it is the subscriber's only handler for loss
     * and incoming messages.
     */
    private MqttCallback createSubscriberCallback() {
        return new MqttCallback() {

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.log("Connectivity_Log", "connectionCallback:deliveryComplete");
            }

            @Override
            public void connectionLost(Throwable cause) {
                Logger.log("Connectivity_Log", "ConnectionLost Begins mConnectionState :: "
                        + connectionStateManager.getState().name());
                Logger.log("Connectivity_Log", "ConnectionLost Begins mConnectionStateUiManager :: "
                        + connectionStateUiManager.getState());
                // While the manager is closing, a lost connection changes no state and is not
                // reported to the listener.
                if (!connectionStateManager.isClosing()) {

                    if (new PreferenceStore(context).readBoolean("IS_NFR_APK")) {
                        // The stored value is used as an index into RECONNECT_OPTIONS, so it must
                        // lie within that array's range.
                        int reconnectButtonId = new NotifierPreferences(context).getReconnectionTimeout("RECONNECT_SELECTED_RADIO_BUTTON_ID");
                        String reconnectText = context.getResources().getStringArray(AppResources.AppArrays
                                .RECONNECT_OPTIONS)[reconnectButtonId];
                        NotificationLogger.logText("ConfiguredReconnectText " + reconnectText);
                        if (cause != null) {
                            logWithBattery("ConnectionLost Begins " + new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(new Date()) + " Battery_%_At:: " + cause.toString());
                            Logger.log("Connectivity_Log", "ConnectionLost Begins throwable :: " + cause.toString());
                            NotificationLogger.logText("Reason Code " + ((MqttException) cause).getReasonCode());
                        } else {
                            logWithBattery("ConnectionLost Begins " + new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(new Date()) + " Battery_%_At:: ");
                        }
                    }

                    // The UI state moves to RECONNECTING only from the disconnect state; other UI
                    // states stay as they are.
                    if (connectionStateUiManager.isDisconnect()) {
                        Logger.log("Connectivity_Log", "SET RECONNECTING ");
                        connectionStateUiManager.setState(ConnectionStateHolder.UiState.RECONNECTING);
                    }
                    // A null reconnect mode, ACTIVE_TO_DOZE and MANUAL_DISCONNECT are kept
                    // unchanged; any other mode becomes DISCONNECT_FROM_SERVER_OR_WIFI.
                    if (connectionStateManager.getReconnectMode() != null && !connectionStateManager.getReconnectMode().equals(ConnectionState.ACTIVE_TO_DOZE) && !connectionStateManager.getReconnectMode().equals(ConnectionState.MANUAL_DISCONNECT)) {
                        connectionStateManager.setReconnectMode(ConnectionState.DISCONNECT_FROM_SERVER_OR_WIFI);
                    }
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                byte[] payloadBytes = message.getPayload();
                JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
                long timestamp = new Date().getTime();
                if (connectionStateManager.isForceUi()) {
                    new NotificationTask(context, topic, payload, timestamp, 0).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    PendingMessageQueue queueHandler = PendingMessageQueue.getInstance();
                    new MessageSendTask(topic, payload, queueHandler, timestamp).execute();
                }
            }
        };
    }

    /**
     * Needs both the user role and watchId. It publishes watchId to
     * notifier/notification/<role>/<watchId>/lastwill, the same topic subscribe() registers as the
     * subscriber's will. Without either value it asks the manager for a fresh reconnect, and
     * expiryAction is not run on that path.
     */
    private void publishLastWill(final ExpiryAction expiryAction) {
        String userRole = SessionHolder.getInstance().getUserRole();
        Logger.log("Connectivity_Log", "connectionLost publishLastWill userRole " + userRole);
        Logger.log("Connectivity_Log", "connectionLost publishLastWill mWatchId " + watchId);
        if (userRole != null && watchId != null) {
            lastWillTopic = "notifier/notification/" + SessionHolder.getInstance().getUserRole();
            Logger.log("Connectivity_Log", "connectionLost publishLastWill userRole " + userRole);

            // publish() sends only when the publisher is connected, but it installs this callback
            // either way.
            publish(lastWillTopic + "/" + watchId + "/lastwill", watchId, new MqttCallback() {

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                    // The listener hears onDisconnected before expiryAction runs.
                    Logger.log("Connectivity_Log", "deliveryComplete publishLastWill ");
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                    if (expiryAction != null) {
                        expiryAction.execute();
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {

                    Logger.log("Connectivity_Log", "connectionLost publishLastWill ");
                    // Tears down both clients but keeps them, so a later connect() to the same
                    // address reuses them.
                    cleanup(false);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {

                    Logger.log("Connectivity_Log", "messageArrived publishLastWill " + topic);
                }
            });
        } else {
            Logger.log("Connectivity_Log", "Lost userrole and watchId So have to do fresh connection ");
            connectionStateManager.reconnectToNotifierServer();
        }
    }

    /**
     * Sends watchId to notifier/notification/<role>/<watchId>/connectionack. The listener hears
     * onConnected only when this message is delivered, not when the publisher connects.
     */
    private void publishConnectionAck() {
        String topic = "notifier/notification/" + SessionHolder.getInstance().getUserRole() + "/" + watchId + "/connectionack";
        Logger.log("Connectivity_Log", "NotifierConnection::publishConnectionAck sending publish message on topic : " + topic);
        publish(topic, watchId, new MqttCallback() {

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

                Logger.log("Connectivity_Log", "NotifierConnection::publishConnectionAck got delivered");
                if (listener != null) {
                    listener.onConnected();
                }
                // The taken and alarms publishes start before the queued payloads are drained.
                publishTaken();
                // Drains messages that were queued while force UI was off. The serial executor
                // keeps them in queue order, and each one leaves the queue as its task is
                // scheduled, so one queued meanwhile is drained too.
                Queue<PayloadEntry> outgoingQueue = PendingMessageQueue.getInstance().getQueue();
                if (outgoingQueue != null && !outgoingQueue.isEmpty()) {
                    for (PayloadEntry item = outgoingQueue.poll(); item != null; item = outgoingQueue.poll()) {
                        new NotificationTask(context, item.getKey(), item.getPayload(), item.getTimestamp(), 0).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                if (cause != null) {
                    Logger.log("Connectivity_Log", "NotifierConnection::publishConnectionAck Connection lost. " + cause.toString());
                } else {
                    Logger.log("Connectivity_Log", "NotifierConnection::publishConnectionAck Connection lost.");
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Logger.log("Connectivity_Log", "NotifierConnection::publishConnectionAck:messageArrived");
            }
        });
    }

    /**
     * Starts the chain taken then alarms: the fixed taken payload goes to
     * notifier/notification/taken, and its delivery sends the fixed alarms payload to
     * notifier/notification/<role>/alarms.
     */
    private void publishTaken() {
        JSONObject takenPayload = createTakenPayload();
        if (takenPayload != null) {
            takenTopic = "notifier/notification/taken";
            publish("notifier/notification/taken", takenPayload.toString(), new MqttCallback() {

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    Logger.log("Connectivity_Logtaken", " deliveryComplete ");
                    JSONObject alarmsPayload = createAlarmsPayload();
                    alarmsTopic = "notifier/notification/" + SessionHolder.getInstance().getUserRole() + "/alarms";
                    if (alarmsPayload != null) {
                        // Passing null replaces this callback in the publisher's single callback
                        // slot, so no further events reach it.
                        publish(alarmsTopic, alarmsPayload.toString(), null);
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Logger.log("Connectivity_Logtaken", " connectionLost ");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Logger.log("Connectivity_Logtaken", " messageArrived ");
                }
            });
        }
    }

    /**
     * Parses a constant JSON literal into a new object on each call; it returns null only if
     * parsing fails, and the caller then skips the alarms publish.
     */
    private JSONObject createAlarmsPayload() {
        JSONObject newPayload = null;
        try {
            newPayload = new JSONObject("{\"id\":\"Hello Alarm Notification\",\"messages\":[{\"mLanguage\":\"eng\",\"text\":\"\"}],\"state\":1,\"time\":\"0\",\"type\":\"0\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newPayload;
    }

    /**
     * Builds the fixed taken payload the same way; on a null result publishTaken sends nothing.
     */
    private JSONObject createTakenPayload() {
        JSONObject newPayload = null;
        try {
            newPayload = new JSONObject("{\"id\":\"Hello Taken Notification\",\"messages\":[{\"mLanguage\":\"eng\",\"text\":\"\"}],\"state\":1,\"time\":\"0\",\"type\":\"0\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newPayload;
    }

    /**
     * The field is read each time a callback fires, so a new listener also receives events from
     * operations already started, and null silences them.
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * When a publisher exists but is not connected, expiryAction runs at once. In every other
     * case, including a null publisher, publishLastWill is tried. Any exception on these paths
     * reports onDisconnected and then runs expiryAction.
     */
    public void checkPublisherConnection(final ExpiryAction expiryAction) {
        Logger.log("Connectivity_Log", "mClientWillPubTopic publishLastWill  " + lastWillTopic + "/" + watchId + "/lastwill");
        try {
            if (publisher != null && !publisher.isConnected()) {
                Logger.log("Connectivity_Log", "Published is Connected " + expiryAction);
                Logger.log("Connectivity_Log", "mClientWillPubTopic publishLastWill mPublisher != null && !mPublisher.isConnected() && !mPublisher.isClientHandleValid()");
                if (expiryAction != null) {
                    expiryAction.execute();
                }
            } else {
                Logger.log("Connectivity_Log", "Published is Not Connected ");
                Logger.log("Connectivity_Log", "mClientWillPubTopic publishLastWill else");
                publishLastWill(expiryAction);
            }
        } catch (Exception e) {
            Logger.log("Connectivity_Log", "Handle Invalid Client Exception");
            if (listener != null) {
                listener.onDisconnected();
            }
            if (expiryAction != null) {
                expiryAction.execute();
            }
            e.printStackTrace();
        }
    }

    /**
     * Publishes a taken-over record with the message id, the current session user name, the type,
     * the time and the forward flag. If a put fails, the fields added before it are still sent.
     * The message is sent only while the publisher is connected and is not queued otherwise. The
     * null callback clears the publisher's callback slot.
     */
    public void publishTakenOver(String messageId, int messageType, long takenOverTime, int isForwardNotification) {
        JSONObject takenOverMessage = new JSONObject();

        try {
            takenOverMessage.put("NOTIFICATION_ID", messageId);
            takenOverMessage.put("TAKEN_OVER_BY", UserSession.getInstance().getUserName());
            takenOverMessage.put("notification_type", messageType);
            takenOverMessage.put("TAKEN_OVER_TIME", takenOverTime);
            takenOverMessage.put("IS_FORWARD_NOTIFICATION", isForwardNotification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        takenTopic = "notifier/notification/taken";
        publish("notifier/notification/taken", takenOverMessage.toString(), null);
    }

    public void connect(String ipAddress, String userName, String password, Context context, boolean useSsl) {

        this.userName = userName;
        this.password = password;
        this.useSsl = useSsl;
        this.context = context;
        this.watchId = DeviceId.getDeviceTag();
        if (this.ipAddress != null && ipAddress != null && !this.ipAddress.equals(ipAddress)) {
            Logger.log("Connectivity_Log", "NotifierConnection mIpAddress on onFinishCleanup = " + this.ipAddress);
            Logger.log("Connectivity_Log", "NotifierConnection ipAddress on onFinishCleanup = " + ipAddress);
            cleanup(true);
        }
        this.ipAddress = ipAddress;

        // Clients are created only when missing. A reconnect to the same address therefore reuses
        // them with the useSsl and context from their first init. This method only prepares
        // the clients; subscribe() opens the connection.
        if (subscriber == null) {
            subscriber = new MqttClientWrapper();
            // The fixed device-tag client id, together with the persistent session set in
            // subscribe(), lets the broker recognise this device across reconnects.
            subscriber.init(ipAddress, context, useSsl, DeviceId.getDeviceTag(), ConnectionType.LOCAL);
        }

        if (publisher == null) {
            publisher = new MqttClientWrapper();
            // Paho's generated id is new for each created publisher, which suits its clean
            // session.
            publisher.init(ipAddress, context, useSsl, MqttClient.generateClientId(), ConnectionType.LOCAL);
        }
        // Both managers are taken from their singletons on every connect(), which the callbacks
        // need before they fire.
        connectionStateManager = LocalConnectionManager.getInstance(context);
        connectionStateUiManager = ConnectionStateHolder.getInstance();
    }

    /**
     * Sets mqttCallback as the publisher's callback before sending, replacing any earlier one, so
     * the most recent publish decides which handler receives later events. When the publisher is
     * null nothing happens; when it is not connected the callback is still set but the message is
     * dropped.
     */
    public void publish(String topic, String payLoad, MqttCallback mqttCallback) {
        if (null != publisher) {
            Logger.log("Connectivity_Log", "NotiferConnection.publish on topic  ? " + topic);
            Logger.log("Connectivity_Log", "NotiferConnection.publish on message  ? " + payLoad);
            publisher.setMessageCallback(mqttCallback);
            if(publisher.isConnected()) {
                publisher.publish(topic, payLoad);
            }
        }
    }

    /**
     * Configures and connects the subscriber, then subscribes. The callbacks read topics[0] and
     * topics[1], and the QoS array has two entries, so topics needs exactly two entries. On a
     * successful subscription the publisher is connected, which leads on to the connection ack.
     * Each failure reports SUBSCRIBE_ERROR or CONNECTION_ERROR by app class, and only when a
     * listener is set.
     */
    public void subscribe(final String[] topics) {

        if (subscriber != null) {
            subscriber.setUserName(userName);
            subscriber.setPassword(password);
            subscriber.setKeepAliveInterval(20);
            subscriber.configureSsl(useSsl);
            // A persistent session asks the broker to keep this client's subscriptions and queued
            // QoS 1 and 2 messages while it is offline.
            subscriber.setCleanSession(false);
            subscriber.setProtocolVersion(4);
            lastWillTopic = "notifier/notification/" + SessionHolder.getInstance().getUserRole();
            Logger.log("Connectivity_Log", "NotifierConnection::subscribe Will Topic : " + lastWillTopic);
            String lastWillClientTopic = lastWillTopic + "/" + watchId + "/lastwill";
            // The will is registered before connecting, because MQTT sends it with the connect
            // request. The broker publishes watchId to this topic at QoS 2, not retained, if the
            // subscriber drops without a clean disconnect. watchId must be non-null here, so
            // connect() must run first.
            subscriber.setWill(lastWillClientTopic, watchId.getBytes(StandardCharsets.UTF_8), 2, false);
            // The callback is set before connect so that no message arriving right after
            // subscription is missed.
            subscriber.setMessageCallback(createSubscriberCallback());

            subscriber.connect(new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Logger.log("Connectivity_Log", "NotifiationConnection::subscribe::onSuccess Connect To Server : " + String.valueOf(subscriber));
                    // Checked again because cleanup(true) may have set subscriber to null while
                    // the connect was pending.
                    if (subscriber != null) {

                        // QoS 2 (exactly once) for each of the two topics, in the same order as
                        // topics.
                        int[] qos = {2, 2};
                        subscriber.subscribeMultiple(topics, qos, new IMqttActionListener() {

                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Logger.log("Connectivity_Log", "NotifiationConnection::subscribe Subscription to Server successfull");
                                Logger.log("Connectivity_Log", "NotifiationConnection::subscribe  0 " + topics[0]);
                                Logger.log("Connectivity_Log", "NotifiationConnection::subscribe  1 " + topics[1]);                                
                                // The publisher connects only after the subscription succeeds, so
                                // the connection ack is sent once the device can receive.
                                connectPublisher(false, null);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                                if (listener != null) {
                                    Logger.log("Connectivity_Log", "NotifiationConnection::onFailure  0 " + topics[0]);
                                    Logger.log("Connectivity_Log", "NotifiationConnection::onFailure  1 " + topics[1]);
                                    AppInfoHelper appInfoHelper = AppInfoHelper.getInstance(context);
                                    if (appInfoHelper.getAppClassName().equals(context.getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS))) {
                                        int msgID = AppResources.AppStringResources.SUBSCRIBE_ERROR;
                                        listener.onError(context.getResources().getString(msgID));
                                    } else {
                                        int msgID = AppResources.AppStringResources.CONNECTION_ERROR;
                                        listener.onError(context.getResources().getString(msgID));
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken,
                                      Throwable exception) {
                    if (listener != null) {
                        Logger.log("Connectivity_Log", "NotifiationConnection::subscribe::onFailure connect to server failed " + exception.toString());
                        AppInfoHelper appInfoHelper = AppInfoHelper.getInstance(context);
                        if (appInfoHelper.getAppClassName().equals(context.getResources().getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS))) {
                            int msgID = AppResources.AppStringResources.SUBSCRIBE_ERROR;
                            listener.onError(context.getResources().getString(msgID));
                        } else {
                            int msgID = AppResources.AppStringResources.CONNECTION_ERROR;
                            listener.onError(context.getResources().getString(msgID));
                        }
                    }
                }
            });
        }
    }

}
