/*
 * Wraps a Paho MqttAsyncClient and its connect options. init builds the server URI, makes or
 * reuses the client and creates fresh MqttConnectOptions, which the setters (user, password, will,
 * keep-alive, clean session, SSL) then fill before connect uses them. Every call into the client
 * goes through reflection on clientClass, and most failures are printed and swallowed rather than
 * thrown. Listeners and the message callback are wrapped so they run on the main thread. init must
 * come before any option setter, since those dereference connectOptions, which starts null and is
 * nulled again by reset.
 */
package com.siemens.notifier.connection2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.siemens.notifier.connection.SslFactoryProvider;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.model.notification.type.ConnectionType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClientWrapper {

	/**
	 * Set only by createClient, so it stays null until a client has been made; reflective calls
	 * then throw NullPointerException, which the catch-all handlers absorb.
	 */
	private Class clientClass;
	/**
	 * Null before createClient, after reset, or when the first construction threw.
	 */
	private Object client;
	private Context context;
	private MqttConnectOptions connectOptions;
	private String serverUri;
	private String clientId;
	/**
	 * Set by close and cleared by createClient; connect reads it to decide whether to build a new
	 * client before connecting.
	 */
	private boolean closed;
	/**
	 * Kept unwrapped so connect can install it again on a client it rebuilds.
	 */
	private MqttCallback messageCallback;

	private String buildServerUri(String broker, boolean ssl, ConnectionType type) {

		return ssl
				? "ssl://" + broker + ":" + "8883"
				: type.equals(ConnectionType.LOCAL)
					? "tcp://" + broker + ":" + "1883"
					: "tcp://" + broker + ":" + "51883";
	}

	/**
	 * Called only from connect, when the reflective connect call throws.
	 */
	private void markBackgroundRetryFailed() {
		new PreferenceStore(context).saveBackgroundRetryFailed(true);
	}

	public MqttClientWrapper(){}


	/**
	 * Drops the references without disconnecting or closing; clientClass, serverUri, clientId,
	 * closed and messageCallback keep their values, and connect does nothing until init runs
	 * again.
	 */
	public void reset(){
		client = null;
		connectOptions = null;
	}

	public void setProtocolVersion(int protocolVersion){
		connectOptions.setMqttVersion(protocolVersion);
	}

	public void setUserName(String userName){
		connectOptions.setUserName(userName);
	}

	/**
	 * Replaces connectOptions on every call, even when createClient keeps the existing client, so
	 * settings applied before init are lost and must be applied again afterwards.
	 */
	public void init(String broker, Context context, boolean ssl, String clientId, ConnectionType connectionType){
		// This local shadows the field; createClient is what stores it.
		String serverUri = buildServerUri(broker, ssl, connectionType);
		this.context = context;
		createClient(serverUri, clientId);
		connectOptions = new MqttConnectOptions();
	}


	// Makes a Paho client; its methods are called reflectively below. The client keeps its state in
	// memory, and a closed one is made anew on the next connect. As with the Android client's service,
	// the same client id on the same server keeps the connection it has (a second one would end it).
	public void createClient(String serverUri,String clientId){

		// Reuses the live client only when it is open, connected and has the same URI and id; a
		// closed, disconnected or differently addressed client is replaced.
		if (!closed && isConnected() && serverUri.equals(this.serverUri) && clientId.equals(this.clientId)) {
			return;
		}
		// Recorded before construction, so if the constructor throws, these hold the new values
		// while client still refers to the previous object or null.
		this.serverUri = serverUri;
		this.clientId = clientId;
		closed = false;

		try {
			clientClass = MqttAsyncClient.class;
			client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	// Paho calls back on its own threads; the app's callbacks touch views and timers, so they run on
	// the main thread, as the Android client delivered them.
	private static void runOnMainThread(Runnable runnable) {
		// The runnable is queued, not run inline, so the callback always fires after the caller
		// returns, even when the caller is already on the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Null maps to null, so Paho receives no listener rather than an empty one.
	 */
	private static IMqttActionListener onMainThread(final IMqttActionListener listener) {
		return listener == null ? null : new IMqttActionListener() {
			@Override
			public void onSuccess(final IMqttToken token) {
				runOnMainThread(() -> listener.onSuccess(token));
			}

			@Override
			public void onFailure(final IMqttToken token, final Throwable exception) {
				runOnMainThread(() -> listener.onFailure(token, exception));
			}
		};
	}

	// A message the callback fails on (e.g. one that is not JSON) is logged and does not end the session.
	private static MqttCallback onMainThread(final MqttCallback callback) {
		return callback == null ? null : new MqttCallback() {
			@Override
			public void connectionLost(final Throwable cause) {
				runOnMainThread(() -> callback.connectionLost(cause));
			}

			@Override
			public void messageArrived(final String topic, final MqttMessage message) {
				// The try sits inside the runnable because the callback now runs on the main
				// looper, where an uncaught exception would end the process instead of reaching
				// Paho.
				runOnMainThread(() -> {
					try {
						callback.messageArrived(topic, message);
					} catch (Exception e) {
						Logger.log("Connectivity_Log", "MQTTNotifierclient :: message on " + topic + " not handled: " + e);
					}
				});
			}

			@Override
			public void deliveryComplete(final IMqttDeliveryToken token) {
				runOnMainThread(() -> callback.deliveryComplete(token));
			}
		};
	}


	/**
	 * Always subscribes at QoS 2; context is passed as the user context that Paho hands back on
	 * the token.
	 */
	public void subscribe(String topic, IMqttActionListener listener){

		try {

			Method method = clientClass.getMethod("subscribe", String.class, int.class, Object.class,
					IMqttActionListener.class);

			try {
				// Completion is asynchronous; the wrapped listener reports the broker's answer
				// later on the main thread.
				method.invoke(client,topic, 2, context, onMainThread(listener));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				// Failures raised by Paho reach the listener with a null token and the underlying
				// cause, so listeners must accept a null token.
				if (listener != null) { onMainThread(listener).onFailure(null, e.getCause()); }
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
			// Catches, for example, the NullPointerException thrown when no client was ever
			// created.
			if (listener != null) { onMainThread(listener).onFailure(null, ex); }
		}
	}

	public void setWill(String topic, byte[] payload, int qos, boolean retain){
		connectOptions.setWill(topic, payload, qos, retain);
	}

	public void connect(IMqttActionListener listener){

		// An existing connection is reported as success with a null token; the current
		// connectOptions are not applied again.
		if (isConnected()) {
			if (listener != null) {
				onMainThread(listener).onSuccess(null);
			}
			return;
		}
		// Because closed is true, createClient builds a new client with the stored URI and id, and
		// the saved callback is installed on it; connectOptions are kept, so the will and
		// credentials carry over.
		if (client != null && closed) {
			createClient(serverUri, clientId);
			setMessageCallback(messageCallback);
		}
		// With no client (never initialised, reset, or construction failed) nothing happens and
		// the listener is never called.
		if (client != null) {

			try {
				Method method = clientClass.getMethod("connect", MqttConnectOptions.class, Object.class,
						IMqttActionListener.class);

				try {
					method.invoke(client,connectOptions, context, onMainThread(listener));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					// A synchronous failure here is recorded in preferences; the listener is not
					// called on this path.
					markBackgroundRetryFailed();
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * The callback is stored even when there is no client yet, and it is installed only here or
	 * when connect rebuilds a closed client, not by init.
	 */
	public void setMessageCallback(MqttCallback callback){

		messageCallback = callback;
		if (client != null) {

			try {
				Method method = clientClass.getMethod("setCallback", MqttCallback.class);

				try {
					method.invoke(client,onMainThread(callback));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	public void setCleanSession(boolean cleanSession){
		connectOptions.setCleanSession(cleanSession);
	}

	/**
	 * topics and qos are paired by index; results and failures reach the listener the same way as
	 * in subscribe.
	 */
	public void subscribeMultiple(String[] topics, int[] qos, IMqttActionListener listener){

		try {

			Method method = clientClass.getMethod("subscribe", String[].class, int[].class, Object.class,
					IMqttActionListener.class);

			try {
				method.invoke(client,topics, qos, context, onMainThread(listener));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				if (listener != null) { onMainThread(listener).onFailure(null, e.getCause()); }
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
			if (listener != null) { onMainThread(listener).onFailure(null, ex); }
		}
	}


	/**
	 * Does not set closed, so the next connect reuses this client rather than building a new one.
	 */
	public void disconnect(){

		if (client != null) {
			Logger.log("Connectivity_Log"," MQTTNotifierclient :: disconnect  mMqttClient != null ");

			try {
				Method method = clientClass.getMethod("disconnect");

				try {
					method.invoke(client);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Paho takes this value in seconds.
	 */
	public void setKeepAliveInterval(int keepAlive){
		connectOptions.setKeepAliveInterval(keepAlive);
	}

	/**
	 * A null password throws NullPointerException here.
	 */
	public void setPassword(String password){
		connectOptions.setPassword(password.toCharArray());
	}

	// Returns whether the client took the message; false when there is no client or the call threw
	// (e.g. not connected).
	public boolean publish(String topic, String payload){

		try {
			// The payload is encoded as UTF-8; a null payload throws here and the method returns
			// false.
			MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
			message.setQos(2);
			message.setRetained(false);

			try {
				Method method = clientClass.getMethod("publish", String.class, MqttMessage.class);

				try {
					method.invoke(client,topic, message);
					return true;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}


	public void configureSsl(boolean ssl){

		// false leaves the options untouched, so SSL settings from an earlier call stay until init
		// creates new options.
		if (ssl) {
			// Requires the certificate's host name to match the broker name exactly, with a
			// wildcard covering only one label.
			connectOptions.setSSLHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			SslFactoryProvider provider = SslFactoryProvider.getInstance();
			connectOptions.setSocketFactory(provider.createSocketFactory());
		}
	}


	public void close(){

		if (client != null) {
			Logger.log("Connectivity_Log"," MQTTNotifierclient :: close  mMqttClient != null ");

			try {
				Method method = clientClass.getMethod("close");
				// Set before the call, so even if closing throws, the next connect still builds a
				// fresh client.
				closed = true;

				try {
					method.invoke(client);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}


	/**
	 * There is no listener; a failed unsubscribe is only printed.
	 */
	public void unsubscribe(String topic){

		if (client != null) {
			Logger.log("Connectivity_Log","MQTTNotifierclient unSubscribe  mqttTopic  " + topic);

			try {
				Method method = clientClass.getMethod("unsubscribe", String.class);

				try {
					method.invoke(client, topic);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns false when there is no client or the reflective call fails, so createClient and
	 * connect then treat the client as disconnected.
	 */
	public boolean isConnected(){


		if (client != null) {
			Boolean connected = false;

			try {
				Method method = clientClass.getMethod("isConnected");

				try {
					connected = (Boolean) method.invoke(client);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			return connected;

		} else
			return false;
	}
}
