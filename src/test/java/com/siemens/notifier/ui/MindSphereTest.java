/*
 * Runs the phone app's cloud connection, from its first screen, against a local server. It covers
 * tenant registration, the web login driven by hand through the WebView's client and JavaScript
 * bridge, and device registration with a messaging token. It also covers disconnect, reconnect and
 * logout from the detail screen, and notifications arriving by link or by push. setUp seeds one
 * user and points the app's stored API URL at the server before any screen starts. logIn is the
 * shared path to a logged-in phone, while get, redirectOf and query play a browser's part in the
 * login.
 */
package com.siemens.notifier.ui;

import static com.siemens.notifier.WatchTestSupport.await;
import static com.siemens.notifier.WatchTestSupport.next;
import static com.siemens.notifier.WatchTestSupport.text;
import static com.siemens.notifier.ui.PhoneLocalConnectionTest.confirm;
import static com.siemens.notifier.ui.PhoneLocalConnectionTest.openConnection;
import static com.siemens.notifier.ui.PhoneMainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.siemens.notifier.R;
import com.siemens.notifier.LoadedWebViewShadow;
import com.siemens.notifier.WatchTestSupport;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.networking.mindsphere.firebase.FirebaseMessageReceiver;
import com.siemens.notifier.session.LoginSession;
import com.siemens.notifier.standin.MindSphereStandIn;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.MindSphereTokenStorage;
import com.siemens.notifier.ui.activities.BaseActivity;
import com.siemens.notifier.ui.activities.ConnectionTypesActivity;
import com.siemens.notifier.ui.activities.MindsphereConnectionDetailActivity;
import com.siemens.notifier.ui.activities.MindsphereLoginWebViewActivity;
import com.siemens.notifier.ui.activities.MindsphereTenentRegistrationActivity;
import com.siemens.notifier.ui.activities.NotificationSettingsActivity;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The phone's MindSphere connection, from the phone app's start, against the MindSphere stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = LoadedWebViewShadow.class)
public class MindSphereTest {

    /**
     * A new server per test, since JUnit creates a new instance of the class for every test.
     * tearDown stops it.
     */
    private final MindSphereStandIn mindSphere = new MindSphereStandIn();
    private Context app;

    @Before
    public void setUp() throws Exception {
        WatchTestSupport.installHost();
        mindSphere.users.put("jane@example.com", "Secret-1");
        mindSphere.start();
        app = RuntimeEnvironment.getApplication();
        // Written with commit, so the URL is in the app's preferences before start() builds any
        // screen that reads it.
        app.getSharedPreferences("NOTIFIER_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("MINDSPHERE_API_URL", mindSphere.apiUrl()).commit();
    }

    @After
    public void tearDown() {
        mindSphere.stop();
    }

    /** Tenant registration and web login, as a new user: they end on the notification settings. */
    @Test
    public void tenantAndWebLoginReachNotificationSettings() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MindsphereTenentRegistrationActivity tenant = logIn(start());
        // logIn already waited for the tenant screen to finish, and the activity it started next
        // must be the notification settings.
        assertTrue(tenant.isFinishing());
        next(tenant, NotificationSettingsActivity.class);
        assertEquals(ConnectionType.MINDSPHERE, new ConnectionTypeStore(app).getConnectionType());
        assertTrue(MindSphereConnectionManager.getInstance(app).isConnected());
    }

