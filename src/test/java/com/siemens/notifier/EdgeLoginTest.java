/*
 * Robolectric tests that drive the Edge login screens on a round watch configuration, against the
 * simulated device the base class supplies as device. Connecting, reconnecting and logout run
 * asynchronously, so each test waits with WatchTestSupport.await until a condition holds, such as
 * the device's registered watches or the latest toast. Registration is checked by the key
 * DeviceId.getWatchId(), so a successful login must leave this watch's id in the device's map.
 */
package com.siemens.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.siemens.notifier.activities.EdgeClientInformationActivity;
import com.siemens.notifier.activities.EdgeConnectionLoginActivity;
import com.siemens.notifier.activities.HomeScreenActivity;
import com.siemens.notifier.activities.SessionExpiryDialogActivity;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.util.DeviceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in to an Edge device (Edge Box, UCP), log out, session expiry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class EdgeLoginTest extends EdgeTestSupport.WithEdgeDevice {

    @Test
    public void edgeBoxLoginTrustsTheDeviceRegistersAndShowsClientInformation() throws Exception {
        // false selects one device flow, and true, used in ucpLoginReachesClientInformation,
        // selects the other.
        EdgeClientInformationActivity info = EdgeTestSupport.logInAndWait(false);
        assertTrue(device.registeredDevices().containsKey(DeviceId.getWatchId()));
        assertEquals("127.0.0.1", WatchTestSupport.text(info, R.id.notifier_server_IP));
        assertEquals(EdgeTestSupport.USER, WatchTestSupport.text(info, R.id.user_name));
        EdgeConnectionManager edge = EdgeConnectionManager.getInstance(RuntimeEnvironment.getApplication());
        WatchTestSupport.await("connected", edge::isConnected);

        tap(info, R.id.fab_disconnect);
        // Only the toast confirms the disconnect; the reconnect check then waits until both the
        // connection and the newer toast agree.
        assertEquals(info.getString(R.string.disconnected_toast), ShadowToast.getTextOfLatestToast());
        tap(info, R.id.fab_reconnect);
        WatchTestSupport.await("reconnected", () -> edge.isConnected()
                && info.getString(R.string.connected_toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lost device, cancel while reconnecting, then reconnect once the device is back. */
    @Test
    public void reconnectAfterACancelledReconnectConnects() throws Exception {
        EdgeClientInformationActivity info = EdgeTestSupport.logInAndWait(false);
        EdgeConnectionManager edge = EdgeConnectionManager.getInstance(RuntimeEnvironment.getApplication());
        WatchTestSupport.await("connected", edge::isConnected);
        // Stopping the device makes the app lose it and show the cancel control while it retries.
        device.stop();
        WatchTestSupport.await("reconnecting", () -> info.findViewById(R.id.cancel_reconnection).isShown());
        tap(info, R.id.cancel_reconnection);
        // The device is restarted only after the cancel, so the reconnect button, not an automatic
        // retry, must bring the connection back.
        device.start();
        WatchTestSupport.await("reconnect offered", () -> info.findViewById(R.id.fab_reconnect).isShown());
        tap(info, R.id.fab_reconnect);
        WatchTestSupport.await("reconnected", edge::isConnected);
    }

    private static void tap(EdgeClientInformationActivity info, int id) {
        android.view.View view = info.findViewById(id);
        // performClick checks neither visibility nor the enabled state, so this assertion makes a
        // tap on a hidden or disabled view fail the test instead.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    @Test
    public void ucpLoginReachesClientInformation() throws Exception {
        EdgeTestSupport.logInAndWait(true);
        assertTrue(device.registeredDevices().containsKey(DeviceId.getWatchId()));
    }

    /** The login button, tapped with the password left out and then with a wrong one, stays usable. */
    @Test
    public void wrongPasswordShowsInvalidCredentials() throws Exception {
        EdgeConnectionLoginActivity login = EdgeTestSupport.openLogin();
        EdgeTestSupport.logIn(login, false, "wrong");
        String error = login.getString(R.string.invalid_credentials);
        WatchTestSupport.await("error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A failed login must not register the watch.
        assertTrue(device.registeredDevices().isEmpty());

        View button = login.findViewById(R.id.edge_login_button);
        EditText password = login.findViewById(R.id.edge_password);
        password.setText("");
        button.performClick();
        // With an empty password the inline error appears, and the button stays enabled for
        // another try.
        assertEquals(View.VISIBLE, login.findViewById(R.id.invalid_password).getVisibility());
        assertTrue(button.isEnabled());
        password.setText("wrong");
        // The toast count is taken first because the second error has the same text as the first;
        // only a higher count proves that a new toast appeared.
        int toasts = ShadowToast.shownToastCount();
        button.performClick();
        WatchTestSupport.await("second error toast", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
    }

    @Test
    public void logoutUnregistersTheWatch() throws Exception {
        EdgeClientInformationActivity info = EdgeTestSupport.logInAndWait(false);
        tap(info, R.id.fab_logout);
        // The logout asks for confirmation; popup_agree on the latest dialog accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_agree).performClick();
        // Logout counts only when the watch is unregistered and no session stays open on the
        // device.
        WatchTestSupport.await("unregistered and logged out", () -> device.registeredDevices().isEmpty() && device.openSessions() == 0);
    }

    @Test
    public void expiredSessionLeadsToTheSessionExpiryDialog() throws Exception {
        // A short session lifetime makes the session expire during the test.
        device.setSessionLifetime(1000);
        EdgeClientInformationActivity info = EdgeTestSupport.logInAndWait(false);
        HomeScreenActivity home = EdgeTestSupport.home(info);
        WatchTestSupport.await("session expiry", () -> shadowOf(home).peekNextStartedActivity() != null);
        // The first activity started after expiry must be the Edge login screen.
        EdgeConnectionLoginActivity login = WatchTestSupport.next(home, EdgeConnectionLoginActivity.class);
        // Later starts (each home refresh while expired) bring that one screen to the front.
        WatchTestSupport.idle(1000);
        for (Intent again; (again = shadowOf(home).getNextStartedActivity()) != null; ) {
            // The loop drains every queued start, and any start without the flag fails the test.
            assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        }
        EdgeTestSupport.leave(login);
        WatchTestSupport.next(login, SessionExpiryDialogActivity.class);
        // Expiry leaves the watch registered on the device, unlike an explicit logout.
        assertFalse(device.registeredDevices().isEmpty());
    }
}
