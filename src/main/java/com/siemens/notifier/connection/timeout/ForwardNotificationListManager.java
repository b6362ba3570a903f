/*
 * Fetches the list of users a notification can be forwarded to over MQTT and passes the parsed
 * StringPair list to an ItemsCallback. requestForwardList connects a Handshake channel to the
 * broker address stored in preferences. It subscribes on a response topic named after this
 * device's tag and hands the channel a JSON request with the user role and tag. The channel is
 * single-use: a received message, a delivery or a lost connection each run cleanup, which nulls
 * the channel. Any later requestForwardList on the same object then does nothing. The request also
 * runs only while the shared LocalConnectionManager reports CONNECTED.
 */
package com.siemens.notifier.connection.timeout;

import android.content.Context;

import com.siemens.notifier.api.ForwardNotificationParser;
import com.siemens.notifier.callback.ItemsCallback;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.Handshake;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.StringPair;
import com.siemens.notifier.storage.SessionHolder;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardNotificationListManager {
    private Context context;
    private Handshake forwardListChannel;
    private LocalConnectionManager connectionManager;
    private ItemsCallback listener;
    private String uniqueId, ipAddress;
    private List<StringPair> users;

    public ForwardNotificationListManager(Context c) {
        Logger.log("ForwardNotification_Log", "ForwardNotificationsListManager constructor ");
        this.context = c;
        connectionManager = LocalConnectionManager.getInstance(context);
        forwardListChannel = new Handshake();
        uniqueId = DeviceId.getDeviceTag();
        NotifierPreferences preferences = new NotifierPreferences(context);
        // ipAddress stays null when the preference is missing, and that null is what connect later
        // receives.
        if (preferences.getString("CURRENT_IP_KEY") != null) {
            this.ipAddress = preferences.getString("CURRENT_IP_KEY");
        }
    }

    /**
     * If a put throws, the exception is only printed and the fields added so far are still
     * serialized, so the caller always gets a JSON string.
     */
    private String buildRequestPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("USER_ROLE", SessionHolder.getInstance().getUserRole());
            payload.put("UNIQUE_ID", uniqueId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * Callbacks are detached before the channel's own cleanup so that late events cannot re-enter
     * this object. Nulling the field makes repeated calls harmless and turns off further requests.
     */
    public void cleanup() {
        Logger.log("ForwardNotification_Log", "forwardListChannelCleanup");
        if (forwardListChannel != null) {
            forwardListChannel.setSubscriberCallback(null);
            forwardListChannel.setPublisherCallback(null);
            forwardListChannel.cleanup();
            forwardListChannel = null;
        }
    }

    /**
     * The callback is stored before the state check, so a skipped request still replaces the
     * previous callback. In that case nothing is reported to either callback.
     */
    public void requestForwardList(ItemsCallback callback, ConnectionListener connectionListener) {
        this.listener = callback;
        Logger.log("ForwardNotification_Log", "requestForForwardNotificationList ");
        if (forwardListChannel != null && connectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
            Logger.log("ForwardNotification_Log", "requestForForwardNotificationList mForwardListChannel != null ");

            String requestTopic = "notifier/forwardnotification/list/request";
            // Appending the device tag limits this subscription to responses meant for this
            // device.
            String responseTopic = "notifier/forwardnotification/list/response/" + uniqueId;
            String clientIdPrefix = "fwd_notification_list_";

            forwardListChannel.connect(ipAddress, context, true, clientIdPrefix);
            forwardListChannel.setSubscribeConfig(responseTopic, "notifier_forward_notification", "<MQTT_PASSWORD>");
            forwardListChannel.setPublishConfig(requestTopic, "notifier_forward_notification", "<MQTT_PASSWORD>");
            forwardListChannel.setSubscriberCallback(createResponseCallback());

            forwardListChannel.setListener(connectionListener);
            // The request payload is built at call time, so it carries whatever user role the
            // session holds at that moment.
            forwardListChannel.subscribe(buildRequestPayload());
        }

    }

    /**
     * Each of the three callbacks ends the channel, so one request receives at most one response.
     */
    public MqttCallback createResponseCallback() {
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                Logger.log("ForwardNotification_Log", "connection lost");
                cleanup();
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) {
                Logger.log("ForwardNotification_Log", "message arrived + " + mqttMessage);
                // Cleanup runs before parsing, so the channel is released even if parsing fails.
                cleanup();
                ForwardNotificationParser parser = new ForwardNotificationParser();
                try {
                    // The users field keeps the last parsed list. On a JSONException the callback
                    // is not called and the caller hears nothing.
                    users = parser.parseForwardListResponse(mqttMessage.toString());
                    if (listener != null) {
                        Logger.log("ForwardNotification_Log", "mForwardUsersListReceiverListener != null");
                        listener.onItemsLoaded(users);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                Logger.log("ForwardNotification_Log", "delivery complete");
                cleanup();
            }
        };

    }
}
