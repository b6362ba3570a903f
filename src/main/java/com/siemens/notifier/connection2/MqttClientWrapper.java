package com.siemens.notifier.connection2;

import android.content.Context;

import com.siemens.notifier.connection.SslFactoryProvider;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.model.notification.type.ConnectionType;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttClientWrapper {

	private Class clientClass;
	private Object client;
	private Context context;
	private MqttConnectOptions connectOptions;

	private String buildServerUri(String broker, boolean ssl, ConnectionType type) {

		return ssl
				? "ssl://" + broker + ":" + "8883"
				: type.equals(ConnectionType.LOCAL)
					? "tcp://" + broker + ":" + "1883"
					: "tcp://" + broker + ":" + "51883";
	}

	private void notifyConnectionError() {
		new PreferenceStore(context).saveBackgroundRetryFailed(true);
	}

	public MqttClientWrapper(){}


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

	public void init(String broker, Context context, boolean ssl, String clientId, ConnectionType connectionType){
		String serverUri = buildServerUri(broker, ssl, connectionType);
		this.context = context;
		createClient(serverUri, clientId);
		connectOptions = new MqttConnectOptions();
	}


	// Loads the Paho Android client from a jar at runtime and instantiates it reflectively.
	public void createClient(String serverUri,String clientId){

		String packageName = context.getPackageName();
		String jarLoc = packageName + "/libs/org.eclipse.paho.android.service-1.1.1.jar";
		final File optimizedDexOutputPath = context.getDir("dex", 0);

		DexClassLoader cl = null;
		if (optimizedDexOutputPath != null) {
			cl = new DexClassLoader(jarLoc, optimizedDexOutputPath.getAbsolutePath(),
					null, context.getClass().getClassLoader());


			try {

				Class loadClass = cl.loadClass("org.eclipse.paho.android.service.MqttAndroidClient");
				clientClass = loadClass;
				Constructor declaredConstructor = clientClass.getDeclaredConstructor(Context.class, String.class, String.class);
				Object newInstance = declaredConstructor.newInstance(context, serverUri, clientId);
				client = newInstance;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}


	public void subscribe(String topic, IMqttActionListener listener){

		try {

			Method method = clientClass.getMethod("subscribe", String.class, int.class, Object.class,
					IMqttActionListener.class);

			try {
				method.invoke(client,topic, 2, context, listener);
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

	public void setWill(String topic, byte[] script, int qos, boolean retain){
		connectOptions.setWill(topic, script, qos, retain);
	}

	public void connect(IMqttActionListener token){

		if (client != null) {

			try {
				Method method = clientClass.getMethod("connect", MqttConnectOptions.class, Object.class,
						IMqttActionListener.class);

				try {
					method.invoke(client,connectOptions, context, token);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					notifyConnectionError();
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}


	public void setMessageCallback(MqttCallback callback){

		if (client != null) {

			try {
				Method method = clientClass.getMethod("setCallback", MqttCallback.class);

				try {
					method.invoke(client,callback);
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

	public void subscribeMultiple(String[] topic, int[] qos, IMqttActionListener listener){

		try {

			Method method = clientClass.getMethod("subscribe", String[].class, int[].class, Object.class,
					IMqttActionListener.class);

			try {
				method.invoke(client,topic, qos, context, listener);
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

	public void setKeepAliveInterval(int keepAlive){
		connectOptions.setKeepAliveInterval(keepAlive);
	}

	public void setPassword(String password){
		connectOptions.setPassword(password.toCharArray());
	}

	public void publish(String topic, String payload){

		try {
			MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
			message.setQos(2);
			message.setRetained(false);

			try {
				Method method = clientClass.getMethod("publish", String.class, MqttMessage.class);

				try {
					method.invoke(client,topic, message);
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
	}


	public void configureSsl(boolean ssl){

		if (ssl) {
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


	public void unsubscribe(String id){

		if (client != null) {
			Logger.log("Connectivity_Log","MQTTNotifierclient unSubscribe  mqttTopic  " + id);

			try {
				Method method = clientClass.getMethod("unsubscribe", String.class);

				try {
					method.invoke(client, id);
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