    /** The connection detail: tenant, user and region; disconnect, reconnect, then logout. */
    @Test
    public void connectionDetailShowsTheAccountAndLogsOut() throws Exception {
        BaseActivity base = start();
        logIn(base);
        // The token arrives through the messaging service as a new token would. It is stored at
        // once but registered with the server on another thread, hence the await.
        newToken("fcm-token-1");
        assertEquals("fcm-token-1", tokens().getTokens().getFcmDeviceToken());
        await("registered", () -> mindSphere.registeredDevices.containsKey("fcm-token-1"));
        MindsphereConnectionDetailActivity detail = openConnection(base, MindsphereConnectionDetailActivity.class);
        assertEquals("acme", text(detail, R.id.tenant));
        assertEquals("jane@example.com", text(detail, R.id.mind_username));
        assertEquals("AWS (eu1)", text(detail, R.id.region_name));
        assertEquals(detail.getString(R.string.connected), text(detail, R.id.mind_connectivity_status));

        // The same layout toggles the connection: this first click disconnects and the second
        // reconnects.
        detail.findViewById(R.id.mind_disconnect_reconnect_layout).performClick();
        // the device leaves the server first; the screen shows it once the app has the answer
        await("unregistered", () -> mindSphere.registeredDevices.isEmpty()
                && detail.getString(R.string.disconnected).equals(text(detail, R.id.mind_connectivity_status)));
        detail.findViewById(R.id.mind_disconnect_reconnect_layout).performClick();
        await("connected", () -> MindSphereConnectionManager.getInstance(app).isConnected());
        // Reconnecting registers the same token again under the logged-in user.
        assertEquals("jane@example.com", mindSphere.registeredDevices.get("fcm-token-1"));
        assertEquals(detail.getString(R.string.connected), text(detail, R.id.mind_connectivity_status));

        detail.findViewById(R.id.mind_delete_layout).performClick();
        // The shared confirm helper accepts the delete dialog. Logout then unregisters the device,
        // marks the manager logged out and clears the stored tokens.
        confirm();
        await("logged out", detail::isFinishing);
        assertTrue(mindSphere.registeredDevices.isEmpty());
        assertTrue(MindSphereConnectionManager.getInstance(app).isLoggedOut());
        assertNull(tokens().getTokens());
        // Opening the connection entry now expects ConnectionTypesActivity, where before logout it
        // led to the detail screen.
        openConnection(base, ConnectionTypesActivity.class);
    }

