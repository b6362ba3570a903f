package com.siemens.notifier.connection;

import android.content.Context;
import android.content.res.Resources;

import com.siemens.notifier.AppResources.AppStringResources;
import com.siemens.notifier.connection2.MqttClientWrapper;
import com.siemens.notifier.connectivity.AppInfoHelper;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionType;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * Pairs two broker connections: a request first connects and subscribes the subscriber, then
 * connects the publisher and publishes. The setup method taking the host URL and the topic setters
 * must run before the request is sent, since the callbacks read context, topics and credentials
 * from the fields.
 */
public class Handshake {

    /**
     * Used to subscribe a single topic.
     */
    private MqttClientWrapper subscriber;

    /**
     * Used to publish to a single topic.
     */
    private MqttClientWrapper publisher;

    /**
     * The topic to subscribe to.
     */
    private String subscribeTopic;

    private String subscribeUserName;

    private String subscribePassword;

    /**
     * The topic to publish a message asynchronously.
     */
    private String publishTopic;

    private String publishUserName;

    private String publishPassword;

    /**
     * Stays null until one is registered; connection failures are then only logged, or not
     * reported at all.
     */
    private ConnectionListener listener;

    /**
     * Kept so each connect call can apply the same value that was given when the connections were
     * set up.
     */
    private boolean useSsl;

    // Used for resources and the app info lookup in the callbacks.
    private Context context;

    /**
     * Constructor.
     */
    public Handshake() {
        publisher = new MqttClientWrapper();
        subscriber = new MqttClientWrapper();
    }

    /**
     * clean state of the object instance's member.
     */
    public void cleanup() {
        Logger.log("Connectivity_Log", "Handshake :: "+" cleanup Starts +++++  ");

        if (subscriber != null) {
            Logger.log("Connectivity_Log", " mSubscriber != null "+this.subscribeTopic);
            if (subscriber.isConnected()) {
                subscriber.unsubscribe(this.subscribeTopic);
            }
            subscriber.disconnect();
            subscriber.close();
            subscriber.reset();
            // Nulling both wrappers makes every later call and any pending callback skip that
            // connection. The wrappers are never recreated, so the instance cannot be used again
            // after cleanup.
            subscriber = null;
        }

        if (publisher != null) {
            Logger.log("Connectivity_Log", "mPublisher != null ");
            publisher.close();
            publisher.disconnect();
            publisher.reset();
            publisher = null;

        }

        Logger.log("Connectivity_Log", " Handshake :: "+"  cleanup Ends +++++  ");

    }

    /**
     * To register the listener that is notified of connection errors.
     *
     * @param listener listener instance; ignored when null.
     */
    public void setListener(ConnectionListener listener) {
        // A null argument keeps the previous listener, so a registered listener cannot be cleared
        // this way.
        if (listener != null) {
            this.listener = listener;
        }
    }


    /**
     * @param subscribeTopic topic to subscribe to.
     * @param subscribeUserName user name for the subscriber connection.
     * @param subscribePassword password for the subscriber connection.
     */
    public void setSubscribeConfig(String subscribeTopic, String subscribeUserName, String subscribePassword) {
        this.subscribeTopic = subscribeTopic;
        this.subscribeUserName = subscribeUserName;
        this.subscribePassword = subscribePassword;
    }


    /**
     * To set the callback of the subscriber connection.
     *
     * @param callback MQTT callback.
     */
    public void setSubscriberCallback(MqttCallback callback) {
        if (subscriber != null) {
            subscriber.setMessageCallback(callback);
        }
    }


    /**
     * @param publishTopic topic to publish to.
     * @param publishUserName user name for the publisher connection.
     * @param publishPassword password for the publisher connection.
     */
    public void setPublishConfig(String publishTopic, String publishUserName, String publishPassword) {
        this.publishTopic = publishTopic;
        this.publishUserName = publishUserName;
        this.publishPassword = publishPassword;
    }

    /**
     * @param callback To set the callback of the publisher connection.
     */
    public void setPublisherCallback(MqttCallback callback) {
        if (publisher != null) {
            publisher.setMessageCallback(callback);
        }
    }


