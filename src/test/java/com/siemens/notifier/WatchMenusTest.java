/*
 * Checks the watch menu and the settings screens it leads to, with no live connection. Each test
 * starts home through WatchTestSupport and opens the menu. It then follows each tap by reading the
 * intent the tap started and building that activity itself with Robolectric. Tests flip state on
 * the connection manager singletons or on system shadows such as Bluetooth and the job scheduler.
 * They check both what the screens show and what the connection code reads back: the reconnect
 * interval, the keep-connection job and the stored watch id. installHost runs before every test.
 */
package com.siemens.notifier;

import static com.siemens.notifier.WatchTestSupport.idle;
import static com.siemens.notifier.WatchTestSupport.openMenu;
import static com.siemens.notifier.WatchTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.activities.*;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.connectivity.ReconnectManager;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.util.DeviceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The watch's menu and the settings screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchMenusTest {

    @Before
    public void setUp() {
        WatchTestSupport.installHost();
    }

    /** Taps the list row at the position, as the user does, and returns what the tap started. */
    private static Intent tap(Activity screen, int listId, int position) {
        // getNextStartedActivity consumes the intent, so each tap is read once. It returns null
        // when the tap started nothing, and the demo check relies on that.
        WatchTestSupport.click(screen.findViewById(listId), position);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Activity screen, int listId, int position, Class<T> type) {
        // The test fails if the tap started a different screen. Otherwise the activity is built
        // from that very intent, so its extras reach it, and setup takes it through create, start
        // and resume.
        Intent intent = tap(screen, listId, position);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        MenuListActivity menu = openMenu(startHome());
        int list = R.id.navitemsForWearableRecyclerView;
        // The row order is four overview entries, then watch id, connection, app settings, legal,
        // help and demo. Every helper that taps a row by number depends on this order.
        Class<?>[] screens = {OverviewActivity.class, OverviewActivity.class, OverviewActivity.class,
                OverviewActivity.class, WatchIdActivity.class, ChooseConnectionTypesActivity.class,
                AppSettingsActivity.class, LegalActivity.class, HelpActivity.class, DemoActivity.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals("entry " + i, screens[i].getName(), tap(menu, list, i).getComponent().getClassName());
        }
        // Logged in to an Edge device: the connection entry shows it, and the demo does not start.
        EdgeConnectionManager.getInstance(menu).setConnectionState(ConnectionState.CONNECTED);
        assertEquals(EdgeClientInformationActivity.class.getName(), tap(menu, list, 5).getComponent().getClassName());
        assertNull(tap(menu, list, 9));
        // With the local connection up, the entry shows it, and the watch id can't be changed.
        LocalConnectionManager.getInstance(menu).setState(ConnectionManager.ConnectionState.CONNECTED);
        assertEquals(ClientInformationActivity.class.getName(), tap(menu, list, 5).getComponent().getClassName());
        assertEquals(View.GONE, open(menu, list, 4, WatchIdActivity.class)
                .findViewById(R.id.refresh_notifier_id_button).getVisibility());
    }

    @Test
    public void chooseConnectionTypeOpensLocalOrEdge() {
        ChooseConnectionTypesActivity choose = open(openMenu(startHome()), R.id.navitemsForWearableRecyclerView, 5,
                ChooseConnectionTypesActivity.class);
        // Row 0 of the connection types opens SettingsActivity for the local connection, and row 1
        // opens the Edge login.
        assertEquals(SettingsActivity.class.getName(),
                tap(choose, R.id.choose_activity_layout, 0).getComponent().getClassName());
        assertEquals(EdgeConnectionLoginActivity.class.getName(),
                tap(choose, R.id.choose_activity_layout, 1).getComponent().getClassName());
    }

    private static AppSettingsActivity openAppSettings() {
        return open(openMenu(startHome()), R.id.navitemsForWearableRecyclerView, 6, AppSettingsActivity.class);
    }

    @Test
    public void keepConnectionSchedulesAndCancelsTheWakeUpJob() {
        AppSettingsActivity settings = openAppSettings();
        // Row 1 of the app settings is keep connection.
        KeepConnectionActivity keep = open(settings, R.id.navItemsForAppSettings, 1, KeepConnectionActivity.class);
        JobScheduler jobs = keep.getSystemService(JobScheduler.class);
        Switch keepSwitch = keep.findViewById(R.id.doze_mode_switch_keep_conn);
        // Switched on while disconnected: stored, and the connection schedules the job once up.
        keepSwitch.performClick();
        // The first click only stores the setting. The job appears once checkDeviceWakeup runs
        // with the setting on, and the second click switches it off and removes the job.
        assertNull(jobs.getPendingJob(58));
        LocalConnectionManager manager = LocalConnectionManager.getInstance(keep);
        manager.checkDeviceWakeup();
        assertNotNull(jobs.getPendingJob(58));
        keepSwitch.performClick();
        assertNull(jobs.getPendingJob(58));
        // Switched on while connected: scheduled at once.
        manager.setState(ConnectionManager.ConnectionState.CONNECTED);
        keepSwitch.performClick();
        assertNotNull(jobs.getPendingJob(58));
    }

    @Test
    public void silentModeIsStoredAndShownInTheSettingsList() {
        MenuListActivity menu = openMenu(startHome());
        AppSettingsActivity settings = open(menu, R.id.navitemsForWearableRecyclerView, 6, AppSettingsActivity.class);
        // Row 4 of the app settings is silent mode.
        SilentModeActivity silent = open(settings, R.id.navItemsForAppSettings, 4, SilentModeActivity.class);
        ((Switch) silent.findViewById(R.id.silent_mode_switch)).performClick();
        // App settings is reopened so a fresh list reads the stored value. A checked switch then
        // shows the preference was saved, not just that the old screen kept its state.
        settings = open(menu, R.id.navitemsForWearableRecyclerView, 6, AppSettingsActivity.class);
        RecyclerView list = settings.findViewById(R.id.navItemsForAppSettings);
        // Scrolling and then idling lays out row 4 before its holder is fetched. On the small
        // round display that row may not be laid out yet.
        list.scrollToPosition(4);
        idle(0);
        assertTrue(((Switch) list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.doze_mode_switch)).isChecked());
        // With silent mode on, the timer demo makes its notifications.
        View timer = open(menu, R.id.navitemsForWearableRecyclerView, 9, DemoActivity.class).findViewById(R.id.timer);
        assertTrue(timer.isShown() && timer.isEnabled());
        timer.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_agree).performClick();
        // Agreeing starts the timer demo. After ten seconds of looper time, exactly one alert is
        // pending.
        idle(10000);
        assertEquals(1, AlertNotificationQueue.getInstance(menu).getPendingCount());
    }

    private static String rowState(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the row is
        // scrolled to and laid out first. Its title view holds the state text.
        list.scrollToPosition(position);
        idle(0);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.submenu_title))
                .getText().toString();
    }

    @Test
    public void bluetoothAndWifiEntriesOpenTheSystemSettings() {
        AppSettingsActivity settings = openAppSettings();
        RecyclerView list = settings.findViewById(R.id.navItemsForAppSettings);
        // The shadow adapter starts disabled and no Wi-Fi is connected. That gives Off and No
        // Wi-Fi.
        assertEquals("Off", rowState(list, 2));
        assertEquals("No Wi-Fi", rowState(list, 3));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The row refreshes on the ACTION_STATE_CHANGED broadcast. So the broadcast is sent after
        // the shadow is enabled, and idle delivers it before the row is read.
        settings.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertEquals("On", rowState(list, 2));
        // Rows 2 and 3 start the system settings screens by action rather than by component, so
        // the action is compared.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, tap(settings, R.id.navItemsForAppSettings, 2).getAction());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, tap(settings, R.id.navItemsForAppSettings, 3).getAction());
    }

    @Test
    public void reconnectIntervalChosenIsTheOneTheConnectionUses() {
        ReconnectionSettingsActivity reconnection = open(openAppSettings(), R.id.navItemsForAppSettings, 0,
                ReconnectionSettingsActivity.class);
        ReconnectTimeActivity time = open(reconnection, R.id.reconnection_settings_layout, 0, ReconnectTimeActivity.class);
        RadioGroup options = time.findViewById(R.id.reconnecttime_rg);
        // The group offers five intervals. Option 0 shows the always-reconnect text, and option 3
        // is the one the checks below depend on.
        assertEquals(5, options.getChildCount());
        options.getChildAt(0).performClick();
        assertEquals(time.getString(R.string.reconnection_always_info),
                WatchTestSupport.text(time, R.id.reconnction_info_tv));
        options.getChildAt(3).performClick();
        // The connection code's reconnect timer runs for the chosen interval, less one 30-s tick.
        LocalConnectionManager manager = LocalConnectionManager.getInstance(time);
        manager.executeReconnectTimerTask(true);
        idle(0);
        // The test expects option 3 to store 630000 ms. After the one tick, 600000 ms remain,
        // compared with 1000 ms of slack.
        assertEquals(630000L - 30000L, manager.getRemainingTime(), 1000);
    }

    @Test
    public void vibrateOnWifiLostIsStoredForTheReconnectManager() {
        ReconnectionSettingsActivity reconnection = open(openAppSettings(), R.id.navItemsForAppSettings, 0,
                ReconnectionSettingsActivity.class);
        // Row 1 of the reconnection settings is the vibrate switch, turned on here.
        VibrateOnWiFiLostActivity vibrate = open(reconnection, R.id.reconnection_settings_layout, 1,
                VibrateOnWiFiLostActivity.class);
        ((Switch) vibrate.findViewById(R.id.vibrateOnWiFiLost_switch)).performClick();
        // The 2-min default never alerts; another interval does, with Wi-Fi lost.
        ReconnectManager reconnect = ReconnectManager.getInstance(vibrate);
        // The same ReconnectManager instance answers false and then true, so it reads the stored
        // switch and interval on each call rather than keeping earlier values.
        assertFalse(reconnect.shouldVibrateForWifi());
        open(reconnection, R.id.reconnection_settings_layout, 0, ReconnectTimeActivity.class)
                .<RadioGroup>findViewById(R.id.reconnecttime_rg).getChildAt(3).performClick();
        assertTrue(reconnect.shouldVibrateForWifi());
    }

    @Test
    public void watchIdRegeneratesAndPersistsOverARestart() throws Exception {
        WatchIdActivity watchId = open(openMenu(startHome()), R.id.navitemsForWearableRecyclerView, 4, WatchIdActivity.class);
        TextView shown = watchId.findViewById(R.id.deviceID);
        String first = shown.getText().toString();
        // The pattern is six hex digits separated by single spaces, for example "3 a 0 f 9 c".
        assertTrue(first, first.matches("([0-9a-f] ){5}[0-9a-f]"));
        ((Button) watchId.findViewById(R.id.refresh_notifier_id_button)).performClick();
        // Refresh replaces the id and updates the same TextView without reopening the screen.
        String second = shown.getText().toString();
        assertNotEquals(first, second);

        // A new process: the id in memory is gone, the app reads the stored one at its start.
        WatchTestSupport.installHost();
        // Clearing the static DeviceId.watchId by reflection forces the next screen to load the
        // stored id. It must therefore show the regenerated value, not the first one.
        Field id = DeviceId.class.getDeclaredField("watchId");
        id.setAccessible(true);
        id.set(null, null);
        WatchIdActivity again = open(openMenu(startHome()), R.id.navitemsForWearableRecyclerView, 4, WatchIdActivity.class);
        assertEquals(second, WatchTestSupport.text(again, R.id.deviceID));
    }

    @Test
    public void legalEntriesShowTheirTexts() {
        LegalActivity legal = open(openMenu(startHome()), R.id.navitemsForWearableRecyclerView, 7, LegalActivity.class);
        String[] starts = {"Corporate information", "Privacy policy", "EULA", "Security", "Licenses"};
        for (int i = 0; i < starts.length; i++) {
            // Legal rows 0 to 4 each open one text. Its first row must start with the matching
            // title and be drawn in a light colour, with luminance above 0.5.
            LegalInDetailsActivity text = open(legal, R.id.legal_items_for_wearable_recyclerview, i, LegalInDetailsActivity.class);
            RecyclerView lines = text.findViewById(R.id.legallistview);
            idle(0);
            // The first row's item view is itself the TextView.
            TextView first = (TextView) lines.findViewHolderForAdapterPosition(0).itemView;
            assertTrue(first.getText().toString(), first.getText().toString().startsWith(starts[i]));
            assertTrue(Color.luminance(first.getCurrentTextColor()) > 0.5f);
            // Each text is one line: one row, and no empty row after it.
            assertEquals(1, lines.getChildCount());
        }
    }
}