    /**
     * A link to a notification the phone does not have opens its details once fetched. A push for
     * a new notification shows it in the tray and fetches it; a known one is not fetched again.
     */
    @Test
    public void pushShowsTrayNotificationAndFetchesANewNotification() throws Exception {
        logIn(start());
        // The link carries the id of a notification just added to the server, which the phone has
        // never fetched.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme-notifiermobileaccess-wccop.eu1.mindsphere.io/?id="
                + mindSphere.addNotification(2, "Valve 7 stuck", "Valve 7")));
        // The screen is whichever activity the package manager resolves the link to, as the system
        // would choose from the manifest. It is started with the link's data and then hands over
        // to BaseActivity.
        String resolved = app.getPackageManager().resolveActivity(link, 0).activityInfo.name;
        Activity splash = Robolectric.buildActivity(Class.forName(resolved).asSubclass(Activity.class), link.setClassName(app, resolved)).setup().get();
        BaseActivity base = next(splash, BaseActivity.class);
        WatchTestSupport.idle(100);
        // The left fragment's view is a TextView whose text fills in once the fetch completes on
        // another thread.
        TextView details = (TextView) base.getSupportFragmentManager().findFragmentById(R.id.fragment_left).getView();
        await("details", () -> details.getText().toString().contains("Valve 7 stuck"));

        String id = mindSphere.addNotification(1, "Pump 3 pressure high", "Pump 3");
        push(id);
        // The push is handled by waiting until the handler NotificationRouter returns for ALERT
        // holds the id. The tray notification and the server's GET log are then checked.
        await("fetched", () -> NotificationRouter.handlerFor(Severity.ALERT, app).hasNotification(id));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Pump 3".equals(n.extras.getString(Notification.EXTRA_TEXT))));
        assertTrue(mindSphere.calls.contains("GET /Notifications/" + id));

        push(id);
        // A fixed real second is used instead of await, since the check is that no second fetch
        // happens: the count of matching GET calls stays at 1.
        Thread.sleep(1000);
        assertEquals(1, mindSphere.calls.stream().filter(("GET /Notifications/" + id)::equals).count());
    }

    private void newToken(String token) {
        // A newly created service instance per call, as with each delivery by the system.
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get().onNewToken(token);
    }

    /** The push MindSphere sends the registered device for a notification. */
    private void push(String notificationId) {
        Bundle bundle = new Bundle();
        // The server's push data becomes string extras. The title comes from the notification's
        // notificationSource field, and RemoteMessage parses the bundle as a received message.
        mindSphere.pushData(notificationId).forEach(bundle::putString);
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", mindSphere.notification(notificationId).optString("notificationSource"));
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private MindSphereTokenStorage tokens() {
        // The factory's storage for that name is cast to read the stored tokens. getTokens is null
        // once logged out.
        return (MindSphereTokenStorage) DataStorageFactory.createDataStorage("MINDSPHERE_DATA_STORAGE", app);
    }

    /**
     * Connection, MindSphere, tenant "acme" in AWS (eu1), then the web login as a browser would
     * run it on the stand-in.
     */
    private MindsphereTenentRegistrationActivity logIn(BaseActivity base) throws Exception {
        ConnectionTypesActivity types = openConnection(base, ConnectionTypesActivity.class);
        types.findViewById(R.id.mindsphere_rlayout).performClick();
        MindsphereTenentRegistrationActivity tenant = next(types, MindsphereTenentRegistrationActivity.class);
        ((EditText) tenant.findViewById(R.id.mindsphere_tenant_name)).setText("acme");
        ((Spinner) tenant.findViewById(R.id.mindsphere_region_name)).setSelection(0);
        // Saves the tenant name and spinner position 0, the region the detail screen later shows.
        // Saving starts the login WebView screen.
        tenant.findViewById(R.id.midsphere_save).performClick();
        MindsphereLoginWebViewActivity login = next(tenant, MindsphereLoginWebViewActivity.class);
        // Kept to hand back as the request intent when the login's result is delivered to the
        // tenant screen.
        Intent loginIntent = login.getIntent();
        WebView webView = login.findViewById(R.id.webView1);
        ShadowWebView page = shadowOf(webView);
        // The WebView was only asked to load the authorize URL, and nothing was fetched. Its path,
        // without the leading '/', and its query are therefore replayed against apiUrl(), whatever
        // host the app built.
        URI authorize = URI.create(page.getLastLoadedUrl());
        assertEquals("acme", query(authorize, "login_hint"));
        // The browser: authorize, then the login page the stand-in sends it to.
        String loginPage = redirectOf(get(mindSphere.apiUrl() + authorize.getRawPath().substring(1) + "?" + authorize.getRawQuery(), null));
        // The redirect's Location is a path, joined to apiUrl() the same way to give the full
        // login page URL.
        String loginPageUrl = mindSphere.apiUrl() + loginPage.substring(1);
        // Telling the client the page finished makes the app load its script, which hands the
        // typed name and password to the android bridge.
        page.getWebViewClient().onPageFinished(webView, loginPageUrl);
        assertTrue(page.getLastLoadedUrl().contains("android.sendData(uname, password)"));
        // The page's script hands the typed credentials to the bridge, then the form is posted.
        ((LoginSession) page.getJavascriptInterface("android")).sendData("jane@example.com", "Secret-1");
        // The posted form must carry the state from the login page's query, and the final redirect
        // carries it back. In the form, %40 encodes the @ of the user name.
        String state = query(URI.create(loginPageUrl), "state");
        String redirect = redirectOf(get(mindSphere.apiUrl() + "login",
                "state=" + state + "&username=jane%40example.com&password=Secret-1"));
        // A redirect with another login's state does not end this one.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, redirect.replace("state=", "state=1"));
        // Prefixing the state with 1 makes it another login's state: the client sees the redirect
        // but the screen stays open.
        assertFalse(login.isFinishing());
        page.getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        assertTrue(login.isFinishing());
        // Robolectric does not deliver activity results on its own, so the login's result code and
        // intent are passed to the tenant screen by hand. The tenant screen then finishes on
        // another thread.
        shadowOf(tenant).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        await("tenant screen closed", tenant::isFinishing);
        return tenant;
    }

    private static HttpURLConnection get(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            // A form makes the request a POST, since setDoOutput switches HttpURLConnection from
            // GET. The body is sent as UTF-8.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits for the reply before the
        // connection is returned.
        connection.getResponseCode();
        return connection;
    }

    private static String redirectOf(HttpURLConnection connection) throws Exception {
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static String query(URI uri, String name) {
        // Returns the raw, still percent-encoded value of the first parameter with that name, or
        // null if there is none. For example, login_hint=acme gives acme, and the name= prefix
        // keeps state from matching a longer name that starts the same way.
        for (String pair : uri.getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }
}
