/*
 * Checks the phone's main screen against the server of WatchTestSupport.WithNotifierServer: its
 * tabs, the notification list with badge, filter and details, the tablet two-pane layout, a link
 * opened without a connection, and the notification settings wizard. start and openSetting are
 * static and reused by PhoneLocalConnectionTest. connect registers through that class's helpers,
 * and receive has the server publish an alarm and waits until the tray grows. Panes are found by
 * fragment container id and their views read by child position, so the tests depend on those
 * layouts. takerOf reads take-over state from the queue that NotificationRouter keeps per
 * severity.
 */
package com.siemens.notifier.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.siemens.notifier.R;
import com.siemens.notifier.WatchNotificationsTest;
import com.siemens.notifier.WatchTestSupport;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.standin.NotifierServerStandIn;
import com.siemens.notifier.ui.activities.*;
import com.siemens.notifier.ui.fragments.*;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class PhoneMainScreenTest extends WatchTestSupport.WithNotifierServer {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WatchTestSupport.installHost();
        // Together with the deferred-password flag below, this lets start reach the main screen
        // without a permission request or password dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new NotifierPreferences(app).setBoolean("SET_PASSWORD_LATER_SELECTED", true);
    }

    /** Settings, Connection, local server 127.0.0.1 (the stand-in), then back to the notifications tab. */
    private static void connect(BaseActivity base) throws Exception {
        // Goes through settings, Connection and the local row, saves the server host and waits for
        // the registration screen to finish; the notifications tab is then reselected because
        // openConnection left settings showing.
        ConnectionTypesActivity types = PhoneLocalConnectionTest.openConnection(base, ConnectionTypesActivity.class);
        LocalConnectionRegistrationActivity registration = PhoneLocalConnectionTest.next(types, R.id.local_rlayout);
        PhoneLocalConnectionTest.save(registration, NotifierServerStandIn.HOST);
        WatchTestSupport.await("connected", registration::isFinishing);
        ((BottomNavigationView) base.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_notifications);
    }

    /** An alarm that the notifier server publishes for the role (type 0 alert, 1 warning, 2 information), once in the tray. */
    private void receive(String id, int type, String text) throws Exception {
        // The tray is counted before publishing, so the wait ends on the first notification added
        // after this call.
        int shown = shadowOf(tray()).getAllNotifications().size();
        server.publishAlarm(server.role, id, 1, type, "en", text);
        WatchTestSupport.await(id, () -> shadowOf(tray()).getAllNotifications().size() > shown);
    }

    private String takerOf(Severity severity) {
        // Reads who took over the first entry of that severity's sorted queue.
        return NotificationRouter.handlerFor(severity, app).getSortedQueue().get(0).getTakenOverBy();
    }

    private NotificationManager tray() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The phone start: splash, then the main screen. */
    static BaseActivity start() {
        // The idle lets the main screen's first fragments and tasks settle before callers read its
        // panes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        BaseActivity base = WatchTestSupport.next(splash, BaseActivity.class);
        WatchTestSupport.idle(500);
        return base;
    }

    private static Fragment pane(BaseActivity base, int id) {
        return base.getSupportFragmentManager().findFragmentById(id);
    }

    /** Taps the settings tab, then its entry at {@code position}. */
    static void openSetting(BaseActivity base, int position) {
        ((BottomNavigationView) base.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_settings);
        WatchTestSupport.idle(100);
        // The settings pane in fragment_left is a ListView; the tests use position 0 for
        // Connection and 2 for notification settings.
        shadowOf((ListView) pane(base, R.id.fragment_left).getView()).performItemClick(position);
    }

    /** The README's start command: splash, then the main screen, saved as target/phone-main.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void splashOpensMainScreenWithItsTabs() throws Exception {
        BaseActivity base = start();
        // Three bottom tabs, with the notification list as the first pane.
        assertEquals(3, ((BottomNavigationView) base.findViewById(R.id.bottom_navigation)).getMenu().size());
        assertTrue(pane(base, R.id.fragment_left) instanceof NotificationFragment);
        WatchTestSupport.saveScreenshot(base, "target/phone-main.png");
    }

    @Test
    public void notificationsShowWithBadgesFilterAndDetails() throws Exception {
        BaseActivity base = start();
        connect(base);
        // One alarm of each type, each awaited in the tray before the next, so the list holds all
        // three.
        receive("a1", 0, "Boiler pressure high");
        receive("w1", 1, "Pump 2 vibration");
        receive("i1", 2, "Shift report ready");

        BadgeDrawable badge = ((BottomNavigationView) base.findViewById(R.id.bottom_navigation)).getBadge(R.id.action_notifications);
        // The badge counts all three unread notifications.
        assertTrue(badge.isVisible() && badge.getNumber() == 3);
        assertTrue(shadowOf(tray()).getAllNotifications().size() >= 3);
        // The list pane holds the filter button at child 0 and the list at child 1.
        ViewGroup listPane = (ViewGroup) pane(base, R.id.fragment_left).getView();
        ListView list = (ListView) listPane.getChildAt(1);
        assertEquals(3, list.getAdapter().getCount());

        listPane.getChildAt(0).performClick();
        NotificationFilterOptionsActivity filter = WatchTestSupport.next(base, NotificationFilterOptionsActivity.class);
        // After the warning row is touched and Done is pressed, the list shrinks to the warning
        // alone, while the my-notifications filter stays unset.
        WatchNotificationsTest.touch(filter, filter.findViewById(R.id.warning_rl), 1, 1, 0);
        filter.findViewById(R.id.filter_done_option).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("Pump 2 vibration"));
        assertNull(new NotifierPreferences(app).getNotificationFilter("SELECTED_MY_NOTIFICATION_TYPE"));

        // Opening the item replaces the list pane with its details text and marks it read, so the
        // badge drops from 3 to 2.
        shadowOf(list).performItemClick(0);
        WatchTestSupport.idle(100);
        assertTrue(((TextView) pane(base, R.id.fragment_left).getView()).getText().toString().contains("Pump 2 vibration"));
        assertEquals(2, badge.getNumber());

        // The alert taken over by this phone, the warning by another watch: only the alert is mine.
        server.publishTakeOver("w1", "Watch 000001", 1);
        server.publishTakeOver("a1", "Watch " + DeviceId.getWatchId(), 0);
        // Waits until both take-overs have reached the queues; the my-notifications tab must then
        // list only the alert taken by this phone's watch id.
        WatchTestSupport.await("take-overs", () -> "Watch 000001".equals(takerOf(Severity.WARNING))
                && ("Watch " + DeviceId.getWatchId()).equals(takerOf(Severity.ALERT)));
        ((BottomNavigationView) base.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_notifications);
        WatchTestSupport.idle(100);
        // Switching tabs rebuilt the pane, so the list is looked up again.
        list = (ListView) ((ViewGroup) pane(base, R.id.fragment_left).getView()).getChildAt(1);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("Boiler pressure high"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void tabletShowsListAndDetailsSideBySide() throws Exception {
        BaseActivity base = start();
        connect(base);
        receive("a1", 0, "Boiler pressure high");
        assertEquals(View.VISIBLE, base.findViewById(R.id.fragment_right).getVisibility());
        ListView list = (ListView) ((ViewGroup) pane(base, R.id.fragment_left).getView()).getChildAt(1);
        shadowOf(list).performItemClick(0);
        WatchTestSupport.idle(100);
        assertEquals(list, ((ViewGroup) pane(base, R.id.fragment_left).getView()).getChildAt(1));
        assertTrue(((TextView) pane(base, R.id.fragment_right).getView()).getText().toString().contains("Boiler"));
    }

    /** A link with no connection shows its dialog; turned then, the main screen asks for no password and leaves no receiver behind. */
    @Test
    public void linkDialogThenTurnAsksNoPasswordAndLeavesNoReceiver() throws Exception {
        // No connection exists in this test, so the link brings up the connection dialog on the
        // main screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://notifier.example/notification?id=n1"));
        BaseActivity base = WatchTestSupport.next(Robolectric.buildActivity(SplashActivity.class, link).setup().get(), BaseActivity.class);
        String message = base.getString(R.string.url_connection_dialog_description);
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Recreating the last entry in SCREENS, as a rotation does, must show the same dialog
        // again.
        WatchTestSupport.SCREENS.get(WatchTestSupport.SCREENS.size() - 1).recreate();
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Reads LocalBroadcastManager's private action map by reflection; exactly one receiver for
        // UPDATE_BADGE_COUNT shows the recreated screen did not leave its old receiver registered.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertEquals(1, ((Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(app))).get("UPDATE_BADGE_COUNT").size());
    }

    /** Notifications not yet allowed: step one, Next, step two, Done. */
    @Test
    public void notificationSettingsGoStepOneStepTwoDone() {
        // With notifications disabled, the wizard opens at step one with Done hidden; Next moves
        // to step two, where Done finishes the wizard.
        shadowOf(tray()).setNotificationsEnabled(false);
        BaseActivity base = start();
        openSetting(base, 2);
        NotificationSettingsActivity wizard = WatchTestSupport.next(base, NotificationSettingsActivity.class);
        assertTrue(wizard.getSupportFragmentManager().findFragmentById(R.id.startup_fragment)
                instanceof NotificationSettingsFirstStepFragment);
        assertEquals(View.GONE, wizard.findViewById(R.id.done_option).getVisibility());
        wizard.findViewById(R.id.next_option).performClick();
        WatchTestSupport.idle(100);
        assertTrue(wizard.getSupportFragmentManager().findFragmentById(R.id.startup_fragment)
                instanceof NotificationSettingsSecondStepFragment);
        wizard.findViewById(R.id.done_option).performClick();
        assertTrue(wizard.isFinishing());
    }
}
