/*
 * Logs the phone in to the device served by EdgeTestSupport.WithEdgeDevice at
 * EdgeDeviceStandIn.HOST, driving the settings' connection screens under Robolectric. The login
 * helper taps the Edge row on ConnectionTypesActivity, builds the registration activity from the
 * intent that tap queued, fills in address and credentials, and submits. Connecting happens
 * asynchronously, so the tests poll with await on the device's records (registered devices, open
 * sessions, refused certificate calls) and on the EdgeConnectionManager instance. Shared steps
 * such as openConnection and disconnectReconnectAndDelete come from PhoneLocalConnectionTest.
 */
package com.siemens.notifier.ui;

import static com.siemens.notifier.WatchTestSupport.await;
import static com.siemens.notifier.WatchTestSupport.text;
import static com.siemens.notifier.ui.PhoneLocalConnectionTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.siemens.notifier.EdgeTestSupport;
import com.siemens.notifier.R;
import com.siemens.notifier.WatchTestSupport;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.standin.EdgeDeviceStandIn;
import com.siemens.notifier.ui.activities.*;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** From the phone's settings, log in to an Edge device on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEdgeConnectionTest extends EdgeTestSupport.WithEdgeDevice {

    /**
     * Marks the password as deferred, so the main screen reached through openConnection shows no
     * set-a-password dialog first.
     */
    @Before
    public void setUp() throws Exception {
        new NotifierPreferences(RuntimeEnvironment.getApplication()).setBoolean("SET_PASSWORD_LATER_SELECTED", true);
    }

    /** Connection types, Edge: the login screen with Edge Box chosen and the fields filled in. */
    private static EdgeConnectionRegistrationActivity login(ConnectionTypesActivity types, String address) {
        // The tap only queues the intent; peeking leaves it queued so the caller can still take it
        // with getNextStartedActivity and later feed the result back.
        types.findViewById(R.id.edge_rlayout).performClick();
        EdgeConnectionRegistrationActivity login = Robolectric.buildActivity(EdgeConnectionRegistrationActivity.class,
                shadowOf(types).peekNextStartedActivity()).setup().get();
        // The radio button chooses box mode before the fields are filled; the layout tap then
        // submits.
        login.findViewById(R.id.edgebox_rb).performClick();
        ((TextView) login.findViewById(R.id.edge_box_server_ip)).setText(address);
        ((TextView) login.findViewById(R.id.edge_username_et)).setText(EdgeTestSupport.USER);
        ((TextView) login.findViewById(R.id.edge_password_et)).setText(EdgeTestSupport.PASSWORD);
        login.findViewById(R.id.edge_login_layout).performClick();
        return login;
    }

    @Test
    public void logsInShowsDetailsDisconnectsReconnectsAndLogsOut() throws Exception {
        ConnectionTypesActivity types = openConnection(ConnectionTypesActivity.class);
        EdgeConnectionRegistrationActivity login = login(types, EdgeDeviceStandIn.HOST);
        // This is the request whose result the types screen receives below; login built its
        // activity from a peeked copy of it.
        Intent request = shadowOf(types).getNextStartedActivity();
        // The device records the registration under the phone's watch id, then the login screen
        // finishes and the manager connects; each step is awaited because each completes
        // asynchronously.
        await("registered", () -> device.registeredDevices().containsKey(DeviceId.getWatchId()));
        await("login screen closed", login::isFinishing);
        EdgeConnectionManager edge = EdgeConnectionManager.getInstance(login);
        await("connected", edge::isConnected);
        // Handing the login's result back to the types screen makes it finish, as after a real
        // registration.
        shadowOf(types).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(types.isFinishing());

        // With a connection in place, the same Connection row now opens the details screen instead
        // of the types list.
        EdgeConnectedDeviceDetailsActivity details = openConnection(EdgeConnectedDeviceDetailsActivity.class);
        assertEquals(EdgeDeviceStandIn.HOST, text(details, R.id.serverIP));
        assertEquals(EdgeTestSupport.USER, text(details, R.id.edge_username));
        assertEquals(details.getString(R.string.connected), text(details, R.id.connectivity_status));

        // After the delete, the manager disconnects and the device keeps neither a registration
        // nor an open session; the Connection row then leads back to the types list.
        disconnectReconnectAndDelete(details, edge::isConnected);
        await("logged out", () -> !edge.isConnected());
        await("unregistered and logged out on the device", () -> device.registeredDevices().isEmpty() && device.openSessions() == 0);
        openConnection(ConnectionTypesActivity.class);
    }

    @Test
    public void wrongAddressShowsItsError() throws Exception {
        EdgeConnectionRegistrationActivity login = login(openConnection(ConnectionTypesActivity.class), "127.0.0.2");
        String error = login.getString(R.string.no_connection_available);
        await("error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(login.isFinishing());
        assertTrue(device.registeredDevices().isEmpty());
    }

    /** A device that answers 404 to both certificate calls: the app asks each once, then stops. */
    @Test
    public void deviceWithoutTheCertificateCallsIsAskedOnce() throws Exception {
        // With certificates refused, each of the two calls must happen exactly once: await waits
        // for two, the sleep leaves time for any repeat, and the count must still be two.
        device.setCertificateServed(false);
        login(openConnection(ConnectionTypesActivity.class), EdgeDeviceStandIn.HOST);
        await("both certificate calls", () -> device.refusedCertificateCalls() >= 2);
        Thread.sleep(1000);
        assertEquals(2, device.refusedCertificateCalls());
    }

    /** After the device ends the session the app's start opens one Edge login, where a fingerprint logs in again. */
    @Test
    public void expiredSessionLogsInAgainWithTheFingerprint() throws Exception {
        // A 1000 ms session lets the device end it quickly; the lifetime is then raised to
        // 3600_000 ms, one hour, so the session from the fingerprint login does not expire during
        // the test.
        device.setSessionLifetime(1000);
        ConnectionTypesActivity types = openConnection(ConnectionTypesActivity.class);
        EdgeConnectionRegistrationActivity login = login(types, EdgeDeviceStandIn.HOST);
        EdgeConnectionManager edge = EdgeConnectionManager.getInstance(login);
        await("session expired", edge::isSessionExpired);
        device.setSessionLifetime(3600_000L);

        // A new start after expiry: the main screen may start several activities, and the loop
        // drains all of them, allowing only one that carries the session-expiry login flag.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BaseActivity base = WatchTestSupport.next(splash, BaseActivity.class);
        Intent relogin = null;
        for (Intent started; (started = shadowOf(base).getNextStartedActivity()) != null; ) {
            if (started.getBooleanExtra("LAUNCH_EDGE_LOGIN_AFTER_SESSION_EXPIRY", false)) {
                assertNull("a second login screen", relogin);
                relogin = started;
            }
        }
        // The re-login screen is built from that intent; after a wait for its prompt, a successful
        // fingerprint must finish it and reconnect the same manager.
        EdgeConnectionRegistrationActivity again = Robolectric.buildActivity(EdgeConnectionRegistrationActivity.class, relogin).setup().get();
        WatchTestSupport.idle(500);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await("logged in again", () -> again.isFinishing() && edge.isConnected());
    }
}
