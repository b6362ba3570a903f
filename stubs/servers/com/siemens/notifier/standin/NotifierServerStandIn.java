/*
 * Stand-in for the notifier server (the watch app's local server), for tests and
 * runs on this machine: a real MQTT broker (moquette) on 127.0.0.1, port 1883 plain and 8883 TLS
 * with the certificate in standin-server.jks (the same one as src/main/assets/server.crt, SAN
 * IP:127.0.0.1), and a responder that answers the app's requests from what they carry.
 */
package com.siemens.notifier.standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notifier server on 127.0.0.1. Start it, let the app connect (the user types 127.0.0.1), then
 * drive it: publish alarms and take-overs, and read what the app published from received().
 */
public class NotifierServerStandIn {

    public static final String HOST = "127.0.0.1";
    static final File KEYSTORE = new File("stubs/servers/com/siemens/notifier/standin/standin-server.jks");
    static final String KEYSTORE_PASSWORD = "standin";

    /** Version reported by the version request and the health check; below 1.0.2.0 the app takes the hello path. */
    public volatile String version = "1.0.3.0";
    /** Role given to every watch on commissioning; its alarms go to notifier/notification/<role>/alarms. */
    public volatile String role = "operator";
    /** Nick names by device id (device_xxxxxx); a watch not named here gets "Watch xxxxxx". */
    public final Map<String, String> nickNames = new ConcurrentHashMap<>();
    /** Device ids whose commissioning is refused, with the response code sent (2 or 3). */
    public final Map<String, Integer> refusedDevices = new ConcurrentHashMap<>();

    /** Watches commissioned so far: device id to [nick name, role]. */
    private final Map<String, String[]> watches = new ConcurrentHashMap<>();
    /** Client certificates issued, by device id. */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final List<String[]> received = new CopyOnWriteArrayList<>();
    private final String uid = UUID.randomUUID().toString();
    private final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private Server broker;
    private MqttAsyncClient responder;
    private X509Certificate serverCertificate;
    private PrivateKey serverKey;

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        serverCertificate = (X509Certificate) keyStore.getCertificate("server");
        serverKey = (PrivateKey) keyStore.getKey("server", KEYSTORE_PASSWORD.toCharArray());

        Properties props = new Properties();
        props.setProperty("host", HOST);
        props.setProperty("port", "1883");
        props.setProperty("ssl_port", "8883");
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("jks_path", KEYSTORE.getAbsolutePath());
        props.setProperty("key_store_password", KEYSTORE_PASSWORD);
        props.setProperty("key_manager_password", KEYSTORE_PASSWORD);
        broker = new Server();
        broker.startServer(new MemoryConfig(props));

        responder = new MqttAsyncClient("tcp://" + HOST + ":1883", "notifier_server_standin", new MemoryPersistence());
        responder.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                received.add(new String[]{topic, payload});
                try {
                    answer(topic, payload);
                } catch (Exception e) {
                    System.out.println("Notifier server stand-in: no answer to " + topic + ": " + e);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        // A broker started right after another one stopped in this JVM now and then drops the
        // first connection (EOF before the subscription is granted): the responder tries again.
        for (int attempt = 1; ; attempt++) {
            try {
                responder.connect(options).waitForCompletion(10000);
                responder.subscribe("#", 2).waitForCompletion(10000);
                return;
            } catch (MqttException e) {
                if (attempt == 3) {
                    throw e;
                }
                System.out.println("Notifier server stand-in: responder connect failed, trying again: " + e);
                if (responder.isConnected()) {
                    responder.disconnectForcibly(1000, 1000);
                }
                Thread.sleep(500);
            }
        }
    }

    public void stop() {
        try {
            if (responder != null) {
                responder.disconnectForcibly(1000, 1000);
                responder.close();
            }
        } catch (Exception e) {
            System.out.println("Notifier server stand-in: responder stop: " + e);
        }
        responder = null;
        if (broker != null) {
            broker.stopServer();
        }
        broker = null;
    }

