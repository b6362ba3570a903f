/*
 * Runs the client side of a chained MQTT handshake with the notifier server and then opens the
 * notification subscription. connect() seeds the shared state and sessions, and
 * startServerVersionCheck() sends the app version. The reply decides whether a server-certificate
 * exchange runs before device validation. The validation reply code then leads either to fetching
 * a new client certificate, acknowledged before subscribing, or to subscribing with the stored
 * one. Each step uses its own Handshake, is started from the previous step's MQTT callback and
 * checks isConnecting(), so a cancel stops the chain; the health check and the cancel publish
 * share the same fields.
 */
package com.siemens.notifier.connection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.siemens.notifier.AppResources;
import com.siemens.notifier.connection.timeout.ForwardNotificationManager;
import com.siemens.notifier.connection2.NotifierConnection;
import com.siemens.notifier.connectivity.AppInfoHelper;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.VersionChecker;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.KeyStoreManager;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.storage.SessionHolder;
import com.siemens.notifier.storage.UserSession;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles connection with notifier server
 */
public class HandshakeManager {

    private static final String LOG_TAG = "Connectivity_Log";

    /**
     * Built as "<version>_<DATE>_<NOTIFIER_UID>" from the version reply and reset to null by
     * connect(). When non-null, client certificates are stored and looked up under
     * client_<deviceId>; when null, under client_<serverCertHash>.
     */
    private String serverIdentifier;
    /**
     * PEM text of the stored client certificate, or null if none was found. It is sent in the
     * device request and later used as the notification password for response codes 1 and 4.
     */
    private String clientCertificate;
    /**
     * Comes either from an MD5 digest of the received server certificate or from
     * KeyStoreManager.getServerHash() for newer servers. It names the server_ alias and the
     * fallback client_ alias, so it must not change between storing and later lookup.
     */
    private String serverCertHash;

    private Context context;
    private String brokerUrl;
    private String deviceId;
    /**
     * Only the first six characters, kept in shortUuid, are used. They make the health-check
     * client id and response topic unique to one check.
     */
    private String randomUuid;
    private String shortUuid;
    private String clientIpAddress;

    /**
     * One Handshake per step. serverCrtSession, deviceIdSession and serverVersionSession are
     * created only in connect(), so after their cleanup the matching start method does nothing
     * until connect() runs again. The client-certificate, final-ack, disconnect and
     * forward-support sessions are created on demand.
     */
    private Handshake serverCrtSession;
    private Handshake deviceIdSession;
    private Handshake clientCrtSession;
    private Handshake finalAckSession;
    private Handshake disconnectSession;
    private Handshake healthCheckSession;
    private Handshake serverVersionSession;
    private Handshake forwardSupportSession;

    /**
     * Receives connection events from every handshake step and from the final notification
     * connection. cancelConnection() also uses it to report onReconnecting.
     */
    private ConnectionListener sessionListener;
    /**
     * Set only by initHealthCheck(), so that call must come before startHealthCheck() for health
     * replies to be delivered.
     */
    private MessageListener healthCheckListener;
    /**
     * Source of the connecting state checked before every step. It stays null until connect() or
     * initHealthCheck(), and while it is null isConnecting() returns false and no step runs.
     */
    private LocalConnectionManager connectionMonitor;

