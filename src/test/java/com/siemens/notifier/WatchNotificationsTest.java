/*
 * Exercises notifications end to end on the watch, without a connection, through the demo mode the
 * menu starts. setUp goes from the splash to home and keeps home's controller, so tests can stop,
 * restart or recreate home as the user would. openDemo and startDemo reach the demo through the
 * menu and bring home back. Tap-demo notifications come from touches on home, and timer-demo ones
 * from advancing the looper clock with idle. Checks read the screens, the three severity queue
 * singletons, toasts, dialogs and started intents, and build each next activity from the intent
 * the previous one started.
 */
package com.siemens.notifier;

import static com.siemens.notifier.WatchTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.ImageView;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.CircularProgressLayout;

import com.siemens.notifier.activities.DemoActivity;
import com.siemens.notifier.activities.ChooseConnectionTypesActivity;
import com.siemens.notifier.activities.DemoEndedActivity;
import com.siemens.notifier.activities.ExpandableActivity;
import com.siemens.notifier.activities.ForwardUsersListActivity;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.model.notification.AlertNotification;
import com.siemens.notifier.model.notification.NotificationEvent;
import com.siemens.notifier.model.notification.WarningNotification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.activities.OverviewActivity;
import com.siemens.notifier.adapters.OverviewAdapter;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.util.NotifierPreferences;
import com.siemens.notifier.activities.HomeScreenActivity;
import com.siemens.notifier.activities.MenuListActivity;
import com.siemens.notifier.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * From the watch start, the demo makes notifications; home counts them, the popups,
 * overview and detail show and change them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchNotificationsTest {

    /**
     * homeCtl lets tests pause, resume or recreate home. menuCtl is set by openDemo and the timer
     * test and torn down in startDemo.
     */
    private ActivityController<HomeScreenActivity> homeCtl;
    private HomeScreenActivity home;
    private ActivityController<MenuListActivity> menuCtl;

    @Before
    public void setUp() {
        WatchTestSupport.installHost();
        // Background tasks (the bulk dialog's) run when started, so the test sees their result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // idle(1000) lets the splash run until it has started home. Home is then built from the
        // exact intent the splash started.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1000);
        homeCtl = Robolectric.buildActivity(HomeScreenActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        home = homeCtl.get();
        idle(500);
    }

    /** Home → fling down → menu → Demo; home is left stopped. */
    private ActivityController<DemoActivity> openDemo() {
        // A downward drag from 20 to 200 px over the last-received area opens the menu.
        touch(home, home.findViewById(R.id.last_received_relativelayout), 20, 200, 0);
        Intent menuIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(MenuListActivity.class.getName(), menuIntent.getComponent().getClassName());
        // Home is stopped before the menu is built so it acts as covered. Row 9 is the demo, and
        // the menu is stopped in turn before the demo is built.
        homeCtl.pause().stop();
        menuCtl = Robolectric.buildActivity(MenuListActivity.class, menuIntent).setup();
        WatchTestSupport.click(menuCtl.get().findViewById(R.id.navitemsForWearableRecyclerView), 9);
        menuCtl.pause().stop();
        return Robolectric.buildActivity(DemoActivity.class, shadowOf(menuCtl.get()).getNextStartedActivity()).setup();
    }

    /** Menu → Demo → tap or timer mode → agree: demo and menu close, home comes back. */
    private void startDemo(int mode) {
        ActivityController<DemoActivity> demoCtl = openDemo();
        // mode is the id of the tap or timer button.
        demoCtl.get().findViewById(mode).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_agree).performClick();
        idle(10);
        // After agreeing, both the demo and the menu must be finishing. They are torn down, and
        // home comes back to the front so later touches reach a resumed screen.
        assertTrue(demoCtl.get().isFinishing() && menuCtl.get().isFinishing());
        demoCtl.pause().stop().destroy();
        menuCtl.destroy();
        homeCtl.start().resume();
        idle(100);
    }

    /** Taps on the home screen's middle, each of which makes a notification in the tap demo. */
    private void tapDemoNotifications(int count) {
        for (int i = 0; i < count; i++) {
            // A touch at (10, 5) inside the title with no movement is a tap that makes one
            // notification. idle(1000) lets it arrive before the next tap.
            touch(home, home.findViewById(R.id.simatictitle), 5, 5, 0);
            idle(1000);
        }
    }

    /** The overview the intent opens, with its rows laid out. */
    private OverviewActivity overview(Intent intent) {
        // setup runs create, start and resume, and idle(100) lets the list lay out its rows.
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class, intent).setup().get();
        idle(100);
        return overview;
    }

    static View row(OverviewActivity overview, int position, int id) {
        RecyclerView list = overview.findViewById(R.id.commonWearableRecyclerView);
        OverviewAdapter adapter = (OverviewAdapter) list.getAdapter();
        // A fresh holder is created and bound for the position instead of fetching the one on
        // screen, so any row can be reached. Clicks on it run the handlers bound to that holder.
        OverviewAdapter.OverviewViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView.findViewById(id);
    }

    /**
     * A touch on the screen's window, from fromY to toY within the view, held for holdMs: a tap, a
     * long press or a swipe.
     */
    public static void touch(Activity screen, View view, float fromY, float toY, long holdMs) {
        // Coordinates are window coordinates: the view's location plus 10 px across, and fromY or
        // toY down.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // DOWN is sent first, and the looper then idles for holdMs so a long-press timeout can
        // fire. MOVE follows to the midpoint and UP at toY, timed just after the hold. For
        // example, fromY 90 and toY -90 is an upward swipe. Equal values are a tap with holdMs 0
        // and a long press with 1000.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + fromY, 0));
        idle(holdMs);
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 10, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + (fromY + toY) / 2, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 20, MotionEvent.ACTION_UP, at[0] + 10, at[1] + toY, 0));
    }

    private static String text(Object view, int id) {
        // The view is found by id in the window's decor view, so activities and dialogs are read
        // the same way. Any other object fails the cast.
        View root = view instanceof Activity ? ((Activity) view).getWindow().getDecorView() : ((Dialog) view).getWindow().getDecorView();
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Home: counters, last-received item, tile tap, swipe up; the tap demo ends by its timeout. */
    @Test
    public void tapDemoCountsOnHomeAndItsGesturesOpenTheOverview() {
        startDemo(R.id.tap);
        assertEquals(home.getString(R.string.home_demo), text(home, R.id.simatictitle));
        tapDemoNotifications(2);
        // Two taps give one alert, one warning and no information.
        assertEquals("1 1 0", text(home, R.id.alert_count) + " " + text(home, R.id.warning_count) + " " + text(home, R.id.info_count));
        assertEquals(View.VISIBLE, home.findViewById(R.id.last_received).getVisibility());

        // A tap on the warning tile asks for the warning list. The null that follows shows the tap
        // started only one activity.
        touch(home, home.findViewById(R.id.warning_relativelayout), 10, 10, 0);
        Intent tile = shadowOf(home).getNextStartedActivity();
        assertEquals(Severity.WARNING, tile.getSerializableExtra("notification_type"));
        assertEquals("DISPLAY_LIST", tile.getStringExtra("SINGLE_ITEM"));
        assertNull(shadowOf(home).getNextStartedActivity());

        // A swipe up over the information tile opens the overview with no severity, that is, all
        // notifications.
        touch(home, home.findViewById(R.id.info_relativelayout), 90, -90, 0);
        Intent all = shadowOf(home).getNextStartedActivity();
        assertEquals(OverviewActivity.class.getName(), all.getComponent().getClassName());
        assertNull(all.getSerializableExtra("notification_type"));

        // The last-received tile asks for a single-item view, with ALERT as its severity here.
        touch(home, home.findViewById(R.id.last_received_relativelayout), 10, 10, 0);
        Intent last = shadowOf(home).getNextStartedActivity();
        assertEquals(Severity.ALERT, last.getSerializableExtra("notification_type"));
        assertEquals("DISPLAY_SINGLE", last.getStringExtra("SINGLE_ITEM"));

        // 120000 ms of idle outlasts the tap demo. It ends, home's alert count returns to 0 and
        // the demo-ended screen opens, whose disagree button leads back to home.
        idle(120000);
        DemoEndedActivity ended = WatchTestSupport.next(home, DemoEndedActivity.class);
        assertEquals("0", text(home, R.id.alert_count));
        ended.findViewById(R.id.popup_disagree).performClick();
        WatchTestSupport.next(ended, HomeScreenActivity.class);
    }

    /** Overview of all, newest first: accept takes over, forward, defer, detail, viewed; demo cancel closes it. */
    @Test
    public void overviewListAcceptsViewsAndDefers() {
        startDemo(R.id.tap);
        tapDemoNotifications(3);
        touch(home, home.findViewById(R.id.alerts_relativelayout), 90, -90, 0);
        OverviewActivity overview = overview(shadowOf(home).getNextStartedActivity());
        OverviewAdapter adapter = (OverviewAdapter) ((RecyclerView) overview.findViewById(R.id.commonWearableRecyclerView)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        // Newest first: ids 3, 2 and 1. The queue checks below tie these to information, warning
        // and alert.
        assertEquals("321", adapter.getNotificationId(0) + adapter.getNotificationId(1) + adapter.getNotificationId(2));

        // Accepting row 2 sets the alert ACCEPTED and swaps the row icon to the accepted-by-me
        // drawable. After idle, home's alert count drops to 0.
        row(overview, 2, R.id.accept_circular_progress).performClick();
        assertEquals(home.getString(R.string.accepted_toast), ShadowToast.getTextOfLatestToast());
        Notification alert = AlertNotificationQueue.getInstance(home).getSortedQueue().get(0);
        assertEquals(NotificationStatus.ACCEPTED, alert.getStatus());
        ImageView takenOver = (ImageView) row(overview, 2, R.id.taken_over);
        assertEquals(R.drawable.ic_accepted_by_me_36px_green, shadowOf(takenOver.getDrawable()).getCreatedFromResId());
        idle(100);
        assertEquals("0", text(home, R.id.alert_count));

        // Forward on row 1 hands the warning to the next screen as a parcelable.
        row(overview, 1, R.id.fwdImageView).performClick();
        Intent forward = shadowOf(overview).getNextStartedActivity();
        assertEquals("2", ((Notification) forward.getParcelableExtra("ForwardedNotification")).notificationId);

        // Defer on the same row marks the warning DEFERED.
        row(overview, 1, R.id.refreshImageView).performClick();
        assertEquals(NotificationStatus.DEFERED, WarningNotificationQueue.getInstance(home).getSortedQueue().get(0).getStatus());
        assertEquals(home.getString(R.string.deferred_toast), ShadowToast.getTextOfLatestToast());

        // The description opens the detail for notification 2, which shows its id and the count
        // "#2". Accepting there sets result code 5 and accepts the warning in its queue.
        row(overview, 1, R.id.navTypeDescriptionTextView).performClick();
        ExpandableActivity detail = WatchTestSupport.next(overview, ExpandableActivity.class);
        assertTrue(text(detail, R.id.expandablenavDescTextView).startsWith("Demo Notification"));
        assertEquals("2 #2", text(detail, R.id.expandable_text_id) + " " + text(detail, R.id.expandablenavTypecountTextView));
        detail.findViewById(R.id.accept_circular_progresslayout).performClick();
        assertEquals(5, shadowOf(detail).getResultCode());
        assertEquals(NotificationStatus.ACCEPTED, WarningNotificationQueue.getInstance(home).getSortedQueue().get(0).getStatus());

        // Paged to the last row and back: the first row comes back without a new bind.
        RecyclerView list = overview.findViewById(R.id.commonWearableRecyclerView);
        list.scrollToPosition(2);
        idle(100);
        list.scrollToPosition(0);
        idle(100);
        // Row 0 is the information notification. Its accept starts a timer on the shown control,
        // and the adapter's getAcceptProgress must point at that same running control.
        CircularProgressLayout accept = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.accept_circular_progress);
        accept.performClick();
        assertTrue(accept.isTimerRunning() && adapter.getAcceptProgress().isTimerRunning());
        // For information, accepting means confirming: the status becomes VIEWED, the confirmed
        // toast shows and the overview stays open.
        assertEquals(NotificationStatus.VIEWED, InformationNotificationQueue.getInstance(home).getSortedQueue().get(0).getStatus());
        assertEquals(home.getString(R.string.confirmed_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(overview.isFinishing());
        // Forward on row 1 still targets notification 2 after the scrolling.
        row(overview, 1, R.id.fwdImageView).performClick();
        assertEquals("2", ((Notification) shadowOf(overview).getNextStartedActivity().getParcelableExtra("ForwardedNotification")).notificationId);

        // Cancelling the demo from the menu shows its toast at once. The overview then shows its
        // empty view and finishes itself within 3000 ms of idle.
        ActivityController<DemoActivity> demoCtl = openDemo();
        demoCtl.get().findViewById(R.id.cancel_demo).performClick();
        idle(100);
        assertEquals(home.getString(R.string.demomodeended), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, overview.findViewById(R.id.empty_notification_relativelayout).getVisibility());
        idle(3000);
        assertTrue(overview.isFinishing());
    }

    /** Home made again, as on a rotation: a later clear updates the new screen, not the old one. */
    @Test
    public void recreatedHomeLeavesTheOldScreenAlone() {
        startDemo(R.id.tap);
        tapDemoNotifications(1);
        HomeScreenActivity old = home;
        // recreate destroys the old home and builds a new one. After the demo is cancelled, only
        // the new screen's count becomes 0, and the destroyed screen keeps its 1.
        home = homeCtl.recreate().get();
        idle(500);
        openDemo().get().findViewById(R.id.cancel_demo).performClick();
        idle(100);
        assertEquals("0", text(home, R.id.alert_count));
        assertEquals("1", text(old, R.id.alert_count));
    }

    /** Long press on a tile: the bulk dialog defers all alerts; on information it confirms all. */
    @Test
    public void bulkDialogDefersAllAndConfirmsAll() {
        startDemo(R.id.tap);
        tapDemoNotifications(3);
        // A 1000 ms hold on the alerts tile is a long press. Of the three tapped notifications,
        // one is an alert, hence the count 1.
        touch(home, home.findViewById(R.id.alerts_relativelayout), 10, 10, 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.defer_all), text(dialog, R.id.demo_popup_text));
        assertEquals("1", text(dialog, R.id.acceptdefernotificationcount_textview));
        // Agreeing runs the bulk task inline, as set in setUp. After idle the alert is DEFERED, no
        // alert is unviewed and the deferred-all toast shows.
        dialog.findViewById(R.id.popup_agree).performClick();
        idle(500);
        assertEquals(NotificationStatus.DEFERED, AlertNotificationQueue.getInstance(home).getSortedQueue().get(0).getStatus());
        assertEquals(0, AlertNotificationQueue.getInstance(home).getUnviewedCount());
        assertEquals(home.getString(R.string.all_active_notifications_are_deferred), ShadowToast.getTextOfLatestToast());

        // The ACTIVE_CONNECTION_TYPE preference is set to LOCAL before the long press on the
        // information tile, which then offers confirm all.
        new NotifierPreferences(home).setString("LOCAL", "ACTIVE_CONNECTION_TYPE");
        touch(home, home.findViewById(R.id.info_relativelayout), 10, 10, 1000);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.confirm_all), text(dialog, R.id.demo_popup_text));
        dialog.findViewById(R.id.popup_agree).performClick();
        idle(500);
        // Confirming all marks the information VIEWED and clears home's information count.
        assertEquals(NotificationStatus.VIEWED, InformationNotificationQueue.getInstance(home).getSortedQueue().get(0).getStatus());
        assertEquals("0", text(home, R.id.info_count));
        assertEquals(home.getString(R.string.all_active_notifications_are_confirmed), ShadowToast.getTextOfLatestToast());
    }

    /** Home destroyed and made again (a configuration change): the bulk dialog opens on the new one. */
    @Test
    public void bulkDialogOpensOnTheHomeMadeAgain() {
        startDemo(R.id.tap);
        tapDemoNotifications(1);
        // Home is recreated after one tap, so its tiles belong to a new screen.
        home = homeCtl.recreate().get();
        idle(100);
        touch(home, home.findViewById(R.id.alerts_relativelayout), 10, 10, 1000);
        // The dialog's context is a wrapper, and its base context must be the recreated home.
        assertSame(home, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    /** A new notification raises the popup stack on any screen; its banner opens the most urgent. */
    @Test
    public void timerDemoRaisesThePopupBannerWhichOpensTheMostUrgent() {
        // The timer demo runs while the menu is opened over home and home is stopped.
        startDemo(R.id.timer);
        touch(home, home.findViewById(R.id.last_received_relativelayout), 20, 200, 0);
        homeCtl.pause().stop();
        menuCtl = Robolectric.buildActivity(MenuListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        MenuListActivity menu = menuCtl.get();
        idle(10000);
        // After 10000 ms the warning queue holds one pending item. The banner on the menu still
        // shows the alert icon, the most urgent of those pending.
        assertEquals(1, WarningNotificationQueue.getInstance(menu).getPendingCount());
        View banner = menu.findViewById(R.id.pendingNotificationRelativeLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(R.drawable.ic_severety_alert_24_black, bannerIcon(menu));

        // The banner opens the alert overview with one row. Deferring it finishes that overview
        // and sets the alert DEFERED.
        banner.performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(Severity.ALERT, open.getSerializableExtra("notification_type"));
        menuCtl.pause();
        OverviewActivity single = overview(open);
        assertEquals(1, ((RecyclerView) single.findViewById(R.id.commonWearableRecyclerView)).getAdapter().getItemCount());
        row(single, 0, R.id.refreshImageView).performClick();
        assertTrue(single.isFinishing());
        assertEquals(NotificationStatus.DEFERED, AlertNotificationQueue.getInstance(menu).getSortedQueue().get(0).getStatus());
        // With the menu resumed, another 10000 ms adds a pending information item. The banner now
        // shows the warning icon, the most urgent one left.
        menuCtl.resume();
        idle(10000);
        assertEquals(1, InformationNotificationQueue.getInstance(menu).getPendingCount());
        assertEquals(R.drawable.ic_severety_warning_24_black, bannerIcon(menu));

        menuCtl.pause().stop();
        homeCtl.start().resume();
        // Back on home, after 20000 ms already spent, 110000 ms more ends the timer demo. The
        // count clears, and agreeing on the demo-ended screen leads to choosing a connection type.
        idle(110000);
        assertEquals("0", text(home, R.id.alert_count));
        DemoEndedActivity ended = WatchTestSupport.next(home, DemoEndedActivity.class);
        ended.findViewById(R.id.popup_agree).performClick();
        WatchTestSupport.next(ended, ChooseConnectionTypesActivity.class);
    }

    private static int bannerIcon(Activity activity) {
        ImageView icon = activity.findViewById(R.id.pendingNotificationImageViewLayout);
        // The icon is compared by the resource id its drawable was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Fields the demo never fills: raise date and time, forwarded by; defer and forward buttons. */
    @Test
    public void detailShowsRaiseTimeAndForwardedByAndDefersAndForwards() {
        // With EDGE active, an alert that has a raise time and a forwarded-by value goes straight
        // into the queue. The detail is then opened by severity and id.
        new NotifierPreferences(home).setString("EDGE", "ACTIVE_CONNECTION_TYPE");
        Notification n = new AlertNotification("a-7", 1700000000L, Severity.ALERT, events("Pump 3 pressure high"), 0, 1,
                "Anna", "", 1700000100L, ConnectionType.EDGE, "", "", "", null);
        n.setStatus(NotificationStatus.NEW);
        AlertNotificationQueue.getInstance(home).addNotification(n, null, false);
        Intent intent = new Intent(home, ExpandableActivity.class)
                .putExtra("notification_type", Severity.ALERT).putExtra("NOTIFICATION_ID", "a-7");
        ExpandableActivity detail = Robolectric.buildActivity(ExpandableActivity.class, intent).setup().get();
        assertEquals("Pump 3 pressure high", text(detail, R.id.expandablenavDescTextView));
        // Both raise fields and the forwarded-by row are shown for this notification.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.notification_raise_date_text).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.notification_raise_time_text).getVisibility());
        assertEquals("Anna", text(detail, R.id.expandable_forwarded_by_value));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.expandable_forwarded_by_value).getVisibility());

        // Forward opens the user list with this notification.
        detail.findViewById(R.id.fwdImageView).performClick();
        Intent forward = shadowOf(detail).getNextStartedActivity();
        assertEquals(ForwardUsersListActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("a-7", ((Notification) forward.getParcelableExtra("ForwardedNotification")).notificationId);

        // Defer marks the very object added above as DEFERED, sets result code 2 and leaves no
        // unviewed alert.
        detail.findViewById(R.id.refreshImageView).performClick();
        assertEquals(NotificationStatus.DEFERED, n.getStatus());
        assertEquals(2, shadowOf(detail).getResultCode());
        assertEquals(0, AlertNotificationQueue.getInstance(home).getUnviewedCount());
    }

    /** In the background, a new notification goes to the tray; its tap opens home. */
    @Test
    public void newNotificationInTheBackgroundGoesToTheTrayWhoseTapOpensHome() {
        // With home stopped, the client listener's removed-event callback puts a notification in
        // the tray under id 1. Its content intent opens home.
        homeCtl.pause().stop();
        Notification n = new WarningNotification("9", 1700000000L, Severity.WARNING, events("Door open"), 0, 0, "", "",
                0, ConnectionType.LOCAL, "", "", "", null);
        ComponentRegistry.getInstance().getClientListener().onClientEventRemoved(n);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification tray = shadowOf(manager).getNotification(1);
        assertEquals(home.getString(R.string.new_notification_tray), shadowOf(tray).getContentText().toString());
        Intent open = shadowOf(tray.contentIntent).getSavedIntent();
        assertEquals(HomeScreenActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Builds a list holding one English event with the given text, the form the notification
     * constructors take.
     */
    private static List<NotificationEvent> events(String text) {
        List<NotificationEvent> events = new ArrayList<>();
        events.add(new NotificationEvent("en", text));
        return events;
    }
}
