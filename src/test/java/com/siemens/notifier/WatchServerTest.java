/*
 * Drives the watch app with Robolectric against a notifier server from the base class, and checks
 * each screen against what the server sent or received. A deque of activity controllers acts as
 * the back stack. follow() moves to the activity the top screen started, back() finishes the top
 * one, and openSettings, openSettingsWithAddress, connect and connectedHome build on one another
 * to reach a connected state. The manager field is set once the settings screen exists and is
 * closed after each test, along with the forward-notification singleton. Tests that change server
 * fields put them back in finally blocks, so a failed assertion leaves no altered server state
 * behind.
 */
package com.siemens.notifier;

import static com.siemens.notifier.WatchNotificationsTest.row;
import static com.siemens.notifier.WatchNotificationsTest.touch;
import static com.siemens.notifier.WatchTestSupport.await;
import static com.siemens.notifier.WatchTestSupport.idle;
import static com.siemens.notifier.WatchTestSupport.idleBriefly;
import static com.siemens.notifier.WatchTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.activities.*;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connection.timeout.ForwardNotificationManager;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.connectivity.DateTimeUtils;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;

/** The watch connects to the notifier server on 127.0.0.1, typed in by the user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchServerTest extends WatchTestSupport.WithNotifierServer {

    /** The screens the user has open, the top one resumed. */
    final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Stays null until openSettingsWithAddress runs, so closeConnections skips the cleanup for a
     * test that never reached the settings screen.
     */
    LocalConnectionManager manager;

    @Before
    public void setUp() {
        WatchTestSupport.installHost();
    }

    /** The app's connections end with the test, as they do with its process. */
    @After
    public void closeConnections() {
        // top() needs a screen on the stack, and that holds whenever manager was set, because
        // every test keeps at least one screen open from then on.
        if (manager != null) {
            manager.closeConnection();
            ForwardNotificationManager.getInstance(top()).cleanup();
        }
    }

    /**
     * peek returns the most recently pushed controller; on an empty stack it returns null and
     * get() throws.
     */
    Activity top() {
        return screens.peek().get();
    }

    /** Follows the screen the top one started: the top one pauses, the new one resumes. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T follow(Class<T> type) {
        // getNextStartedActivity consumes the intent, so a second follow for the same start fails
        // the assertNotNull.
        Intent intent = shadowOf(top()).getNextStartedActivity();
        assertNotNull("expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The launch mode is read here, while top() is still the starting screen, because the
        // branches below pop that screen.
        int launchMode = launchMode(intent);
        // A screen that finished itself while starting the next is destroyed at once; otherwise it
        // stays below, stopped, and back() can resume it later.
        if (top().isFinishing()) {
            screens.pop().pause().stop().destroy();
        } else {
            screens.peek().pause().stop();
        }
        // A singleTask screen already open comes to the front with the screens above it closed.
        if (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && screens.stream().anyMatch(screen -> type.isInstance(screen.get()))) {
            // Ends because anyMatch has just proven an instance of type is on the stack; every
            // screen above it is destroyed without resuming.
            while (!type.isInstance(top())) {
                screens.pop().destroy();
            }
            // The existing instance gets the intent through newIntent instead of a second copy
            // being built, as singleTask requires.
            screens.peek().newIntent(intent).restart().resume();
            // The idle after each screen change lets the resumed screen's posted work run before
            // the test reads its views.
            idle(100);
            return (T) top();
        }
        // setup() takes the new screen through create, start and resume and makes it visible, so
        // it is ready to be tapped.
        screens.push(Robolectric.buildActivity(type, intent).setup());
        idle(100);
        return (T) top();
    }

    int launchMode(Intent intent) {
        try {
            // A component missing from the manifest throws NameNotFoundException, which is turned
            // into a test failure here.
            return top().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Back to the screen below: the top one is finished. */
    void back() {
        // Needs a screen below the top one; if none is left, peek returns null and the resume
        // throws.
        screens.pop().pause().stop().destroy();
        screens.peek().restart().resume();
        idle(100);
    }

    <T extends Activity> T tap(int listId, int position, Class<T> type) {
        // The list's row at position is clicked, and follow then asserts that the click started an
        // activity of the given type.
        WatchTestSupport.click(top().findViewById(listId), position);
        return follow(type);
    }

    /** Presses the view that shows the string, as the user does. */
    static void press(Activity screen, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        // Both text and content description are searched, so image buttons labelled only by a
        // description can be pressed by their string.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(stringId),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // get(0) throws when nothing shows the string, and performClick returns false when no
        // listener handled the press; either way the test fails.
        assertTrue(screen.getString(stringId), found.get(0).performClick());
    }

    static int shown(Activity screen, int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE, which the tests compare against directly.
        return screen.findViewById(id).getVisibility();
    }

    /** Watch start → home → menu → connection → local → settings. */
    SettingsActivity openSettings() {
        screens.push(Robolectric.buildActivity(SplashActivity.class).setup());
        // The longer idle gives the splash screen time to start the home screen before follow
        // looks for it.
        idle(1000);
        follow(HomeScreenActivity.class).findViewById(R.id.down_Arrow).performClick();
        follow(MenuListActivity.class);
        tap(R.id.navitemsForWearableRecyclerView, 5, ChooseConnectionTypesActivity.class);
        return tap(R.id.choose_activity_layout, 0, SettingsActivity.class);
    }

    /** The settings, with 127.0.0.1 typed in. */
    SettingsActivity openSettingsWithAddress() {
        SettingsActivity settings = openSettings();
        // Taken from the settings screen once it exists; from here on closeConnections will close
        // this manager.
        manager = LocalConnectionManager.getInstance(settings);
        int[] fields = {R.id.ipAddress1, R.id.ipAddress2, R.id.ipAddress3, R.id.ipAddress4};
        int[] octets = {127, 0, 0, 1};
        for (int i = 0; i < 4; i++) {
            // Each octet field starts the editor for a result; its value is set on the picker and
            // confirmed with OK.
            settings.findViewById(fields[i]).performClick();
            // The started intent is only peeked, not consumed: follow consumes it next, and
            // receiveResult needs this same intent to match the result to its request.
            Intent edit = shadowOf(settings).peekNextStartedActivity();
            EditServerIPActivity editor = follow(EditServerIPActivity.class);
            ((NumberPicker) editor.findViewById(R.id.numberPicCtrl)).setValue(octets[i]);
            press(editor, R.string.ok);
            assertTrue(editor.isFinishing());
            // Robolectric does not deliver the editor's result by itself, so its result code and
            // intent are handed to the settings screen here before the editor is destroyed.
            shadowOf(settings).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            back();
            idle(600);
            // Even after the editor is destroyed, the picker's first child must still show light
            // text, with a luminance above 0.5.
            assertTrue(Color.luminance(((TextView) ((NumberPicker) editor.findViewById(R.id.numberPicCtrl)).getChildAt(0))
                    .getCurrentTextColor()) > 0.5f);
        }
        // The address complete, connect and health check are shown (view and image opaque) and enabled.
        for (int id : new int[] {R.id.server_connect_button, R.id.healthCheckButton}) {
            ImageButton button = settings.findViewById(id);
            assertTrue(button.isEnabled() && button.getAlpha() == 1f && button.getImageAlpha() == 255);
        }
        return settings;
    }

    /** Connects from the settings screen and follows it to the client information. */
    ClientInformationActivity connect() {
        // The connecting layout shows right after the click, before the connection exists; the
        // await then polls until the manager reports CONNECTED.
        top().findViewById(R.id.server_connect_button).performClick();
        assertEquals(View.VISIBLE, shown(top(), R.id.connecting_enable_layout));
        await("connected", () -> manager.getState() == ConnectionManager.ConnectionState.CONNECTED);
        return follow(ClientInformationActivity.class);
    }

    /** Connects from the settings, then home. */
    HomeScreenActivity connectedHome() {
        openSettingsWithAddress();
        press(connect(), R.string.home);
        return follow(HomeScreenActivity.class);
    }

    @Test
    public void connectShowsTheClientInformationThenDisconnectAndConnectAgain() throws Exception {
        // The app ran before in this process, until its home screen was destroyed.
        screens.push(Robolectric.buildActivity(SplashActivity.class).setup());
        idle(1000);
        follow(HomeScreenActivity.class);
        // Home is destroyed with nothing resumed below it, so the next connect runs on state left
        // by that earlier run in the same process.
        screens.pop().pause().stop().destroy();
        openSettingsWithAddress();
        ClientInformationActivity info = connect();
        String device = "device_" + DeviceId.getWatchId();
        // The + in the topic is the MQTT single-level wildcard, so the acknowledgement matches
        // whatever stands in that segment.
        assertNotNull(server.awaitMessage("notifier/notification/+/" + device + "/connectionack", device, 5000, null));
        assertEquals("127.0.0.1", text(info, R.id.connectedClientServerIPValue));
        assertEquals(DeviceId.getWatchId(), text(info, R.id.connectedClientDeviceIDValue));
        assertEquals(server.role, text(info, R.id.connectedClientUserRoleValue));
        assertEquals("Watch " + DeviceId.getWatchId(), text(info, R.id.connectedClientNickNameValue));
        assertEquals(server.version, text(info, R.id.client_info_server_version_value));
        assertEquals("01.00.00.05", text(info, R.id.client_info_client_version_value));
        assertEquals(View.GONE, shown(info, R.id.server_update_linear_layout));

        press(info, R.string.disconnect);
        assertNotNull(server.awaitMessage("notifier/notification/+/" + device + "/lastwill", device, 5000, WatchTestSupport::idleBriefly));
        SettingsActivity settings = follow(SettingsActivity.class);
        assertEquals(ConnectionManager.ConnectionState.DISCONNECTED, manager.getState());
        assertEquals(View.VISIBLE, shown(settings, R.id.connect_layout));
        // The typed address survives the disconnect: the last field still holds the final octet.
        assertEquals("1", text(settings, R.id.ipAddress4));

        // The server knows the watch now: commissioning answers 1 and the stored certificate is used.
        connect();
        // Logging in to an Edge device deletes the local connection: the last will goes out again.
        int wills = server.received("notifier/notification/+/" + device + "/lastwill").size();
        new NotifierReset().resetNotifier(top(), false);
        await("deleted", () -> server.received("notifier/notification/+/" + device + "/lastwill").size() > wills);
        assertEquals(ConnectionManager.ConnectionState.DISCONNECTED, manager.getState());
        assertEquals(ConnectionStateHolder.UiState.CONNECT, ConnectionStateHolder.getInstance().getState());
    }

    /** A server below the 1.0.3.0 it needs, with a two-digit last part, is told to update. */
    @Test
    public void olderServerShowsTheUpdateBanner() {
        // The server version is changed only for this test and put back in finally, even when an
        // assertion fails.
        server.version = "1.0.2.10";
        try {
            openSettingsWithAddress();
            ClientInformationActivity info = connect();
            assertEquals(View.VISIBLE, shown(info, R.id.server_update_linear_layout));
            assertEquals(info.getString(R.string.version_update_server), text(info, R.id.serverUpdateTextView));
        } finally {
            server.version = "1.0.3.0";
        }
    }

    @Test
    public void cancelAPendingConnect() {
        SettingsActivity settings = openSettingsWithAddress();
        settings.findViewById(R.id.server_connect_button).performClick();
        settings.findViewById(R.id.cancel_enable_FloatingActionButton).performClick();
        // The repeated brief idles give a connect that might still finish after the cancel time to
        // do so; asserting at once could pass too early.
        for (int i = 0; i < 150; i++) {
            idleBriefly();
        }
        assertEquals(ConnectionManager.ConnectionState.DISCONNECTED, manager.getState());
        assertEquals(View.VISIBLE, shown(settings, R.id.connect_layout));
    }

    @Test
    public void alarmsShowOnHomeAndAcceptingPublishesTheTakeOver() throws Exception {
        HomeScreenActivity home = connectedHome();
        // The fourth argument picks the list: 0 is counted as an alert and 1 as a warning, as the
        // two counts on home confirm.
        server.publishAlarm(server.role, "A-1", 1, 0, "Boiler 3", "Pressure high");
        server.publishAlarm(server.role, "W-1", 1, 1, "Pump 2", "Flow low");
        await("alarms on home", () -> text(home, R.id.alert_count).equals("1") && text(home, R.id.warning_count).equals("1"));
        assertEquals(View.VISIBLE, shown(home, R.id.last_received));

        touch(home, home.findViewById(R.id.alerts_relativelayout), 10, 10, 0);
        OverviewActivity overview = follow(OverviewActivity.class);
        assertEquals("Pressure high", ((TextView) row(overview, 0, R.id.navTypeDescriptionTextView)).getText().toString());
        // Accepting publishes a taken message whose TAKEN_OVER_BY field holds this watch's
        // nickname.
        row(overview, 0, R.id.accept_circular_progress).performClick();
        String takeOver = server.awaitMessage("notifier/notification/taken", "A-1", 5000, WatchTestSupport::idleBriefly);
        assertEquals("Watch " + DeviceId.getWatchId(), new JSONObject(takeOver).getString("TAKEN_OVER_BY"));

        server.publishTakeOver("W-1", "Anna", 1);
        // The warning object is read before the take-over arrives, and the await checks that same
        // object, so the update must change it in place.
        Notification warning = WarningNotificationQueue.getInstance(home).getSortedQueue().get(0);
        await("taken by Anna", () -> "Anna".equals(warning.getTakenOverBy()));
        assertEquals(NotificationStatus.ACCEPTED, warning.getStatus());

        // Publishing the same alert with its third argument at 0 moves it to RESOLVED.
        server.publishAlarm(server.role, "A-1", 0, 0, "Boiler 3", "Pressure high");
        Notification alert = AlertNotificationQueue.getInstance(home).getSortedQueue().get(0);
        await("resolved", () -> alert.getStatus() == NotificationStatus.RESOLVED);
    }

    @Test
    public void healthCheckShowsTheServerVersion() {
        SettingsActivity settings = openSettingsWithAddress();
        settings.findViewById(R.id.healthCheckButton).performClick();
        HealthCheckActivity check = follow(HealthCheckActivity.class);
        String yes = check.getString(R.string.bluetooth_server_yes);
        // Waits for the reachable label to show the yes string before it reads the version the
        // reply filled in.
        await("health check reply", () -> text(check, R.id.server_reachable_Value).equals(yes));
        assertEquals(server.version, text(check, R.id.server_version_Value));
        assertEquals("01.00.00.05", text(check, R.id.client_version_value));
        assertEquals(DeviceId.getWatchId(), text(check, R.id.device_id_value));
    }

    @Test
    public void refusedCommissionShowsItsError() {
        SettingsActivity settings = openSettingsWithAddress();
        // A refusal code of 2 must produce the toast text for error code 2; the map is cleared in
        // finally so later connects are not refused.
        server.refusedDevices.put("device_" + DeviceId.getWatchId(), 2);
        try {
            settings.findViewById(R.id.server_connect_button).performClick();
            await("refusal", () -> settings.getString(R.string.commission_error_code_2).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.refusedDevices.clear();
        }
        assertEquals(ConnectionManager.ConnectionState.DISCONNECTED, manager.getState());
        assertEquals(View.VISIBLE, shown(settings, R.id.connect_layout));
    }

    /** Versions compare part by part, so 1.0.1.10 is older than 1.0.2.0 and gets the hello step first. */
    @Test
    public void olderServerVersionTakesTheHelloHandshake() {
        openSettingsWithAddress();
        server.version = "1.0.1.10";
        try {
            connect();
        } finally {
            server.version = "1.0.3.0";
        }
        // Exactly one hello request shows that the handshake runs once for an older server.
        assertEquals(1, server.received("notifier/hello/request").size());
    }

    @Test
    public void losingTheServerShowsTheOverlayAndReconnectsWhenItIsBack() throws Exception {
        HomeScreenActivity home = connectedHome();
        server.publishAlarm(server.role, "A-1", 1, 0, "Boiler 3", "Pressure high");
        await("alarm on home", () -> text(home, R.id.alert_count).equals("1"));
        server.stop();
        try {
            // Once the server stops, the reconnect timer starting is the sign that the app noticed
            // the loss before the overlay is expected.
            await("reconnect timer", () -> manager.isTimerRunning());
            TransparentActivity overlay = follow(TransparentActivity.class);
            assertNotNull(overlay.findViewById(R.id.disconnect_transparentlayout));
            // The bell shows the unviewed alert; deferred through the menu's alert list, it is gone on return.
            View bell = overlay.findViewById(R.id.gradient_layout_transparentlayout);
            assertEquals(R.drawable.inner_circle_red, shadowOf(bell.getBackground()).getCreatedFromResId());
            // A touch low on the overlay's content opens the menu; position 1 there opens the
            // alert overview.
            touch(overlay, overlay.findViewById(android.R.id.content), 20, 200, 0);
            follow(MenuListActivity.class);
            // Refreshing row 0 defers the alert, so after two backs, through the overview and then
            // the menu, the bell turns light blue.
            row(tap(R.id.navitemsForWearableRecyclerView, 1, OverviewActivity.class), 0, R.id.refreshImageView).performClick();
            back();
            back();
            assertEquals(R.drawable.inner_circle_light_blue, shadowOf(bell.getBackground()).getCreatedFromResId());
        } finally {
            server.start();
        }
        // The long idle lets the reconnect timer fire against the restarted server; the overlay
        // then finishes itself.
        idle(30000);
        await("reconnected", () -> manager.getState() == ConnectionManager.ConnectionState.CONNECTED);
        await("overlay closed", () -> top().isFinishing());
    }

    /** Home connected to the server, which has commissioned another watch, Anna, too. */
    private HomeScreenActivity connectedHomeBesideAnna() throws Exception {
        // The other device registers its nickname and connection request before this watch
        // connects, so the server can offer it as a forward target.
        server.nickNames.put("device_abcdef", "Anna");
        server.publish("notifier/connection/request", new JSONObject().put("DEVICE_ID", "device_abcdef")
                .put("IP_ADDRESS", "127.0.0.1").put("APP_VERSION", "01.00.00.05").toString());
        HomeScreenActivity home = connectedHome();
        String device = "device_" + DeviceId.getWatchId();
        // Waits for the forward-support message to this device, so the forward list can be built
        // when the test needs it.
        assertNotNull(server.awaitMessage("notifier/forwardnotification/support", device, 5000, WatchTestSupport::idleBriefly));
        return home;
    }

    /** Forwarding to another watch the server knows, and a forward from it. */
    @Test
    public void forwardsToTheOtherWatchAndShowsOneForwardedToIt() throws Exception {
        HomeScreenActivity home = connectedHomeBesideAnna();

        server.publishAlarm(server.role, "A-7", 1, 0, "Boiler 3", "Pressure high");
        await("alarm on home", () -> text(home, R.id.alert_count).equals("1"));
        touch(home, home.findViewById(R.id.alerts_relativelayout), 10, 10, 0);
        OverviewActivity overview = follow(OverviewActivity.class);
        row(overview, 0, R.id.fwdImageView).performClick();
        ForwardUsersListActivity forward = follow(ForwardUsersListActivity.class);
        RecyclerView list = forward.findViewById(R.id.forwardListRecyclerView);
        await("forward list", () -> list.getAdapter() != null);
        // Watches of earlier tests are known too; this one is not offered.
        TextView other = null;
        // Each row is scrolled to and idled so its view holder is bound;
        // findViewHolderForAdapterPosition returns null for rows that are not bound.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(0);
            TextView name = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
            assertNotEquals("Watch " + DeviceId.getWatchId(), name.getText().toString());
            assertTrue(Color.luminance(name.getCurrentTextColor()) > 0.5f);
            // Keeps the row with the other watch's nickname; if there is none, other stays null
            // and the click below fails the test.
            other = name.getText().toString().equals("Anna") ? name : other;
        }
        other.performClick();
        // The response topic ends with the target's device id without its device_ prefix.
        String sent = server.awaitMessage("notifier/forwardnotification/response/abcdef", "A-7", 5000, WatchTestSupport::idleBriefly);
        assertEquals(1, new JSONObject(sent).getInt("IS_FORWARD_NOTIFICATION"));
        await("forwarded", forward::isFinishing);
        // The forward screen finished itself, so the first back leaves it and the second leaves
        // the overview, resuming home.
        back();
        back();

        // The forward uses 1 as its fourth argument and so shows under the warnings, which is why
        // the warning area is touched next.
        JSONObject received = server.publishForwarded(DeviceId.getWatchId(), "device_abcdef", "F-1", 1, "Valve 9", "Stuck");
        await("forward icon on home", () -> shown(home, R.id.homeForwardIconImageView) == View.VISIBLE);
        touch(home, home.findViewById(R.id.warning_relativelayout), 10, 10, 0);
        follow(OverviewActivity.class);
        ((View) row((OverviewActivity) top(), 0, R.id.navTypeDescriptionTextView)).performClick();
        ExpandableActivity detail = follow(ExpandableActivity.class);
        assertEquals("Anna", text(detail, R.id.expandable_forwarded_by_value));
        // The detail screen shows the FORWARDED_TIME from the published message, in the short
        // date-time format.
        assertEquals(DateTimeUtils.formatDateTimeShort(received.getLong("FORWARDED_TIME")),
                text(detail, R.id.expandable_forwardedtime_value));
    }

    /** Once a forwarded information is viewed, a new one is the next to show: the menu's banner opens it. */
    @Test
    public void newInformationIsNextAfterAViewedForwardedOne() throws Exception {
        HomeScreenActivity home = connectedHomeBesideAnna();
        // Published with 2 as its fourth argument, it counts as information on home.
        server.publishForwarded(DeviceId.getWatchId(), "device_abcdef", "F-2", 2, "Valve 9", "Serviced");
        await("forwarded on home", () -> text(home, R.id.info_count).equals("1"));
        touch(home, home.findViewById(R.id.info_relativelayout), 10, 10, 0);
        OverviewActivity overview = follow(OverviewActivity.class);
        // Accepting the forwarded row marks it viewed, so the new information published next
        // becomes the pending one.
        row(overview, 0, R.id.accept_circular_progress).performClick();
        back();

        server.publishAlarm(server.role, "I-3", 1, 2, "Tank 4", "Level low");
        await("new one on home", () -> text(home, R.id.info_count).equals("2"));
        home.findViewById(R.id.down_Arrow).performClick();
        MenuListActivity menu = follow(MenuListActivity.class);
        // The menu's pending banner must be visible and open an overview that shows only the new
        // information.
        View banner = menu.findViewById(R.id.pendingNotificationRelativeLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        OverviewActivity single = follow(OverviewActivity.class);
        assertEquals("Level low", ((TextView) row(single, 0, R.id.navTypeDescriptionTextView)).getText().toString());
    }
}