    /**
     * @param msg message to be sent.
     */
    public void subscribe(final String msg) {
        Logger.log("Connectivity_Log","Handshake.sendRequest subscribe begins  "+this.subscribeTopic);
        if (subscriber != null) {
            subscriber.setUserName(subscribeUserName);
            subscriber.setPassword(subscribePassword);
            subscriber.setKeepAliveInterval(20);
            subscriber.configureSsl(useSsl);
            subscriber.setCleanSession(true);
            subscriber.setProtocolVersion(4);
            Logger.log("Connectivity_Log","Handshake.sendRequest subscribe connectToServer "+this.subscribeTopic);
            // The message is published only after this connect and the subscribe both succeed. A
            // failed subscribe is reported to the listener like a failed connect.
            subscriber.connect(new IMqttActionListener(){

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
                    // A null throwable or listener means the failure is not reported. Context must
                    // already be set, or the resource lookups throw.
                    if (null != throwable && null != listener) {
                        String errMsg = throwable.toString();
                        // Get app class package name.
                        AppInfoHelper appInfoHelper = AppInfoHelper.getInstance(context);
                        Resources resources;
                        int messageResId;
                        // Check if the package name is matching to expected class.
                        if (appInfoHelper.getAppClassName().equals(context.getResources().getString(AppStringResources.WATCH_APPLICATION_CLASS))) {
                            resources = context.getResources();
                            messageResId = AppStringResources.SUBSCRIBE_ERROR;
                        } else {
                            resources = context.getResources();
                            messageResId = AppStringResources.CONNECTION_ERROR;
                        }
                        // The raw throwable text is only compared below. The listener gets a
                        // string resource chosen by the app class check, or the fixed
                        // authorization text.
                        String defaultErrMsg = resources.getString(messageResId);
                        // Return code 5: the broker refused the credentials.
                        errMsg = errMsg.equals(" (5)") ? "NOT AUTHORIZED TO CONNECT" : defaultErrMsg;

                        Logger.log("Connectivity_Log","onFailure Subscribe on failure."+throwable.toString()+": topic :"+subscribeTopic);
                        listener.onError(errMsg);
                    }
                }

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Logger.log("Connectivity_Log","Handshake.sendRequest subscribe onSuccess connectToServer  "+subscribeTopic);
                    // Cleanup may have run while the connect was pending; the null check then
                    // skips subscribing and publishing.
                    if (subscriber != null) {
                        subscriber.subscribe(subscribeTopic, new IMqttActionListener(){

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
                                Logger.log("Connectivity_Log","Handshake.sendRequest subscribe onFailure for subscribed "+subscribeTopic);
                                if (null != listener) {
                                    if (AppInfoHelper.getInstance(context).getAppClassName().equals(context.getResources().getString(AppStringResources.WATCH_APPLICATION_CLASS))) {
                                        listener.onError(context.getResources().getString(AppStringResources.SUBSCRIBE_ERROR));
                                    } else {
                                        listener.onError(context.getResources().getString(AppStringResources.CONNECTION_ERROR));
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Logger.log("Connectivity_Log","Handshake.sendRequest subscribe onSuccess subscribed "+subscribeTopic);
                                Handshake.this.publish(msg);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * @param msg to be sent.
     */
    public void publish(final String msg) {
        Logger.log("Connectivity_Log","Handshake.publish begins "+publishTopic);
        if (publisher != null) {
            publisher.setUserName(publishUserName);
            publisher.setPassword(publishPassword);
            publisher.setKeepAliveInterval(20);
            publisher.configureSsl(useSsl);
            publisher.setCleanSession(true);
            publisher.setProtocolVersion(4);
            Logger.log("Connectivity_Log","Handshake.publish connectToServer "+publishTopic);
            // Publish connect failures always report a string resource, never the throwable text.
            publisher.connect(new IMqttActionListener(){
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
                    if (null != throwable && null != listener) {
                        Logger.log("Connectivity_Log","Handshake.publish onFailure :: "+throwable.toString());
                        // Get app class package name.
                        AppInfoHelper appInfoHelper = AppInfoHelper.getInstance(context);
                        // Check if the package name is matching to expected class.
                        if (appInfoHelper.getAppClassName().equals(context.getResources().getString(AppStringResources.WATCH_APPLICATION_CLASS))) {
                            listener.onError(context.getResources().getString(AppStringResources.SUBSCRIBE_ERROR));
                        } else {
                            listener.onError(context.getResources().getString(AppStringResources.CONNECTION_ERROR));
                        }
                    }
                }

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Logger.log("Connectivity_Log","Handshake.publish onSuccess");
                    // Same guard as the subscriber: after cleanup the pending message is dropped. A
                    // message the client does not take is reported like a failed connect.
                    if (publisher != null && !publisher.publish(publishTopic, msg) && null != listener) {
                        if (AppInfoHelper.getInstance(context).getAppClassName().equals(context.getResources().getString(AppStringResources.WATCH_APPLICATION_CLASS))) {
                            listener.onError(context.getResources().getString(AppStringResources.SUBSCRIBE_ERROR));
                        } else {
                            listener.onError(context.getResources().getString(AppStringResources.CONNECTION_ERROR));
                        }
                    }
                }

            });
        }
    }

    /**
     * @param hostUrl broker URL.
     * @param context context used by the connections.
     * @param useSsl whether to connect over TLS.
     * @param clientIdPrefix prefix of the client ids.
     */
    public void connect(String hostUrl, Context context, boolean useSsl, String clientIdPrefix) {
        this.context = context;
        this.useSsl = useSsl;
        String clientIdForConnection = null;

        if (publisher != null) {
            // The two connections get different ids, "_pub_" versus "_sub_", each with a freshly
            // generated suffix, because MQTT brokers drop an existing client when another connects
            // with the same id. For a prefix "dev1" the ids look like "dev1_pub_<generated>".
            clientIdForConnection = clientIdPrefix+"_pub_"+ MqttClient.generateClientId();
            publisher.init(hostUrl, context,
                    useSsl,clientIdForConnection,ConnectionType.LOCAL);
        }

        if (subscriber != null) {
            clientIdForConnection = clientIdPrefix+"_sub_"+MqttClient.generateClientId();
            subscriber.init(hostUrl, context,
                    useSsl,clientIdForConnection,ConnectionType.LOCAL);
        }

    }
}
