/*
 * Stand-in for the Edge device (Edge Box or UCP) that the watch logs in to, for tests
 * and runs on this machine: its REST API over HTTPS on 127.0.0.1, port 443 (the app builds
 * https://<ip>/... on the implicit port; the user types the IP only), with its own self-signed
 * certificate in edge-device.p12 (SAN IP:127.0.0.1), which the app fetches and trusts on first
 * use; and its MQTT push on a broker (moquette) on 127.0.0.1:51883. Every reply is computed from
 * the request and the device's state: sessions, registered watches and notifications.
 */
package com.siemens.notifier.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Edge device on 127.0.0.1. Start it, let the app log in (the user types 127.0.0.1 and the
 * user name and password given here), then drive it: add or change notifications, push one, and
 * read what the app did (registered watches, accepted notifications).
 */
public class EdgeDeviceStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int HTTPS_PORT = 443;
    public static final int MQTT_PORT = 51883;
    static final File KEYSTORE = new File("stubs/servers/com/siemens/notifier/standin/edge-device.p12");
    static final String KEYSTORE_PASSWORD = "standin";

    private static final String API = "/device/edge/b.service/api";
    private static final Pattern NOTIFICATION = Pattern.compile("/notifierp?/NotificationService/Notifications/([^/]+)/(accept/)?");

    private final String userName;
    private final String password;
    /** How long a login's token holds, in ms; the login reply tells the app the same end time. */
    private volatile long sessionLifetime = 3600_000L;
    /** False for a device whose API lacks the certificate calls (both answer 404). */
    private volatile boolean certificateServed = true;
    private final AtomicInteger refusedCertificateCalls = new AtomicInteger();

    /** Tokens issued: token to [user, end of the session in epoch ms]. */
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();
    /** Registered watches: registration token (the watch id) to device name. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final List<String> accepted = new CopyOnWriteArrayList<>();
    /** Notifications by id, with the delta id of their last change. */
    private final Map<String, JSONObject> notifications = new LinkedHashMap<>();
    private final Map<String, Integer> changedAt = new LinkedHashMap<>();
    private int deltaId;

    private HttpsServer https;
    private Server broker;

    public EdgeDeviceStandIn(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        Properties props = new Properties();
        props.setProperty("host", HOST);
        props.setProperty("port", String.valueOf(MQTT_PORT));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props));

        https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "edge-device-standin");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/", this::handle);
        https.start();
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
    }

    /** Sessions started from now on end after this many ms (an ended session gets 401). */
    public void setSessionLifetime(long millis) {
        sessionLifetime = millis;
    }

    /** Adds a notification (type 1 alert, 2 warning, 3 information) or changes its text; it is open and not accepted. */
    public synchronized void putNotification(String id, int typeId, String text) {
        JSONObject n = notifications.get(id);
        try {
            if (n == null) {
                n = new JSONObject();
                n.put("notificationId", id);
                n.put("notificationConfigurationId", "config-" + typeId);
                n.put("notificationSource", "Edge device stand-in");
                n.put("assetId", "asset-1");
                n.put("groups", new JSONArray());
                n.put("timestamp", now());
                n.put("acceptState", "false");
                n.put("acceptUser", JSONObject.NULL);
                n.put("acceptTime", JSONObject.NULL);
                n.put("removeUser", JSONObject.NULL);
                n.put("clearTime", JSONObject.NULL);
                notifications.put(id, n);
            }
            n.put("notificationTypeId", typeId);
            n.put("eventText", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        changedAt.put(id, ++deltaId);
    }

    /** Publishes the push message of a notification to every registered watch's topic. */
    public void push(String id) throws JSONException {
        JSONObject message = new JSONObject();
        synchronized (this) {
            JSONObject n = notifications.get(id);
            message.put("notificationId", id);
            message.put("notificationTypeId", String.valueOf(n.getInt("notificationTypeId")));
            message.put("body", n.getString("eventText"));
        }
        for (String watchId : devices.keySet()) {
            broker.internalPublish(MqttMessageBuilders.publish()
                    .topicName("/Notifier/Notification/" + watchId)
                    .qos(MqttQoS.AT_LEAST_ONCE)
                    .retained(false)
                    .payload(Unpooled.copiedBuffer(message.toString().getBytes(StandardCharsets.UTF_8)))
                    .build(), "edge-device");
        }
    }

    public void setCertificateServed(boolean served) {
        certificateServed = served;
    }

    /** How many certificate calls were answered 404 (see setCertificateServed). */
    public int refusedCertificateCalls() {
        return refusedCertificateCalls.get();
    }

    /** Registered watches: watch id to device name. */
    public Map<String, String> registeredDevices() {
        return new LinkedHashMap<>(devices);
    }

    /** How many sessions still hold (their tokens are accepted). */
    public long openSessions() {
        return sessions.values().stream().filter(s -> System.currentTimeMillis() < (long) s[1]).count();
    }

    /** Ids of the notifications accepted through the API, in order. */
    public List<String> acceptedIds() {
        return new ArrayList<>(accepted);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (!certificateServed && path.endsWith("certificate")) {
                refusedCertificateCalls.incrementAndGet();
                send(exchange, 404, "{}");
            } else if (method.equals("GET") && (path.equals(API + "/v1/certificate")
                    || path.equals(API + "/settings/system/getcertificate"))) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(KEYSTORE)) {
                    keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
                }
                send(exchange, 200, keyStore.getCertificate("edge-device").getEncoded());
            } else if (method.equals("POST") && path.equals(API + "/v1/login/direct")) {
                JSONObject body = body(exchange);
                String token = login(body.optString("username"), body.optString("password"));
                if (token == null) {
                    // The device answers a refused login with 500, which the app shows as invalid credentials.
                    send(exchange, 500, "{}");
                } else {
                    long expiresIn = (long) sessions.get(token)[1];
                    send(exchange, 200, new JSONObject().put("data",
                            new JSONObject().put("access_token", token).put("expires_in", expiresIn)).toString());
                }
            } else if (method.equals("POST") && path.equals(API + "/authlogin/userlogin")) {
                JSONObject body = body(exchange);
                String token = login(body.optString("email"), body.optString("password"));
                send(exchange, token == null ? 500 : 200, token == null ? "{}" : new JSONObject().put("data", token).toString());
            } else {
                String token = session(exchange);
                if (token == null) {
                    send(exchange, 401, "{}");
                } else {
                    handleSession(exchange, method, path, token);
                }
            }
        } catch (Exception e) {
            send(exchange, 500, "{}");
        }
    }

    private void handleSession(HttpExchange exchange, String method, String path, String token) throws Exception {
        Matcher m = NOTIFICATION.matcher(path);
        if (method.equals("GET") && (path.equals(API + "/v1/logout") || path.equals(API + "/logout"))) {
            sessions.remove(token);
            send(exchange, 200, "{}");
        } else if (method.equals("POST") && path.matches("/notifierp?/UserManager/DeviceRegistration/(Register|Unregister)")) {
            JSONObject body = body(exchange);
            if (path.endsWith("/Register")) {
                devices.put(body.getString("registrationToken"), body.optString("deviceName"));
            } else {
                devices.remove(body.getString("registrationToken"));
            }
            send(exchange, 200, "{}");
        } else if (method.equals("GET") && path.matches("/notifierp?/NotificationService/Notifications/")) {
            send(exchange, 200, list(exchange.getRequestURI().getQuery()));
        } else if (m.matches() && (method.equals("GET") && m.group(2) == null || method.equals("PUT") && m.group(2) != null)) {
            synchronized (this) {
                JSONObject n = notifications.get(m.group(1));
                if (n == null) {
                    send(exchange, 404, "{}");
                } else if (m.group(2) == null) {
                    send(exchange, 200, n.toString());
                } else if (!n.getString("acceptState").equals("false")) {
                    send(exchange, 400, new JSONObject().put("errorCode", 13).toString());
                } else {
                    n.put("acceptState", "true");
                    n.put("acceptUser", sessions.get(token)[0]);
                    n.put("acceptTime", now());
                    changedAt.put(m.group(1), ++deltaId);
                    accepted.add(m.group(1));
                    send(exchange, 200, n.toString());
                }
            }
        } else {
            send(exchange, 404, "{}");
        }
    }

    /** The notifications changed after the delta id in the query (all without one), and the newest delta id. */
    private synchronized String list(String query) throws JSONException {
        int since = 0;
        if (query != null && query.startsWith("lastDeltaId=")) {
            since = Integer.parseInt(query.substring("lastDeltaId=".length()));
        }
        JSONArray changed = new JSONArray();
        for (Map.Entry<String, Integer> e : changedAt.entrySet()) {
            if (e.getValue() > since) {
                changed.put(notifications.get(e.getKey()));
            }
        }
        return new JSONObject().put("lastDeltaId", String.valueOf(deltaId)).put("notifications", changed).toString();
    }

    private String login(String user, String pass) {
        if (!userName.equals(user) || !password.equals(pass)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Object[]{user, System.currentTimeMillis() + sessionLifetime});
        return token;
    }

    /** The token the request carries (Authorization, or the authToken cookie), if its session holds. */
    private String session(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (token == null && cookie != null && cookie.startsWith("authToken=")) {
            token = cookie.substring("authToken=".length());
        }
        Object[] session = token != null ? sessions.get(token) : null;
        return session != null && System.currentTimeMillis() < (long) session[1] ? token : null;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