    /** Answers one request; every other topic is only recorded. */
    private void answer(String topic, String payload) throws Exception {
        String[] level = topic.split("/");
        if (topic.equals("notifier/service/version/request")) {
            JSONObject serverId = new JSONObject().put("DATE", date).put("NOTIFIER_UID", uid).put("NOTIFIER_VERSION", version);
            publish("notifier/service/version/response", new JSONObject().put("NOTIFIER_SERVER_ID", serverId)
                    .put("NOTIFIER_CLIENT_ID", new JSONObject(payload).getString("APP_VERSION")).toString());
        } else if (topic.equals("notifier/hello/request")) {
            publish("notifier/hello/response", pem(serverCertificate.getEncoded()));
        } else if (topic.equals("notifier/connection/request")) {
            publish("notifier/connection/response", commission(new JSONObject(payload)).toString());
        } else if (level.length == 4 && topic.startsWith("notifier/session/") && level[3].equals("request")
                && level[2].equals(payload) && watches.containsKey(payload)) {
            String certificate = issueClientCertificate(payload);
            issued.put(payload, certificate);
            publish("notifier/session/" + payload + "/response", certificate);
        } else if (topic.equals("notifier/healthcheck/request")) {
            String uniqueId = new JSONObject(payload).getString("UNIQUE_ID");
            publish("notifier/healthcheck/response/" + uniqueId,
                    new JSONObject().put("HEALTH_CHECK_RESPONSE", "Response").put("NOTIFIER_VERSION", version).toString());
        } else if (topic.equals("notifier/forwardnotification/list/request")) {
            JSONObject request = new JSONObject(payload);
            String asker = request.getString("UNIQUE_ID");
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String[]> watch : watches.entrySet()) {
                if (!watch.getKey().equals(asker) && watch.getValue()[1].equals(request.optString("USER_ROLE"))) {
                    list.put(new JSONObject().put("NICK_NAME", watch.getValue()[0]).put("UNIQUE_ID", watch.getKey()));
                }
            }
            publish("notifier/forwardnotification/list/response/" + asker,
                    new JSONObject().put("FORWARD_NOTIFICATION_RES", list.toString()).toString());
        }
    }

    /**
     * Device commissioning: a refused device gets its code; a device that sends back the certificate
     * issued to it gets 1 (reuse it); any other gets 0 (ask for a new one). IP_ADDRESS is echoed.
     */
    private JSONObject commission(JSONObject request) throws JSONException {
        String deviceId = request.getString("DEVICE_ID");
        String nickName = nickNames.getOrDefault(deviceId, "Watch " + deviceId.substring(deviceId.indexOf('_') + 1));
        Integer code = refusedDevices.get(deviceId);
        if (code == null) {
            String sent = request.optString("CLIENT_CERTIFICATE", "");
            code = issued.containsKey(deviceId) && body(issued.get(deviceId)).equals(body(sent)) ? 1 : 0;
            watches.put(deviceId, new String[]{nickName, role});
        }
        return new JSONObject().put("COMMISSION_RESPONSE", String.valueOf(code))
                .put("IP_ADDRESS", request.getString("IP_ADDRESS")).put("NICK_NAME", nickName).put("USER_ROLE", role);
    }

    /** A client certificate for the device (CN = device id), signed by the server's key. */
    private String issueClientCertificate(String deviceId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        tbs.setSignature(algorithm);
        tbs.setIssuer(X500Name.getInstance(serverCertificate.getSubjectX500Principal().getEncoded()));
        tbs.setSubject(new X500Name("CN=" + deviceId));
        long now = System.currentTimeMillis();
        tbs.setStartDate(new Time(new Date(now - 3600_000L)));
        tbs.setEndDate(new Time(new Date(now + 365 * 86400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(generator.generateKeyPair().getPublic().getEncoded()));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(serverKey);
        signature.update(certificate.getEncoded(ASN1Encoding.DER));
        return pem(new DERSequence(new ASN1Encodable[]{certificate, algorithm, new DERBitString(signature.sign())})
                .getEncoded(ASN1Encoding.DER));
    }

    private static String pem(byte[] der) {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(der) + "\n-----END CERTIFICATE-----\n";
    }

    private static String body(String pem) {
        return pem.replaceAll("-----[A-Z ]+-----|\\s", "");
    }

    /** Publishes a message as the server (QoS 2, not retained). */
    public void publish(String topic, String payload) throws Exception {
        responder.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 2, false);
    }

    /**
     * Publishes an alarm to a role's watches: state 1 new, 0 resolved; type 0 alert, 1 warning, else
     * information. Returns the payload sent.
     */
    public JSONObject publishAlarm(String role, String id, int state, int type, String title, String text) throws Exception {
        JSONObject alarm = new JSONObject().put("id", id).put("time", System.currentTimeMillis() / 1000)
                .put("state", state).put("type", type)
                .put("messages", new JSONArray().put(new JSONObject().put("language", title).put("text", text)));
        publish("notifier/notification/" + role + "/alarms", alarm.toString());
        return alarm;
    }

    /** Publishes that someone else took the notification over (notification type 0 alert, 1 warning). */
    public JSONObject publishTakeOver(String notificationId, String takenOverBy, int notificationType) throws Exception {
        JSONObject takeOver = new JSONObject().put("NOTIFICATION_ID", notificationId).put("TAKEN_OVER_BY", takenOverBy)
                .put("notification_type", notificationType).put("TAKEN_OVER_TIME", System.currentTimeMillis() / 1000)
                .put("IS_FORWARD_NOTIFICATION", 0);
        publish("notifier/notification/taken", takeOver.toString());
        return takeOver;
    }

    /**
     * Publishes, as the commissioned watch senderDeviceId does, a forward of a new notification to
     * the watch with the six-hex id targetWatchId, in the alarm format marked forwarded.
     */
    public JSONObject publishForwarded(String targetWatchId, String senderDeviceId, String id, int type, String title, String text) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject forward = new JSONObject().put("id", id).put("time", now).put("state", 1).put("type", type)
                .put("messages", new JSONArray().put(new JSONObject().put("language", title).put("text", text)))
                .put("IS_FORWARD_NOTIFICATION", 1).put("SENDER_DEVICE_ID", senderDeviceId)
                .put("SENDER_NICK_NAME", watches.get(senderDeviceId)[0]).put("FORWARDED_TIME", now);
        publish("notifier/forwardnotification/response/" + targetWatchId, forward.toString());
        return forward;
    }

    /** Messages seen on the broker whose topic matches the MQTT filter (+ and # allowed), oldest first: {topic, payload}. */
    public List<String[]> received(String topicFilter) {
        List<String[]> matching = new ArrayList<>();
        for (String[] message : received) {
            if (MqttTopic.isMatched(topicFilter, message[0])) {
                matching.add(message);
            }
        }
        return matching;
    }

    /**
     * Waits up to timeoutMillis for a message matching the filter whose payload contains
     * payloadPart (null: any) and returns that payload, or null. whileWaiting runs between checks (a
     * Robolectric test idles the main looper there).
     */
    public String awaitMessage(String topicFilter, String payloadPart, long timeoutMillis, Runnable whileWaiting) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (String[] message : received(topicFilter)) {
                if (payloadPart == null || message[1].contains(payloadPart)) {
                    return message[1];
                }
            }
            if (whileWaiting != null) {
                whileWaiting.run();
            }
            Thread.sleep(20);
        }
        return null;
    }
}