    /**
     * Second step: sends device id, local IP, client certificate and app version, and waits for a
     * commission response. It is reached from the version reply on newer servers, or after the
     * server certificate is stored on older ones.
     */
    private void startDeviceIdHandshake() {

        if (deviceIdSession != null && isConnecting()) {
            Logger.log(LOG_TAG, "================== Handshake 2 Started ========================");

            Logger.log(LOG_TAG, "startDeviceIDValidationHandshake Starts ? ");
            Logger.log(LOG_TAG, "mIpAddress ? " + brokerUrl);
            Logger.log(LOG_TAG, "mClientIpAddress ? " + clientIpAddress);
            deviceIdSession.connect(brokerUrl, context, true, "client_handshake_2_");
            deviceIdSession.setSubscribeConfig("notifier/connection/response", "notifier_client_res", "client_connection_res");
            deviceIdSession.setPublishConfig("notifier/connection/request", "notifier_client_req", "client_connection_req");
            deviceIdSession.setSubscriberCallback(deviceIdValidationCallback());
            deviceIdSession.setListener(sessionListener);
            // Without a local IP address the session is still configured, but no request is sent.
            // The reply handler compares against this address, so a null address could never
            // match.
            if (clientIpAddress != null) {
                try {
                    // Looks up the stored certificate first, which may move older key-store
                    // aliases to the current one. The result may be null on a first commission.
                    clientCertificate = getClientCertificate();
                    JSONObject deviceIdMsgObj = new JSONObject();
                    deviceId = DeviceId.getDeviceTag();
                    deviceIdMsgObj.put("DEVICE_ID", deviceId);
                    deviceIdMsgObj.put("IP_ADDRESS", clientIpAddress);
                    deviceIdMsgObj.put("CLIENT_CERTIFICATE", clientCertificate);
                    deviceIdMsgObj.put("APP_VERSION", "01.00.00.05");
                    Logger.log(LOG_TAG, "Device handshake ? ");
                    deviceIdSession.subscribe(deviceIdMsgObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs only for the watch application, after the final subscription. It subscribes the
     * forward-notification manager with the watch id and then announces support, but only when
     * VersionChecker reports the server version set by applyServerInfo as not older than 1.0.3.0.
     */
    private void requestForwardNotificationSupport() {


        VersionChecker versionChecker = VersionChecker.getInstance();
        String serverVersion = versionChecker.getServerVersion();

        // No server version is known when the version reply lacked NOTIFIER_SERVER_ID. In that
        // case nothing is requested.
        if (serverVersion != null) {

            boolean isSupported = !versionChecker.isVersionOlder("1.0.3.0", serverVersion);

            if (isSupported) {
                Logger.log("ForwardNotification_Log", " HandshakeManager subsribe req");

                ForwardNotificationManager.getInstance(context).subscribe(DeviceId.getWatchId());

                publishForwardSupportTopic();
            }

        }
    }

    /**
     * Requests for client certificate
     */
    private void requestClientCertificate() {
        // Entered only for commission response code 0. The session subscribes on a device-specific
        // topic, and clientCertificateCallback handles the certificate that comes back.
        if (isConnecting()) {
            if (clientCrtSession == null)
                clientCrtSession = new Handshake();
            if (clientCrtSession != null) {
                Logger.log(LOG_TAG, "HandshakeManager.requestForClientCertificate begins");
                String clientId = deviceId + "_init";
                String sessionId = deviceId + "_session";
                String subTopic = "notifier/session/" + deviceId + "/response";
                String pubTopic = "notifier/session/" + deviceId + "/request";
                clientCrtSession.connect(brokerUrl, context, true, "client_handshake_3_ack_");
                clientCrtSession.setSubscribeConfig(subTopic, clientId, sessionId);
                clientCrtSession.setPublishConfig(pubTopic, clientId, sessionId);
                clientCrtSession.setSubscriberCallback(clientCertificateCallback());
                clientCrtSession.setListener(sessionListener);
                clientCrtSession.subscribe(deviceId);
            }
        }
    }

    /**
     * Provides Mqtt callback
     *
     * @return Mqtt callback
     */
    private MqttCallback clientCertificateCallback() {
        Logger.log(LOG_TAG, "HandshakeManager.clientCertificateCallback begins");
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                cleanupClientCrtSession();
                Logger.log(LOG_TAG, "HandshakeManager.clientCertificateCallback connectionLost");
            }

            @Override
            public void messageArrived(String topic, final MqttMessage mqttMessage) throws Exception {
                if (isConnecting()) {
                    // The certificate session is closed before the ack session opens, so only one
                    // handshake session of this chain is live at a time.
                    cleanupClientCrtSession();
                    if (finalAckSession == null)
                        finalAckSession = new Handshake();
                    if (finalAckSession != null) {
                        Logger.log(LOG_TAG, "HandshakeManager.clientCertificateCallback messageArrived");
                        String clientId = deviceId + "_init";
                        String sessionId = deviceId + "_session";
                        String pubTopic = "notifier/session/" + deviceId + "/ack";
                        KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
                        InputStream clientStream = new ByteArrayInputStream(mqttMessage.toString().getBytes(StandardCharsets.UTF_8));
                        // The alias choice must match getClientCertificate(). With a known server
                        // identifier the alias is client_<deviceId>; otherwise it is
                        // client_<serverCertHash>, which the upgrade lookup searches on the next
                        // connect.
                        if (serverIdentifier != null) {
                            keyStoreManager.addCertificateStream(clientStream, "client_" + deviceId);
                            Logger.log(LOG_TAG, "addCertificateToKeyStore with key : client_" + deviceId);
                        } else {
                            keyStoreManager.addCertificateStream(clientStream, "client_" + serverCertHash);
                            Logger.log(LOG_TAG, "Adding client certificate with key : client_" + serverCertHash);
                        }
                        finalAckSession.connect(brokerUrl, context, true, "client_handshake_3_");
                        finalAckSession.setPublishConfig(pubTopic, clientId, sessionId);
                        finalAckSession.setPublisherCallback(subscribeToNotificationCallback(deviceId, mqttMessage.toString()));
                        finalAckSession.setListener(sessionListener);
                        finalAckSession.publish(deviceId);
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.log(LOG_TAG, "HandshakeManager.clientCertificateCallback deliveryComplete");
            }

        };
    }

    /**
     * Both a delivered cancel and a lost connection report onReconnecting to the session listener.
     * Unlike the handshake steps, nothing here checks isConnecting(), because the cancel itself
     * ends the connecting state.
     */
    private MqttCallback disconnectCallback() {
        Logger.log(LOG_TAG, "HandshakeManager.disconnectMsgReceivedCallback begins");
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Logger.log(LOG_TAG, "HandshakeManager::connectionLost Handshake cancel successfully.");
                sessionListener.onReconnecting();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Logger.log(LOG_TAG, "HandshakeManager::connectionLost:messageArrived");
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.log(LOG_TAG, "HandshakeManager::disconnectMsgSentCallback Handshake cancel successfully.");
                sessionListener.onReconnecting();
            }

        };
    }

    /**
     * Forwards a health reply only when it carries both HEALTH_CHECK_RESPONSE and NOTIFIER_VERSION
     * with non-empty values. The session is closed after any parsed reply, so each
     * startHealthCheck() gets at most one answer.
     */
    private MqttCallback healthCheckCallback() {
        Logger.log(LOG_TAG, "HandshakeManager.deviceIDValidationCallback begins");
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Logger.log(LOG_TAG, "HandshakeManager.deviceIDValidationCallback connectionLost");
                cleanupHealthCheck();
            }

            @Override
            public void messageArrived(String topic, final MqttMessage mqttMessage) throws Exception {
                Logger.log(LOG_TAG, "HandshakeManager.deviceIDValidationCallback messageArrived");

                Logger.log(LOG_TAG, "s ================" + topic);

                String responseMsg = mqttMessage.toString();
                JSONObject jsonResponse = new JSONObject(responseMsg);
                Logger.log(LOG_TAG, " jsonResponse " + responseMsg);

                if (jsonResponse.has("HEALTH_CHECK_RESPONSE") && jsonResponse.has("NOTIFIER_VERSION")) {
                    String healthCheckResponse = jsonResponse.getString("HEALTH_CHECK_RESPONSE");
                    String notifierVersion = jsonResponse.getString("NOTIFIER_VERSION");

                    Logger.log(LOG_TAG, " response  " + healthCheckResponse);

                    if (!healthCheckResponse.isEmpty() && !notifierVersion.isEmpty()) {
                        healthCheckListener.onMessage(jsonResponse.toString());
                        Logger.log(LOG_TAG, " response  " + jsonResponse.toString());
                    }
                }
                cleanupHealthCheck();
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.log(LOG_TAG, " deliveryComplete  ");
            }

        };
    }


    /**
     * Retrieves the certificate for the current client and replaces the alias with the new server
     * in upgrade mode.
     *
     * @param clientCertificate value returned when no certificate is found
     * @param keyStoreManager   key store holding the certificates
     * @return the PEM encoded client certificate
     */
    private String resolveClientCertificate(String clientCertificate, KeyStoreManager keyStoreManager) {
        String key = "client_" + brokerUrl;
        if (keyStoreManager.containsAlias(key)) {
            Certificate certificate = keyStoreManager.getCertificate(key);
            keyStoreManager.deleteAlias(key);
            String serialKey = serverIdentifier == null ? "client_" + serverCertHash : "client_" + deviceId;
            keyStoreManager.addCertificate(certificate, serialKey);
            if (certificate != null)
                clientCertificate = encodePem(certificate);
        }
        return clientCertificate;
    }

    /**
     * Processes the server version response
     *
     * @param responseMsg server response
     * @throws JSONException
     */
    private void processServerResponse(String responseMsg) throws JSONException {
        JSONObject msgObj = new JSONObject(responseMsg);
        NotifierDataStorage dataStorage = (NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", context);
        VersionChecker versionChecker = VersionChecker.getInstance();
        if (msgObj.has("NOTIFIER_SERVER_ID")) {
            JSONObject serverIdInfo = msgObj.getJSONObject("NOTIFIER_SERVER_ID");
            if (serverIdInfo != null) {
                applyServerInfo(serverIdInfo, dataStorage, versionChecker);
                String serverVersion = serverIdInfo.getString("NOTIFIER_VERSION");
                if (isVersionAtLeast(serverVersion, "1.0.2.0")) {
                    serverCertHash = KeyStoreManager.getInstance().getServerHash();
                    startDeviceIdHandshake();
                }
                else {
                    startServerCrtHandshake();
                }
                Logger.log(LOG_TAG, " Pre Server " + dataStorage.getCurrentServerId());
                Logger.log(LOG_TAG, " Curr Sever   " + dataStorage.getPreviousServerId());
            }
        } else {
            Logger.log(LOG_TAG, " old Server ");
            // Without NOTIFIER_SERVER_ID no further handshake step is started from this reply.
            // serverIdentifier stays null, so certificate aliases fall back to the hash-based
            // form.
            dataStorage.setPreviousServerId("NONE");
        }
        if (msgObj.has("NOTIFIER_CLIENT_ID")) {
            String clientId = msgObj.getString("NOTIFIER_CLIENT_ID");
            if (!clientId.isEmpty() && versionChecker != null) {
                versionChecker.setClientVersion(clientId);
            }
        }
    }

    /**
     * On the watch application, nickname and role are also persisted to preferences, but only when
     * both are non-empty. The in-memory session values are set independently, each whenever it is
     * non-empty.
     */
    private void updateUserProfile(String nickName,String role){

        if (AppInfoHelper.getInstance(context).getAppClassName().equals(context.getResources().getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS))) {

            NotifierPreferences preferences = new NotifierPreferences(context);

            if (!nickName.isEmpty() && !role.isEmpty()) {
                preferences.setString(nickName, "NICK_NAME");
                preferences.setString(role, "USER_ROLE");
            }
        }
        if (!nickName.isEmpty()) {
            UserSession.getInstance().setNickName(nickName);
        }
        if (!role.isEmpty()) {
            SessionHolder.getInstance().setUserRole(role);
        }
    }

    /**
     * Stores server certificate
     *
     * @param mqttMessage contains server certificate
     */
    private void storeServerCertificate(MqttMessage mqttMessage) {

        InputStream serverStream = new ByteArrayInputStream(mqttMessage.toString().getBytes(StandardCharsets.UTF_8));
        KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] b = digest.digest(mqttMessage.toString().getBytes(StandardCharsets.UTF_8));
            serverCertHash = Base64.encodeToString(b, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        keyStoreManager.addCertificateStream(serverStream, "server_" + serverCertHash);
    }

    /**
     * Retrieves the server id from the response and stores in datastorage
     *
     * @param serverIdInfo   server id part of the response
     * @param dataStorage    storage for the server id
     * @param versionChecker receives the server version
     * @throws JSONException
     */
    private void applyServerInfo(JSONObject serverIdInfo, NotifierDataStorage dataStorage, VersionChecker versionChecker) throws JSONException {

        String date = serverIdInfo.getString("DATE");
        String uid = serverIdInfo.getString("NOTIFIER_UID");
        String serverVersion = serverIdInfo.getString("NOTIFIER_VERSION");
        serverIdentifier = serverVersion + "_" + date + "_" + uid;
        dataStorage.setPreviousServerId(serverIdentifier);
        if (!serverVersion.isEmpty() && versionChecker != null) {
            versionChecker.setServerVersion(serverVersion);
        }
    }

    /**
     * Empty segments count as 0, so "1..2" is read as 1, 0, 2. A non-numeric segment throws
     * NumberFormatException to the caller.
     */
    private int parseIntOrZero(String value) {
        return !value.isEmpty() ? Integer.parseInt(value) : 0;
    }

    /**
     * Provides Mqtt callback
     *
     * @param username
     * @param password
     * @return Mqtt callback
     */
    private MqttCallback subscribeToNotificationCallback(final String username, final String password) {
        Logger.log(LOG_TAG, "HandshakeManager.subscribeToNotificationCallback begins");
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Logger.log(LOG_TAG, "HandshakeManager.subscribeToNotificationCallback connectionLost");
                cleanupFinalAckSession();
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                Logger.log(LOG_TAG, "HandshakeManager.subscribeToNotificationCallback messageArrived");
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                if (isConnecting()) {
                    cleanupFinalAckSession();
                    subscribeToNotifications(username, password);
                }
            }

        };
    }

    /**
     * Returns false when version is null or releaseVersion is empty. Identical strings count as at
     * least equal, and anything else goes through the numeric part-by-part comparison.
     */
    private boolean isVersionAtLeast(String version, String releaseVersion) {
        boolean isGreaterVersion = false;
        if (version != null && !releaseVersion.isEmpty()) {
            if (version.equals(releaseVersion))
                isGreaterVersion = true;
            else
                isGreaterVersion = isVersionGreater(version, releaseVersion);
        }
        return isGreaterVersion;
    }

    /**
     * Compares and verifies if its a newer version
     *
     * @param version
     * @param releaseVersion
     * @return yes if newer / else returns false
     */
    private boolean isVersionGreater(String version, String releaseVersion) {
        boolean isGreaterVersion = false;
        try {
            String[] versionArray = version.split("\\.");
            String[] releaseVersionArray = releaseVersion.split("\\.");
            // Part by part as numbers; a missing part counts as 0
            for (int i = 0; i < Math.max(versionArray.length, releaseVersionArray.length); i++) {
                int versionPart = i < versionArray.length ? parseIntOrZero(versionArray[i]) : 0;
                int releasePart = i < releaseVersionArray.length ? parseIntOrZero(releaseVersionArray[i]) : 0;
                if (versionPart != releasePart) {
                    isGreaterVersion = versionPart > releasePart;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.log(LOG_TAG, "Exception :: " + e.getMessage());
        }
        return isGreaterVersion;
    }

     /**
      * Final step: connects the shared NotifierConnection with the device credentials. It
      * subscribes to every subtopic under the user's role and to the taken topic; for role "nurse"
      * these are notifier/notification/nurse/# and notifier/notification/taken.
      */
     private void subscribeToNotifications(final String username, final String password) {
         if (isConnecting()) {

            String subscribedTopic = "notifier/notification";
            Logger.log(LOG_TAG, "================== Final Subscription Stated ========================");

            Logger.log(LOG_TAG, "HandshakeManager::subscriberToNotification");
            NotifierConnection notifierConnection = NotifierConnection.getInstance();
            Logger.log(LOG_TAG, " subscribeToNotification username ? ");
            Logger.log(LOG_TAG, " subscribeToNotification password ? ");
            if (notifierConnection != null) {
                notifierConnection.connect(brokerUrl, username, password, context, true);

                // The role comes from SessionHolder, which updateUserProfile set from the
                // commission response before this step was reached.
                String[] subscribedTopics = {subscribedTopic + "/" + SessionHolder.getInstance().getUserRole()+ "/#", subscribedTopic + "/taken"};
                notifierConnection.setListener(sessionListener);
                notifierConnection.subscribe(subscribedTopics);

            }
             if(getAppClassName().equals(context.getResources().getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS))){
                 requestForwardNotificationSupport();
             }

        }
    }

    /**
     * Each cleanup detaches the callbacks before cleanup() and then nulls the field. The session's
     * own callback calls these methods too, and a second call does nothing.
     */
    private void cleanupServerVersionSession() {
        if (serverVersionSession != null) {
            Logger.log(LOG_TAG, "cleanup serverVersionCallback ");
            serverVersionSession.setSubscriberCallback(null);
            serverVersionSession.setPublisherCallback(null);
            serverVersionSession.cleanup();
            serverVersionSession = null;
        }
    }

    private void cleanupServerCrtSession() {
        if (serverCrtSession != null) {
            Logger.log(LOG_TAG, "cleanup serverCrtHandshakeCleanup ");
            serverCrtSession.setSubscriberCallback(null);
            serverCrtSession.setPublisherCallback(null);
            serverCrtSession.cleanup();
            serverCrtSession = null;
        }
    }

    private void cleanupDeviceIdSession() {
        if (deviceIdSession != null) {
            Logger.log(LOG_TAG, "cleanup deviceIDValidationHandshakeCleanup");
            deviceIdSession.setSubscriberCallback(null);
            deviceIdSession.setPublisherCallback(null);
            deviceIdSession.cleanup();
            deviceIdSession = null;
        }
    }

    private void cleanupClientCrtSession() {
        if (clientCrtSession != null) {
            Logger.log(LOG_TAG, "cleanup clientCrtHandshakeCleanup");
            clientCrtSession.setSubscriberCallback(null);
            clientCrtSession.setPublisherCallback(null);
            clientCrtSession.cleanup();
            clientCrtSession = null;
        }
    }

    private void cleanupFinalAckSession() {
        if (finalAckSession != null) {
            Logger.log(LOG_TAG, "cleanup finalAckHandshakeCleanup");
            finalAckSession.setPublisherCallback(null);
            finalAckSession.cleanup();
            finalAckSession = null;
        }
    }

    private void cleanupDisconnectSession() {
        if (disconnectSession != null) {
            Logger.log(LOG_TAG, "cleanup disconnectHandshakeCleanup");
            disconnectSession.setPublisherCallback(null);
            disconnectSession.cleanup();
            disconnectSession = null;
        }
    }

    private void cleanupForwardSupportSession() {
        if (forwardSupportSession != null) {
            Logger.log(LOG_TAG, "cleanup disconnectHandshakeCleanup");
            forwardSupportSession.setPublisherCallback(null);
            forwardSupportSession.cleanup();
            forwardSupportSession = null;
        }
    }

    /**
     * Checks that the connect this handshake serves is still pending; a cancel (DISCONNECTING)
     * stops the steps
     *
     * @return true if the connection monitor reports a connect in progress
     */
    private boolean isConnecting() {
        // With no monitor, every step guard returns false, so no handshake step runs before
        // connect() or initHealthCheck().
        return connectionMonitor != null ? connectionMonitor.isConnecting() : false;
    }

    /**
     * Provides Mqtt callback
     *
     * @return Mqtt callback
     */
    private MqttCallback serverCrtCallback() {
        Logger.log(LOG_TAG, "HandshakeManager.serverCrtCallback begins ");
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Logger.log(LOG_TAG, "HandshakeManager.serverCrtCallback connectionLost");
                cleanupServerCrtSession();
            }

            @Override
            public void messageArrived(String topic, final MqttMessage mqttMessage) throws Exception {
                Logger.log(LOG_TAG, "HandshakeManager.serverCrtCallback messageArrived Sate : " + connectionMonitor.getState().name());
                Logger.log(LOG_TAG, "HandshakeManager.serverCrtCallback messageArrived mqttMessage : " + mqttMessage);
                if (isConnecting()) {
                    // Storing the certificate sets serverCertHash, which the device-id step needs
                    // for its fallback certificate alias, so it must come before
                    // startDeviceIdHandshake().
                    storeServerCertificate(mqttMessage);
                    cleanupServerCrtSession();
                    onHandshakeCompleted();
                    Logger.log(LOG_TAG, "================== Handshake 1 Completed ========================");
                    startDeviceIdHandshake();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.log(LOG_TAG, "HandshakeManager.serverCrtCallback deliveryComplete");
            }

        };
    }

    /**
     * Fired after the version reply and again after the server-certificate step when that step
     * runs. It is suppressed once the monitor reports DISCONNECTING.
     */
    private void onHandshakeCompleted() {
        if (connectionMonitor != null && connectionMonitor.getState() != ConnectionManager.ConnectionState.DISCONNECTING) {
            HandshakeCallbackHolder.getInstance().fire();
        }
    }

    private void startServerCrtHandshake() {
        if (serverCrtSession != null && isConnecting()) {
            Logger.log(LOG_TAG, "================== Handshake 1 started ========================");
            serverCrtSession.connect(brokerUrl, context, false, "client_handshake_1_");
            serverCrtSession.setSubscribeConfig("notifier/hello/response", "notifier_hello", "hello_notifier");
            serverCrtSession.setPublishConfig("notifier/hello/request", "notifier_hello", "hello_notifier");
            serverCrtSession.setSubscriberCallback(serverCrtCallback());
            serverCrtSession.setListener(sessionListener);
            serverCrtSession.subscribe("Hello");
        }
    }


    /**
     * Publishes forward notification support state to the server
     */
    private void publishForwardSupportTopic() {
        if (forwardSupportSession == null) {
            forwardSupportSession = new Handshake();
        }
        Logger.log(LOG_TAG, "HandshakeManager::publishForwardSupportTopic");
        forwardSupportSession.connect(brokerUrl, context, true, "fwd_notification_check_");
        forwardSupportSession.setPublishConfig("notifier/forwardnotification/support", "notifier_forward_notification", "notifier_notification_forward");
        forwardSupportSession.setPublisherCallback(forwardSupportCallback());
        forwardSupportSession.setListener(sessionListener);
        forwardSupportSession.publish(deviceId);

    }

    /**
     * Entry step: sends the fixed app version and waits on the version response topic. Its own
     * listener starts the server-certificate step when the connection is refused as not
     * authorized.
     */
    private void requestServerVersion() {
        if (serverVersionSession != null && isConnecting()) {
            Logger.log(LOG_TAG, "================== requestForServerVersion started ========================");
            serverVersionSession.connect(brokerUrl, context, false, "client_serverversion_handshake_1_");
            serverVersionSession.setSubscribeConfig("notifier/service/version/response", "notifier_service", "service_notifier");
            serverVersionSession.setPublishConfig("notifier/service/version/request", "notifier_service", "service_notifier");
            serverVersionSession.setSubscriberCallback(serverVersionCallback());
            serverVersionSession.setListener(serverVersionListener());
            JSONObject appVersion = new JSONObject();
            try {
                appVersion.put("APP_VERSION", "01.00.00.05");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.log(LOG_TAG, "requestForServerVersion:appVersionResponse:  " + appVersion);

            serverVersionSession.subscribe(appVersion.toString());
        }
    }

    private ConnectionListener serverVersionListener() {
        return new ConnectionListener() {
            @Override
            public void onConnected() {

            }


            @Override
            public void onError(String errorMessage) {

                // This exact error text is matched literally. Any other error is ignored by this
                // listener.
                if (errorMessage.equals("NOT AUTHORIZED TO CONNECT")) {
                    startServerCrtHandshake();
                }
            }

            @Override
            public void onDisconnected() {
                //No action done here as per current requirements
            }

            @Override
            public void onReconnecting() {
                //No action done here as per current requirements
            }

            @Override
            public void onLogout() {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements"+"onSessionExpired HandshakeManager");
            }
        };
    }

    /**
     * Provides Mqtt callback
     *
     * @return Mqtt callback
     */

    private MqttCallback serverVersionCallback() {
        Logger.log(LOG_TAG, "HandshakeManager.serverVersionCallback begins");

        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                cleanupServerVersionSession();
                Logger.log(LOG_TAG, "HandshakeManager.serverVersionCallback.connectionLost");

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                cleanupServerVersionSession();
                Logger.log(LOG_TAG, "HandshakeManager.serverVersionCallback.deliveryComplete");
            }

            // The next handshake step is started from processServerResponse before this session is
            // closed. A malformed reply throws before completion is signalled or the session is
            // cleaned up.
            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {

                String responseMsg = mqttMessage.toString();
                Logger.log(LOG_TAG, "HandshakeManager.serverVersionCallback.messageArrived" + " responseMsg" + responseMsg);

                processServerResponse(responseMsg);
                onHandshakeCompleted();
                cleanupServerVersionSession();
            }

        };
    }

    /**
     * Provides Mqtt callback
     *
     * @return Mqtt callback
     */
    private MqttCallback deviceIdValidationCallback() {
        Logger.log(LOG_TAG, "HandshakeManager.deviceIDValidationCallback begins");
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                cleanupDeviceIdSession();
                Logger.log(LOG_TAG, "HandshakeManager.deviceIDValidationCallback connectionLost");
            }

            @Override
            public void messageArrived(String topic, final MqttMessage mqttMessage) throws Exception {
                Logger.log(LOG_TAG, "HandshakeManager.deviceIDValidationCallback messageArrived" + isConnecting());
                if (!isConnecting())
                    return;

                String responseMsg = mqttMessage.toString();
                Logger.log(LOG_TAG, "HandshakeManager.deviceIDValidationCallback responseMsg" + responseMsg);
                JSONObject jsonMsg = new JSONObject(responseMsg);
                // All four keys are required. A missing key throws JSONException out of
                // messageArrived before any state changes.
                String responseCode = jsonMsg.getString("COMMISSION_RESPONSE");
                String ipAddress = jsonMsg.getString("IP_ADDRESS");
                String nickName = jsonMsg.getString("NICK_NAME");
                String userRole = jsonMsg.getString("USER_ROLE");

                Logger.log(LOG_TAG, "================== Handshake 2 Completed ========================");
                if (ipAddress != null && ipAddress.compareTo(clientIpAddress) == 0) {
                    cleanupDeviceIdSession();
                    updateUserProfile(nickName,userRole);
                    // A non-numeric COMMISSION_RESPONSE throws here, after the session was closed
                    // and the profile updated. Codes outside 0 to 4 end the chain without a
                    // listener call.
                    int code = Integer.parseInt(responseCode);
                    Logger.log(LOG_TAG, " deviceIDValidationCallback messageArrived Response code  : " + code);
                    // 0: request a new client certificate, 1 and 4: reuse the stored one, 2 and 3: errors
                    switch (code) {
                        case 0:
                            requestClientCertificate();
                            break;
                        case 1:
                        case 4:
                            subscribeWithClientCertificate();
                            break;
                        case 2:
                            sessionListener.onError(context.getResources().getString(AppResources.AppStringResources.ERROR_CODE_2_MESSAGE));
                            break;
                        case 3:
                            sessionListener.onError(context.getResources().getString(AppResources.AppStringResources.ERROR_CODE_3_MESSAGE));
                            break;
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.log(LOG_TAG, " deliveryComplete  ");
            }

            // Does nothing when no stored certificate was found at request time, so codes 1 and 4
            // rely on getClientCertificate() having succeeded.
            private void subscribeWithClientCertificate() {
                if (clientCertificate != null)
                    subscribeToNotifications(DeviceId.getDeviceTag(), clientCertificate);
            }

        };
    }

    private String getAppClassName() {
        return AppInfoHelper.getInstance(context).getAppClassName();
    }

    private MqttCallback forwardSupportCallback(){
        Logger.log(LOG_TAG, "HandshakeManager.publishForwardSupportCallback begins");
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Logger.log(LOG_TAG, "HandshakeManager::connectionLost Handshake publishForwardSupportCallback .");
                cleanupForwardSupportSession();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                Logger.log(LOG_TAG, "HandshakeManager::publishForwardSupportCallback:messageArrived");
                cleanupForwardSupportSession();
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.log(LOG_TAG, "HandshakeManager::publishForwardSupportCallback Handshake deliveryComplete .");
                cleanupForwardSupportSession();
            }

        };
    }

    /**
     * Fallback lookup under client_<serverCertHash>. When the server identifier is known, a found
     * certificate is moved to client_<deviceId>. If that alias is absent, the broker-URL alias is
     * tried through resolveClientCertificate.
     */
    private String getClientCertificateForUpgrade() {
        String clientCertificate = null;
        if (serverCertHash != null) {
            String clientCertificateKey = "client_" + serverCertHash;
            Logger.log(LOG_TAG, "getClientCertificate During Upgrade client key : " + clientCertificateKey);
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
            if (keyStoreManager.containsAlias(clientCertificateKey)) {
                Certificate certificate = keyStoreManager.getCertificate(clientCertificateKey);
                if (serverIdentifier != null) {
                    keyStoreManager.deleteAlias(clientCertificateKey);
                    keyStoreManager.addCertificate(certificate, "client_" + deviceId);
                }
                if (certificate != null)
                    clientCertificate = encodePem(certificate);
            } else {
                clientCertificate = resolveClientCertificate(clientCertificate, keyStoreManager);
            }
        }
        return clientCertificate;
    }

    /**
     * Retrieves client certificate from keystore
     *
     * @return client certificate
     */
    private String getClientCertificate() {
        String clientCertificate = null;
        if (serverIdentifier != null) {
            String clientCertificateKey = "client_" + deviceId;
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
            if (keyStoreManager.containsAlias(clientCertificateKey)) {
                Certificate certificate = keyStoreManager.getCertificate(clientCertificateKey);
                if (certificate != null)
                    clientCertificate = encodePem(certificate);
            }
        }
        if (clientCertificate == null)
            clientCertificate = getClientCertificateForUpgrade();
        if (clientCertificate == null)
            Logger.log(LOG_TAG, "Unable to fetch client certificate");
        return clientCertificate;
    }

    /**
     * Encodes certificate to a pem string
     *
     * @param certificate
     * @return certificate
     */
    public String encodePem(Certificate certificate) {
        String certText = null;
        try {
            certText = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT).replaceAll("\n", "").replaceAll("(.{64})", "$1\n") + "\n-----END CERTIFICATE-----\n";
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return certText;
    }

    /**
     * Clean-up connection handshake
     */
    public void cleanup() {
        Logger.log(LOG_TAG, "HandshakeManager::cleanup()");
        cleanupServerCrtSession();
        cleanupDeviceIdSession();
        cleanupClientCrtSession();
        cleanupFinalAckSession();
        cleanupDisconnectSession();
        cleanupServerVersionSession();
    }

    /**
     * Initializes the handshake state for a connection to the notifier module
     *
     * @param context
     * @param brokerUrl
     * @param listener
     */
    public void connect(Context context, String brokerUrl, ConnectionListener listener) {
        this.context = context;
        this.brokerUrl = brokerUrl;
        serverIdentifier = null;
        serverCertHash = null;
        clientCertificate = null;
        deviceId = DeviceId.getDeviceTag();
        connectionMonitor = LocalConnectionManager.getInstance(context);
        deviceIdSession = new Handshake();
        serverCrtSession = new Handshake();
        healthCheckSession = new Handshake();
        serverVersionSession = new Handshake();
        forwardSupportSession = new Handshake();
        this.sessionListener = listener;
        // getLocalIpAddress() reads the context field, so it has to run after that field is set
        // above.
        clientIpAddress = getLocalIpAddress();
    }

    public void initHealthCheck(Context context, String brokerUrl, MessageListener listener) {
        this.context = context;
        this.brokerUrl = brokerUrl;
        connectionMonitor = LocalConnectionManager.getInstance(context);
        healthCheckSession = new Handshake();
        healthCheckListener = listener;

    }

    public void startServerVersionCheck() {
        requestServerVersion();
    }

    /**
     * The six-character UUID prefix goes into the client id, the response topic and the request's
     * UNIQUE_ID. It is set before buildHealthCheckRequest() reads it, so each check listens only
     * for its own reply.
     */
    public void startHealthCheck(Context context, String brokerUrl, ConnectionListener listener) {
        this.context = context;
        this.sessionListener = listener;
        randomUuid = UUID.randomUUID().toString();
        shortUuid = randomUuid.substring(0, 6);
        this.brokerUrl = brokerUrl;
        healthCheckSession = new Handshake();
        String subscribeTopic = "notifier/healthcheck/response/" + shortUuid;
        if (healthCheckSession != null) {
            Logger.log("HealthCheck", "================== Handshake 1 started ========================");

            healthCheckSession.connect(brokerUrl, this.context, false, "client_handshake_1_"+ shortUuid);
            healthCheckSession.setSubscribeConfig(subscribeTopic, "notifier_healthcheck", "notifier_healthcheck");
            healthCheckSession.setPublishConfig("notifier/healthcheck/request", "notifier_healthcheck", "notifier_healthcheck");

            healthCheckSession.setSubscriberCallback(healthCheckCallback());
            healthCheckSession.setListener(sessionListener);
            healthCheckSession.subscribe(buildHealthCheckRequest());
        }
    }

    /**
     * Cancel connection handshake
     */
    public void cancelConnection() {

        if (disconnectSession == null)
            disconnectSession = new Handshake();

        Logger.log(LOG_TAG, "HandshakeManager::publishCancelTopic");
        disconnectSession.connect(brokerUrl, context, true, "client_handshake_disconnect_");
        disconnectSession.setPublishConfig("notifier/connection/cancel", "notifier_client_cancel", "client_connection_cancel");
        disconnectSession.setPublisherCallback(disconnectCallback());
        disconnectSession.setListener(new ConnectionListener() {
            @Override
            public void onDisconnected() {
                Logger.log(LOG_TAG, "HandshakeManger:publishCancelTopic:onDisconnected");
            }


            @Override
            public void onError(String errorMessage) {
                Logger.log(LOG_TAG, "HandshakeManger:publishCancelTopic:onError");
                sessionListener.onReconnecting();
            }

            @Override
            public void onConnected() {
                Logger.log(LOG_TAG, "HandshakeManger:publishCancelTopic:onConnected");
            }

            @Override
            public void onReconnecting() {
                Logger.log(LOG_TAG, "HandshakeManger:publishCancelTopic:onCancelled");
            }

            @Override
            public void onLogout() {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements"+"onSessionExpired HandshakeManager");
            }
        });
        disconnectSession.publish(deviceId);

    }


    /**
     * Retrieves the local ip address
     *
     * @return the ip address
     */
    public String getLocalIpAddress() {
        String ipAddress = null;
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            ipAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                    (ip & 0xff), (ip >> 8 & 0xff)
                    , (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff));
        } catch (Exception e) {
            //No action need to be performed when the Exception occurs
        }
        return ipAddress;
    }

    public void cleanupHealthCheck() {
        if (healthCheckSession != null) {
            Logger.log(LOG_TAG, "cleanup healthCheckConnectionCleanUp");
            healthCheckSession.cleanup();
            healthCheckSession = null;
        }
    }

    /**
     * Build Health check request
     *
     * @return the request as JSON text
     */
    public String buildHealthCheckRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UNIQUE_ID",shortUuid);
            jsonObject.put("HEALTH_CHECK_REQUEST","Health check request from client");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
