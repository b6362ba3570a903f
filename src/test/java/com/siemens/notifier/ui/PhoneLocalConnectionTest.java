package com.siemens.notifier.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.siemens.notifier.R;
import com.siemens.notifier.WatchTestSupport;
import com.siemens.notifier.connection.ConnectionManager2;
import com.siemens.notifier.standin.NotifierServerStandIn;
import com.siemens.notifier.ui.activities.BaseActivity;
import com.siemens.notifier.ui.activities.ConnectedDetailsActivity;
import com.siemens.notifier.ui.activities.ConnectionTypesActivity;
import com.siemens.notifier.ui.activities.LocalConnectionRegistrationActivity;
import com.siemens.notifier.ui.activities.NotificationSettingsActivity;
import com.siemens.notifier.ui.activities.SplashActivity;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Issue 10: from the phone's settings, connect to the notifier server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLocalConnectionTest {

    static final NotifierServerStandIn server = new NotifierServerStandIn();

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        WatchTestSupport.installHost();
        new NotifierPreferences(RuntimeEnvironment.getApplication()).setBoolean("SET_PASSWORD_LATER_SELECTED", true);
    }

    /** Splash, main screen, settings tab, the Connection row: the screen it opens. */
    static <T extends Activity> T openConnection(Class<T> expected) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BaseActivity base = WatchTestSupport.next(splash, BaseActivity.class);
        ((BottomNavigationView) base.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_settings);
        WatchTestSupport.idle(100);
        shadowOf((ListView) base.getSupportFragmentManager().findFragmentById(R.id.fragment_left).getView()).performItemClick(0);
        return WatchTestSupport.next(base, expected);
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            WatchTestSupport.idle(50);
            Thread.sleep(20);
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void connectsShowsDetailsDisconnectsReconnectsAndDeletes() throws Exception {
        ConnectionTypesActivity types = openConnection(ConnectionTypesActivity.class);
        types.findViewById(R.id.local_rlayout).performClick();
        Intent request = shadowOf(types).getNextStartedActivity();
        LocalConnectionRegistrationActivity registration = Robolectric.buildActivity(
                LocalConnectionRegistrationActivity.class, request).setup().get();
        String shownId = text(registration, R.id.notifier_device_id);
        assertEquals(DeviceId.getWatchId(), shownId);
        registration.findViewById(R.id.refresh_notifier_id).performClick();
        confirm();
        assertNotEquals(shownId, text(registration, R.id.notifier_device_id));
        assertEquals(DeviceId.getWatchId(), text(registration, R.id.notifier_device_id));

        ((TextView) registration.findViewById(R.id.server_ip)).setText(NotifierServerStandIn.HOST);
        registration.findViewById(R.id.save_local_conn_layout).performClick();
        await("connected", registration::isFinishing);
        WatchTestSupport.next(registration, NotificationSettingsActivity.class);
        shadowOf(types).receiveResult(request, Activity.RESULT_OK,
                shadowOf(registration).getResultIntent());
        assertTrue(types.isFinishing());

        ConnectedDetailsActivity details = openConnection(ConnectedDetailsActivity.class);
        String suffix = DeviceId.getWatchId();
        assertEquals(NotifierServerStandIn.HOST, text(details, R.id.connection_name));
        assertEquals(DeviceId.getWatchId(), text(details, R.id.notifier_id));
        assertEquals(server.nickNames.getOrDefault("device_" + suffix, "Watch " + suffix), text(details, R.id.device_name));
        assertEquals(server.role, text(details, R.id.user_role));
        assertEquals(details.getString(R.string.connected), text(details, R.id.connectivity_status));

        ConnectionManager2 manager = ConnectionManager2.getInstance(details);
        details.findViewById(R.id.disconnect_reconnect_layout).performClick();
        await("disconnected", () -> !manager.isConnected()
                && details.getString(R.string.reconnect).equals(text(details, R.id.disconnect_reconnect_textview)));
        details.findViewById(R.id.disconnect_reconnect_layout).performClick();
        await("reconnected", () -> manager.isConnected()
                && details.getString(R.string.disconnect).equals(text(details, R.id.disconnect_reconnect_textview)));

        details.findViewById(R.id.delete_layout).performClick();
        confirm();
        assertTrue(details.isFinishing());
        await("deleted", () -> !manager.isConnected());
        openConnection(ConnectionTypesActivity.class);
    }
}
