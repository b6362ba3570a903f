/*
 * Singleton that pushes a notification to another device and receives notifications pushed to this
 * one, each over its own MqttClientWrapper. publish turns a Notification into JSON and lazily
 * creates and configures the publisher. Once the connection succeeds it publishes to
 * notifier/forwardnotification/response/<id>. The publish callback closes the publisher on a
 * delivery, an incoming message or a lost connection, and only a delivery also tells the
 * PublishListener. subscribe connects the subscriber to the same topic form for a given id and
 * turns each incoming message into a NotificationTask. Credentials, SSL and broker address are
 * fixed when the single instance is built. Clients are recreated after each cleanup.
 */
package com.siemens.notifier.connection.timeout;

import android.content.Context;
import android.os.AsyncTask;

import com.siemens.notifier.connection2.MqttClientWrapper;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.api.ForwardNotificationParser;
import com.siemens.notifier.messaging.NotificationTask;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class ForwardNotificationManager {

    /**
     * Held for the life of the process, so the Context and IP captured by the first getInstance
     * call are kept from then on.
     */
    private static ForwardNotificationManager instance;
    private MqttClientWrapper publisher, subscriber;
    private String userName, password, ipAddress;
    private boolean useSsl;
    private Context context;
    private PublishListener publishListener;

    private ForwardNotificationManager() {

    }

    /**
     * The IP is read once here. A later change to the preference is not seen because the instance
     * is cached.
     */
    private ForwardNotificationManager(Context context) {
        Logger.log("ForwardNotification_Log", "ForwardNotificationManager - constructor");
        this.context = context;
        this.userName = "notifier_forward_notification";
        this.password = "<MQTT_PASSWORD>";
        this.useSsl = true;
        NotifierPreferences preferences = new NotifierPreferences(context);
        if (preferences.getString("CURRENT_IP_KEY") != null) {
            this.ipAddress = preferences.getString("CURRENT_IP_KEY");
        }
    }

    /**
     * The context argument is used only on the first call. Later calls return the existing
     * instance whatever context they pass.
     */
    public static ForwardNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ForwardNotificationManager(context);
        }
        return instance;
    }

    private MqttCallback createSubscriptionCallback() {
        MqttCallback callback = new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Logger.log("ForwardNotification_Log", "ForwardNotificationManager - subscriptionCallback connectionloast");
                cleanupSubscriber();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // A payload that is not valid JSON throws out of messageArrived to the MQTT
                // client, and no task is started.
                JSONObject json = new JSONObject(message.toString());
                // The timestamp is the time of arrival on this device in epoch milliseconds, not a
                // time carried in the message.
                long time = new Date().getTime();
                if (context != null) {
                    // The serial executor runs these tasks one at a time in arrival order. If
                    // context is null the message is dropped without a log.
                    new NotificationTask(context, topic, json, time, 1).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    Logger.log("ForwardNotification_Log", "ForwardNotificationManager - subscriptionCallback delivery completed");
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.log("ForwardNotification_Log", "ForwardNotificationManager - subscriptionCallback delivery completed");
            }
        };
        return callback;
    }

    /**
     * Returns null for a null notification rather than throwing.
     */
    public JSONObject toJson(Notification notification) {
        ForwardNotificationParser notificationParser = new ForwardNotificationParser();
        if (notification != null) {
            return notificationParser.buildForwardNotification(notification);
        } else {
            return null;
        }
    }

    /**
     * A client is created only when none exists. The random client-id suffix gives every new
     * wrapper a distinct id.
     */
    public void initSubscriber() {
        Logger.log("ForwardNotification_Log", "ForwardNotificationManager - initsub ");
        if (subscriber == null) {
            Logger.log("ForwardNotification_Log", "ForwardNotificationManager - initsub null ");
            subscriber = new MqttClientWrapper();
            subscriber.init(ipAddress, context, useSsl, "fwd_notification__sub_" + MqttClient.generateClientId(), ConnectionType.LOCAL);
        }

    }

    /**
     * All client options are set before connect, and the topic subscription is requested only
     * after the connection succeeds. Connect or subscribe failures are only logged; nothing
     * retries and the caller is not told.
     */
    public void subscribe(String uniqueId) {
        initSubscriber();
        Logger.log("ForwardNotification_Log", "ForwardNotificationManager - subscribe ");
        if (subscriber != null) {
            Logger.log("ForwardNotification_Log", "ForwardNotificationManager - subscribe mSubscriber not null");
            // Same topic form that publish writes to, so a device subscribed with id X receives
            // what another device publishes with id X.
            final String responseTopic = "notifier/forwardnotification/response/" + uniqueId;
            subscriber.setUserName(userName);
            subscriber.setPassword(password);
            subscriber.setKeepAliveInterval(20);
            subscriber.configureSsl(useSsl);
            subscriber.setCleanSession(false);
            // MQTT 3.1.1
            subscriber.setProtocolVersion(4);
            subscriber.setMessageCallback(createSubscriptionCallback());

            subscriber.connect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Logger.log("ForwardNotification_Log", "ForwardNotificationManager - connectToServer onsuccess");
                    subscriber.subscribe(responseTopic, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken iMqttToken) {
                            Logger.log("ForwardNotification_Log", "ForwardNotificationManager - subscribe onsuccess");
                        }

                        @Override
                        public void onFailure(IMqttToken iMqttToken, Throwable fail) {
                            Logger.log("ForwardNotification_Log", "ForwardNotificationManager - subscribe onFailure");
                        }
                    });
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Logger.log("ForwardNotification_Log", "ForwardNotificationManager - connectToServer onfailure");
                }
            });
        }
    }

    /**
     * The listener goes into a single shared field, so a second publish before the first is
     * delivered replaces the first listener.
     */
    public void publish(String uniqueId, Notification notification, PublishListener listener) {
        initPublisher();
        Logger.log("ForwardNotification_Log", "ForwardNotificationManager - publish");
        // The payload is built before the publisher check but sent only in the connect success
        // callback, after the client is configured.
        final JSONObject payload = toJson(notification);
        if (publisher != null) {
            publishListener = listener;
            final String requestTopic = "notifier/forwardnotification/response/" + uniqueId;
            Logger.log("ForwardNotification_Log", "ForwardNotificationManager - publish mPublisher not null");

            publisher.setUserName(userName);
            publisher.setPassword(password);
            publisher.setKeepAliveInterval(20);
            publisher.configureSsl(useSsl);
            publisher.setCleanSession(false);
            // MQTT 3.1.1
            publisher.setProtocolVersion(4);
            publisher.setMessageCallback(createPublishCallback());

            publisher.connect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Logger.log("ForwardNotification_Log", "ForwardNotificationManager - publish - connectToServer onsuccess");
                    // Failure of the publish itself is not reported here. The listener hears only
                    // through deliveryComplete in the publish callback.
                    publisher.publish(requestTopic, payload.toString());
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Logger.log("ForwardNotification_Log", "ForwardNotificationManager - publish - connectToServer onfailure");
                }
            });
        }
    }

    public void initPublisher() {
        Logger.log("ForwardNotification_Log", "ForwardNotificationManager - initpub ");
        if (publisher == null) {
            Logger.log("ForwardNotification_Log", "ForwardNotificationManager - initpub null ");
            publisher = new MqttClientWrapper();
            publisher.init(ipAddress, context, useSsl, "fwd_notification__pub_" + MqttClient.generateClientId(), ConnectionType.LOCAL);
        }
    }

    /**
     * Works through the static instance instead of this, which is the same object once getInstance
     * has run.
     */
    public MqttCallback createPublishCallback() {
        MqttCallback callback = new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Logger.log("ForwardNotification_Log", "ForwardUsersListActivity -> connection lost");
                instance.cleanupPublisher();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Logger.log("ForwardNotification_Log", "ForwardUsersListActivity -> messageArrived ");
                instance.cleanupPublisher();
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.log("ForwardNotification_Log", "ForwardUsersListActivity -> deliveryComplete. Publish successful!");
                // The publisher is torn down before the listener is told, so a new publish started
                // from the listener builds a fresh client.
                instance.cleanupPublisher();
                publishListener.onDeliveryComplete();
            }
        };
        return callback;
    }

    /**
     * The message callback is cleared first so the disconnect cannot fire callbacks that call back
     * into this method. Nulling the field lets the next initPublisher create a new client.
     */
    public void cleanupPublisher() {
        Logger.log("ForwardNotification_Log", "ForwardNotificationManager - publisherCleanup");
        if (instance != null && publisher != null) {
            Logger.log("ForwardNotification_Log", "ForwardNotificationManager - publisherCleanup mPublisher and mForwardNotificationManager not null");
            instance.publisher.setMessageCallback(null);
            instance.publisher.disconnect();
            instance.publisher.reset();
            instance.publisher.close();
            instance.publisher = null;
        }
    }

    /**
     * Mirrors cleanupPublisher for the subscriber. After it runs, a new subscribe call builds and
     * connects a new client.
     */
    public void cleanupSubscriber() {
        Logger.log("ForwardNotification_Log", "ForwardNotificationManager - subscriberCleanup");
        if (instance != null && subscriber != null) {
            Logger.log("ForwardNotification_Log", "ForwardNotificationManager - subscriberCleanup mSubscriber and mForwardNotificationManager not null");
            instance.subscriber.setMessageCallback(null);
            instance.subscriber.disconnect();
            instance.subscriber.reset();
            instance.subscriber.close();
            instance.subscriber = null;
        }
    }

    public void cleanup() {
        Logger.log("ForwardNotification_Log", "ForwardNotificationManager - cleanup");
        cleanupPublisher();
        cleanupSubscriber();
    }
}
