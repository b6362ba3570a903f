/*
 * Shared helpers for the Edge login flow. A JUnit base class starts an EdgeDeviceStandIn before
 * each test and, after it, tears down both the device and the app's Edge networking. Static steps
 * walk from the start screen through the menu to the Edge login screen, fill it in and go on to
 * home. The steps rely on WatchTestSupport to start screens, tap rows and follow started
 * activities, and on its SCREENS list of open controllers to move the app to the background. A
 * login must come after startDevice, because the form points at EdgeDeviceStandIn.HOST.
 */
package com.siemens.notifier;

import static com.siemens.notifier.WatchTestSupport.SCREENS;
import static com.siemens.notifier.WatchTestSupport.click;
import static com.siemens.notifier.WatchTestSupport.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.siemens.notifier.activities.ChooseConnectionTypesActivity;
import com.siemens.notifier.activities.EdgeClientInformationActivity;
import com.siemens.notifier.activities.EdgeConnectionLoginActivity;
import com.siemens.notifier.activities.HomeScreenActivity;
import com.siemens.notifier.activities.MenuListActivity;
import com.siemens.notifier.standin.EdgeDeviceStandIn;

import android.content.Context;

import com.siemens.notifier.networking.edge.notifications.PollingNotificationTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the Edge tests: the Edge device stand-in and the way from the watch's start to
 * the Edge login screen.
 */
public final class EdgeTestSupport {

    /**
     * These are the credentials the device is built with. logIn always types USER, and
     * logInAndWait passes PASSWORD, so that login matches the device.
     */
    public static final String USER = "operator";
    public static final String PASSWORD = "edge-secret";

    private EdgeTestSupport() {
    }

    /** A test class that needs the Edge device: a stand-in runs during each of its tests, its certificate not yet trusted. */
    public abstract static class WithEdgeDevice {

        protected EdgeDeviceStandIn device;

        @Before
        public void startDevice() throws Exception {
            // The host setup comes first. Then the key store entries are dropped, so each test
            // starts with the device certificate not yet trusted.
            WatchTestSupport.installHost();
            com.siemens.notifier.hoststubs.AndroidKeyStoreProvider.forgetAll();
            device = new EdgeDeviceStandIn(USER, PASSWORD);
            device.start();
        }

        /** Stops the device, lets the calls under way end, then stops the app's polling and MQTT client. */
        @After
        public void stopDevice() {
            device.stop();
            // Ten brief idles are a fixed budget, not a wait on a condition. Calls already in
            // flight meet the stopped device and finish before the app's own clients are shut
            // down.
            for (int i = 0; i < 10; i++) {
                WatchTestSupport.idleBriefly();
            }
            Context context = RuntimeEnvironment.getApplication();
            // Both are reached through getInstance, so the same objects can outlive the test.
            // Stopping polling and disconnecting here keeps one test's traffic out of the next.
            PollingNotificationTask.getInstance(context).stopPolling();
            com.siemens.notifier.networking.edge.connection.EdgeConnectionManager.getInstance(context).disconnect(true);
        }
    }

    /** Splash, home, menu (connection), connection types (Edge): the Edge login screen. */
    public static EdgeConnectionLoginActivity openLogin() {
        MenuListActivity menu = WatchTestSupport.openMenu(WatchTestSupport.startHome());
        // Menu row 5 is the connection entry, and row 1 of the connection types is Edge. These
        // positions must follow the order of the lists.
        click(menu.findViewById(R.id.navitemsForWearableRecyclerView), 5);
        ChooseConnectionTypesActivity types = next(menu, ChooseConnectionTypesActivity.class);
        click(types.findViewById(R.id.choose_activity_layout), 1);
        return next(types, EdgeConnectionLoginActivity.class);
    }

    /** Pauses and stops every open screen, so the app is in the background. */
    public static void toBackground() {
        // Only controllers recorded in SCREENS are paused and stopped. A screen built any other
        // way stays in front.
        for (ActivityController<?> screen : SCREENS) {
            screen.pause().stop();
        }
    }

    /** Pauses the screen, as when the user leaves it. */
    public static void leave(Activity activity) {
        // The activity is matched by identity against SCREENS, and only its controller is paused.
        for (ActivityController<?> screen : SCREENS) {
            if (screen.get() == activity) {
                screen.pause();
            }
        }
    }

    /** Types the address and credentials, picks Edge Box or UCP, and taps log in. */
    public static void logIn(EdgeConnectionLoginActivity login, boolean ucp, String password) {
        // The connection kind is chosen first and the three fields are filled next. The floating
        // action button, clicked last, submits what the fields hold.
        login.findViewById(ucp ? R.id.edge_ucp : R.id.edge_box).performClick();
        ((EditText) login.findViewById(R.id.edge_ip_address)).setText(EdgeDeviceStandIn.HOST);
        ((EditText) login.findViewById(R.id.edge_user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.edge_password)).setText(password);
        login.findViewById(R.id.cancel_enable_FloatingActionButton).performClick();
    }

    /** The client information screen's home button. */
    public static HomeScreenActivity home(EdgeClientInformationActivity info) {
        // The home handler is called directly without a view. The activity it started is then
        // picked up.
        info.launchHomeScreenActivity(null);
        return next(info, HomeScreenActivity.class);
    }

    /** Logs in to the device and waits for the client information screen. */
    public static EdgeClientInformationActivity logInAndWait(boolean ucp) {
        EdgeConnectionLoginActivity login = openLogin();
        logIn(login, ucp, PASSWORD);
        // The login goes over the network, so the test polls until the login screen has started
        // its next activity. peek leaves that intent in place for next to consume.
        WatchTestSupport.await("the login's next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, EdgeClientInformationActivity.class);
    }
}
