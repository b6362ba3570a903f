/*
 * Tests the local server connection from the phone's settings against the server of
 * WatchTestSupport.WithNotifierServer. It also holds static steps that the other phone tests
 * reuse: openConnection reaches the Connection row's screen, next opens a registration screen from
 * a types row, confirm accepts the latest dialog, save submits an address, and
 * disconnectReconnectAndDelete drives a details screen. The helpers return the activities they
 * build so callers can chain them. Outcomes that finish off the main thread are polled with await.
 */
package com.siemens.notifier.ui;

import static com.siemens.notifier.WatchTestSupport.await;
import static com.siemens.notifier.WatchTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.siemens.notifier.R;
import com.siemens.notifier.WatchTestSupport;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.standin.NotifierServerStandIn;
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

import java.util.function.BooleanSupplier;

/** From the phone's settings, connect to the notifier server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLocalConnectionTest extends WatchTestSupport.WithNotifierServer {

    /**
     * The deferred-password flag keeps the main screen free of the first-run dialog, so
     * openConnection's taps reach the settings list.
     */
    @Before
    public void setUp() {
        WatchTestSupport.installHost();
        new NotifierPreferences(RuntimeEnvironment.getApplication()).setBoolean("SET_PASSWORD_LATER_SELECTED", true);
    }

    /** Splash, main screen, settings tab, the Connection row: the screen it opens. */
    static <T extends Activity> T openConnection(Class<T> expected) {
        // Starts a fresh splash on each call, so each call reaches a new main screen.
        return openConnection(PhoneMainScreenTest.start(), expected);
    }

    /** The main screen's settings tab, the Connection row: the screen it opens. */
    static <T extends Activity> T openConnection(BaseActivity base, Class<T> expected) {
        // Settings entry 0 is Connection; without a connection it opens ConnectionTypesActivity,
        // and with one it opens the details screen.
        PhoneMainScreenTest.openSetting(base, 0);
        return WatchTestSupport.next(base, expected);
    }

    /**
     * Builds a LocalConnectionRegistrationActivity from the queued intent; peeking leaves that
     * intent queued so the caller can take it as the request whose result is returned later.
     */
    static LocalConnectionRegistrationActivity next(ConnectionTypesActivity types, int row) {
        types.findViewById(row).performClick();
        return Robolectric.buildActivity(LocalConnectionRegistrationActivity.class, shadowOf(types).peekNextStartedActivity()).setup().get();
    }

    /**
     * Presses the positive button of the most recent dialog; this throws NullPointerException if
     * no dialog has been shown yet.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Types the server's address and taps save. */
    static void save(LocalConnectionRegistrationActivity registration, String address) {
        ((TextView) registration.findViewById(R.id.server_ip)).setText(address);
        // Validation and connecting start from this tap: an invalid address is reported on the
        // screen, while a valid one connects in the background.
        registration.findViewById(R.id.save_local_conn_layout).performClick();
    }

    /** The connection details: disconnect, reconnect (the button's text follows), then delete, confirmed. */
    static void disconnectReconnectAndDelete(Activity details, BooleanSupplier connected) {
        // Each tap is awaited on both the connection state and the button's label, since both
        // change asynchronously.
        details.findViewById(R.id.disconnect_reconnect_layout).performClick();
        await("disconnected", () -> !connected.getAsBoolean()
                && details.getString(R.string.reconnect).equals(text(details, R.id.disconnect_reconnect_textview)));
        details.findViewById(R.id.disconnect_reconnect_layout).performClick();
        await("reconnected", () -> connected.getAsBoolean()
                && details.getString(R.string.disconnect).equals(text(details, R.id.disconnect_reconnect_textview)));
        // Delete asks for confirmation; once confirmed, the details screen is finishing at once,
        // while the disconnect may come later and is awaited by callers.
        details.findViewById(R.id.delete_layout).performClick();
        confirm();
        assertTrue(details.isFinishing());
    }

    @Test
    public void connectsShowsDetailsDisconnectsReconnectsAndDeletes() throws Exception {
        ConnectionTypesActivity types = openConnection(ConnectionTypesActivity.class);
        LocalConnectionRegistrationActivity registration = next(types, R.id.local_rlayout);
        Intent request = shadowOf(types).getNextStartedActivity();
        // The shown id must equal the current watch id; a confirmed refresh replaces it with a new
        // one that DeviceId then returns as well.
        String shownId = text(registration, R.id.notifier_device_id);
        assertEquals(DeviceId.getWatchId(), shownId);
        registration.findViewById(R.id.refresh_notifier_id).performClick();
        confirm();
        assertNotEquals(shownId, text(registration, R.id.notifier_device_id));
        assertEquals(DeviceId.getWatchId(), text(registration, R.id.notifier_device_id));

        // The last octet 256 is above 255, so the invalid-address message becomes visible; the
        // valid host then connects and finishes the screen.
        save(registration, "127.0.0.256");
        assertEquals(View.VISIBLE, registration.findViewById(R.id.invalid_ipAddress).getVisibility());
        save(registration, NotifierServerStandIn.HOST);
        await("connected", registration::isFinishing);
        // A successful save also opens the notification settings screen.
        WatchTestSupport.next(registration, NotificationSettingsActivity.class);
        shadowOf(types).receiveResult(request, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        assertTrue(types.isFinishing());

        ConnectedDetailsActivity details = openConnection(ConnectedDetailsActivity.class);
        String id = DeviceId.getWatchId();
        // The details show the host, the watch id, "Watch " followed by that id as the device
        // name, the server's role and the connected status.
        assertEquals(NotifierServerStandIn.HOST, text(details, R.id.connection_name));
        assertEquals(id, text(details, R.id.notifier_id));
        assertEquals("Watch " + id, text(details, R.id.device_name));
        assertEquals(server.role, text(details, R.id.user_role));
        assertEquals(details.getString(R.string.connected), text(details, R.id.connectivity_status));

        LocalConnectionManager manager = LocalConnectionManager.getInstance(details);
        disconnectReconnectAndDelete(details, manager::isConnected);
        // Once deleted and disconnected, the Connection row leads back to the types list.
        await("deleted", () -> !manager.isConnected());
        openConnection(ConnectionTypesActivity.class);
    }

    @Test
    public void typesOpenTheirRegistrationScreens() {
        ConnectionTypesActivity types = openConnection(ConnectionTypesActivity.class);
        // Parallel arrays: row i must start screens[i]; a canceled result leaves the types screen
        // open, so the next row can still be tapped.
        int[] rows = {R.id.local_rlayout, R.id.edge_rlayout, R.id.mindsphere_rlayout};
        Class<?>[] screens = {LocalConnectionRegistrationActivity.class, EdgeConnectionRegistrationActivity.class,
                MindsphereTenentRegistrationActivity.class};
        for (int i = 0; i < rows.length; i++) {
            types.findViewById(rows[i]).performClick();
            Intent request = shadowOf(types).getNextStartedActivity();
            assertEquals(screens[i].getName(), request.getComponent().getClassName());
            shadowOf(types).receiveResult(request, Activity.RESULT_CANCELED, null);
            assertFalse(types.isFinishing());
        }
    }

    @Test
    public void unreachableServerShowsItsError() throws Exception {
        LocalConnectionRegistrationActivity registration = next(openConnection(ConnectionTypesActivity.class), R.id.local_rlayout);
        save(registration, "127.0.0.2");
        String error = registration.getString(R.string.connect_ssid_error);
        await("error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(registration.isFinishing());
    }
}
