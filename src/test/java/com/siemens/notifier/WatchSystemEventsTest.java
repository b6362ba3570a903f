/*
 * Drives the watch app with the broadcasts the system sends (battery, Wi-Fi, Bluetooth, device
 * idle and boot) and with its scheduled wake-up job. It then checks what the open screen, the
 * reconnect timers and stored flags show. Each test installs a fresh host, so static app state
 * from earlier tests is gone. The class inherits one notifier server started for all its tests,
 * and tests that stop it or change it put it back in a finally block. Every broadcast is followed
 * by a short idle of the main looper, which is where the app's receivers run.
 */
package com.siemens.notifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.RadioGroup;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.siemens.notifier.activities.*;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connectivity.ReconnectManager;
import com.siemens.notifier.devicewakeup.WakeUpJobService;
import com.siemens.notifier.devicewakeup.WakeUpScheduler;
import com.siemens.notifier.util.ConnectionState;
import com.siemens.notifier.util.NotifierPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The watch's reactions to system broadcasts and its wake-up job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchSystemEventsTest extends WatchTestSupport.WithNotifierServer {

    /**
     * The test's Application, fetched again in setUp after installHost. It is used to send
     * broadcasts and to fetch system services.
     */
    private Application app;

    @Before
    public void setUp() {
        WatchTestSupport.installHost();
        app = RuntimeEnvironment.getApplication();
    }

    private void battery(int status, int level) {
        // Sticky, as the system sends this broadcast, so a receiver registered later still gets
        // the latest status and level. The 100 ms idle delivers it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level));
        WatchTestSupport.idle(100);
    }

    /**
     * Low, critical and charging each put their text in the banner of the open screen; unplugged at
     * 80% it goes. Full (no banner), then unplugged and drained to critical: critical shows.
     */
    @Test
    public void batteryBroadcastShowsLowCriticalAndChargingBanner() {
        // Every step below reads the same banner views of one menu screen, so each broadcast must
        // update the screen already shown rather than a new one.
        MenuListActivity menu = WatchTestSupport.openMenu(WatchTestSupport.startHome());
        View banner = menu.findViewById(R.id.wifiorBatteryNotificationRelativeLayout);
        TextView text = menu.findViewById(R.id.wifiorBatteryNotificationTextView);

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 25);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(menu.getString(R.string.low_battery), text.getText().toString());
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 15);
        assertEquals(menu.getString(R.string.critical_battery), text.getText().toString());
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50);
        assertEquals(menu.getString(R.string.battery_charging), text.getText().toString());
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80);
        assertEquals(View.GONE, banner.getVisibility());
        battery(BatteryManager.BATTERY_STATUS_FULL, 100);
        assertEquals(View.GONE, banner.getVisibility());
        // Going from full straight to 15% while discharging checks that the critical text comes
        // back after a full battery has cleared the banner.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 15);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(menu.getString(R.string.critical_battery), text.getText().toString());
    }

    private void wifi(int state, int networkId) {
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        // The connection info is set before the broadcast, so a receiver reading WifiManager while
        // handling it sees the given network id. Callers pass -1 with the disabled state and 1
        // with the enabled one.
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("Plant".getBytes(StandardCharsets.UTF_8)).setNetworkId(networkId).setRssi(-50).build());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        WatchTestSupport.idle(100);
    }

    /** Watch start, connected to the notifier server stand-in as the user connects, then home. */
    private static WatchServerTest connectedHome() {
        // Reuses the WatchServerTest flow to a connected home screen. Clicking the home screen's
        // down arrow then starts the menu, which callers may follow.
        WatchServerTest watch = new WatchServerTest();
        watch.connectedHome().findViewById(R.id.down_Arrow).performClick();
        return watch;
    }

    /**
     * Reminder on (the "always" interval, vibrate on Wi-Fi lost), Wi-Fi off, then the server is
     * lost: the banner shows the no-Wi-Fi icon and the reminder vibrates and toasts every 5
     * minutes; Wi-Fi back cancels it.
     */
    @Test
    public void wifiLostRemindsUntilWifiIsBack() throws Exception {
        WatchServerTest watch = connectedHome();
        watch.follow(MenuListActivity.class);
        // Menu entry 6 opens the app settings. That screen stays under the ones opened next and is
        // the one left showing after the backs below, so it is where the banner is read.
        AppSettingsActivity settings = watch.tap(R.id.navitemsForWearableRecyclerView, 6, AppSettingsActivity.class);
        watch.tap(R.id.navItemsForAppSettings, 0, ReconnectionSettingsActivity.class);
        // In the reconnection settings, entry 0 chooses the interval and entry 1 holds the vibrate
        // switch. Each back closes the sub-screen just changed.
        watch.tap(R.id.reconnection_settings_layout, 0, ReconnectTimeActivity.class)
                .<RadioGroup>findViewById(R.id.reconnecttime_rg).getChildAt(0).performClick();
        watch.back();
        watch.tap(R.id.reconnection_settings_layout, 1, VibrateOnWiFiLostActivity.class)
                .findViewById(R.id.vibrateOnWiFiLost_switch).performClick();
        watch.back();
        // This second back leaves the reconnection settings, returning to AppSettingsActivity.
        watch.back();

        // Wi-Fi is reported off first, so when the stopped server drops the connection the watch
        // already has no Wi-Fi.
        wifi(WifiManager.WIFI_STATE_DISABLED, -1);
        server.stop();
        try {
            // The drop is reported from the app's own threads, so await keeps idling the looper,
            // for up to 15 s, until the banner text changes.
            WatchTestSupport.await("the drop shown", () -> settings.getString(R.string.disconnected).equals(
                    WatchTestSupport.text(settings, R.id.wifiorBatteryNotificationTextView)));
            assertEquals(R.drawable.ic_wifi_notavailable_24px, shadowOf(((ImageView) settings
                    .findViewById(R.id.wifiorBatteryNotificationImageViewLayout)).getDrawable()).getCreatedFromResId());

            ShadowToast.reset();
            // 5 × 60,000 = 300,000 ms of simulated time is one reminder period, after which the
            // latest toast and vibration are the reminder's. The pattern reads as: wait 0, vibrate
            // 400, pause 200, vibrate 400 ms.
            WatchTestSupport.idle(5 * 60_000);
            assertEquals(settings.getString(R.string.reconnect_message), ShadowToast.getTextOfLatestToast());
            assertArrayEquals(new long[] {0, 400, 200, 400}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());

            // Wi-Fi enabled with network id 1 must stop the reconnect timer. The ten further
            // simulated minutes, two periods, must then show no toast at all.
            wifi(WifiManager.WIFI_STATE_ENABLED, 1);
            assertFalse(ReconnectManager.getInstance(app).isTimerRunning());
            ShadowToast.reset();
            WatchTestSupport.idle(10 * 60_000);
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            // The server is shared by the class, so it is restarted and the watch's connections
            // closed even when an assertion fails.
            server.start();
            watch.closeConnections();
        }
    }

    /** Bluetooth going off and on changes what the health check shows. */
    @Test
    public void bluetoothStateFollowsOnHealthCheck() {
        // No connected home is needed here: the health check is reached from the settings screen.
        WatchServerTest watch = new WatchServerTest();
        watch.openSettings().findViewById(R.id.healthCheckButton).performClick();
        HealthCheckActivity check = watch.follow(HealthCheckActivity.class);
        TextView shown = check.findViewById(R.id.bluetooth_label_value);

        // The adapter's state changes before each broadcast, so the label is right whether the
        // screen reads the intent extra or asks the adapter. True then false checks both texts on
        // the same TextView.
        for (boolean on : new boolean[] {true, false}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                    on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
            WatchTestSupport.idle(100);
            assertEquals(check.getString(on ? R.string.bluetooth_server_yes : R.string.bluetooth_server_no),
                    shown.getText().toString());
        }
    }

    /**
     * Bluetooth off with Wi-Fi on asks to connect; disagreeing runs the check again under the
     * loading view, which only that check's timer ends (the server's reply carries no version).
     */
    @Test
    public void disagreeingRunsTheHealthCheckAgainUnderItsOwnTimer() {
        // The server is static and shared by every test of the class, so the empty version is
        // undone in finally.
        server.version = "";
        try {
            WatchServerTest watch = new WatchServerTest();
            watch.openSettingsWithAddress().findViewById(R.id.healthCheckButton).performClick();
            HealthCheckActivity check = watch.follow(HealthCheckActivity.class);
            View loading = check.findViewById(R.id.healthCheckLoadingLayout);
            // Five seconds lets the first health check settle. Bluetooth is then turned off and
            // Wi-Fi reported on, which brings up the connect dialog.
            WatchTestSupport.idle(5000);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            wifi(WifiManager.WIFI_STATE_ENABLED, 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.popup_disagree).performClick();
            assertEquals(View.VISIBLE, loading.getVisibility());
            // Timeline after the click: still loading at 6000 ms and gone by 10,500 ms, so the
            // rerun's own timer ends it somewhere in between.
            WatchTestSupport.idle(6000);
            assertEquals(View.VISIBLE, loading.getVisibility());
            WatchTestSupport.idle(4500);
            assertEquals(View.GONE, loading.getVisibility());
        } finally {
            server.version = "1.0.3.0";
        }
    }

    /**
     * Entering idle stops the retry (ACTIVE_TO_DOZE); leaving it (DOZE_TO_ACTIVE) starts the retry
     * of a lost connection again.
     */
    @Test
    public void dozeSetsTheReconnectModeTheConnectionActsOn() {
        WatchTestSupport.startHome();
        LocalConnectionManager connection = LocalConnectionManager.getInstance(app);
        // Setting the state to reconnecting gives the retry timer a lost connection to act on.
        ConnectionStateHolder.getInstance().setState(ConnectionStateHolder.UiState.RECONNECTING);
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));

        // The broadcast carries no extra, so the receiver can only learn the idle mode from
        // PowerManager, which the shadow answers with the value set here.
        power.setIsDeviceIdleMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        WatchTestSupport.idle(100);
        assertEquals(ConnectionState.DOZE_TO_ACTIVE, connection.getReconnectMode());
        assertTrue(connection.isTimerRunning());

        power.setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        WatchTestSupport.idle(100);
        assertEquals(ConnectionState.ACTIVE_TO_DOZE, connection.getReconnectMode());
        assertFalse(connection.isTimerRunning());
    }

    /** The boot broadcast leaves a flag; the home screen then reconnects, once, on its next start. */
    @Test
    public void rebootMakesHomeReconnectOnce() {
        // A full connected start whose connections are then closed, so the reboot case begins from
        // a watch that has been connected before.
        connectedHome().closeConnections();
        WatchTestSupport.installHost(); // the reboot ends the process
        ShadowToast.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WatchTestSupport.idle(100);
        // The boot receiver only leaves the flag in NotifierPreferences. No connecting toast
        // appears until the home screen starts.
        assertTrue(new NotifierPreferences(app).getBoolean("DEVICE_REBOOTED"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        WatchTestSupport.idle(1000);
        // Home is built from the intent the splash recorded, as next would do. It is kept as a
        // controller here so it can be paused and resumed below.
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        // The first start reads the flag, shows the connecting toast and clears the flag.
        assertEquals(app.getString(R.string.connecting_to_server), ShadowToast.getTextOfLatestToast());
        assertFalse(new NotifierPreferences(app).getBoolean("DEVICE_REBOOTED"));
        WatchTestSupport.idle(500);
        ShadowToast.reset();
        // Pausing and resuming home runs its resume path again. With the flag now false, no
        // connecting toast appears.
        home.pause().resume();
        assertEquals(0, ShadowToast.shownToastCount());
        // Closes the connection this home opened so it does not reach into later tests.
        LocalConnectionManager.getInstance(app).closeConnection();
    }

    /** Job 58 turns the screen on briefly and schedules the next run 30 s on. */
    @Test
    public void wakeUpJobWakesTheScreenAndSchedulesItself() {
        WatchTestSupport.startHome();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Scheduling registers job 58 with WakeUpJobService as the service that runs it.
        WakeUpScheduler.schedule(app);
        assertEquals(WakeUpJobService.class.getName(), jobs.getPendingJob(58).getService().getClassName());
        jobs.cancel(58); // the system takes a one-shot job off the list when it runs it

        // onStartJob is called directly with null parameters.
        Robolectric.setupService(WakeUpJobService.class).onStartJob(null);
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertEquals("Notifier:Screen_Log", shadowOf(screen).getTag());
        // Held once and no longer held means the lock was taken exactly once and already released
        // when onStartJob returned.
        assertEquals(1, shadowOf(screen).getTimesHeld());
        assertFalse(screen.isHeld());
        assertEquals(30000L, jobs.getPendingJob(58).getMinLatencyMillis());
    }
}
