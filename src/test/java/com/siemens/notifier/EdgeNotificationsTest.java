/*
 * Runs the watch app against a live Edge device, which the WithEdgeDevice base starts before this
 * class's setUp, and checks two things. Device notifications must reach the app both by polling,
 * while home is in front, and by push, once the app is in the background. Accepting one from the
 * overview must be sent back to the device. Each test logs in through EdgeTestSupport, then uses
 * WatchTestSupport.await to wait for a condition rather than idling a fixed time.
 */
package com.siemens.notifier;

import com.siemens.notifier.activities.HomeScreenActivity;
import com.siemens.notifier.activities.MenuListActivity;
import com.siemens.notifier.activities.OverviewActivity;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.model.notification.type.Severity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Edge device's notifications on the watch, polled and pushed, and accepting one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class EdgeNotificationsTest extends EdgeTestSupport.WithEdgeDevice {

    /**
     * Runs after the base class's startDevice, so the device already exists. Judging by the checks
     * below, level 1 counts as an alert, 2 as a warning and 3 as information.
     */
    @Before
    public void setUp() throws Exception {
        device.putNotification("n1", 1, "Pump 1 pressure high");
    }

    @Test
    public void notificationsShowOnHomeAndUpdateFromPollingAndPush() throws Exception {
        // Home is reached through the client information screen after a real login round trip, so
        // polling starts from here.
        HomeScreenActivity home = EdgeTestSupport.home(EdgeTestSupport.logInAndWait(false));
        WatchTestSupport.await("alert counted", () -> WatchTestSupport.text(home, R.id.alert_count).equals("1"));
        device.putNotification("n2", 2, "Tank 3 level low");
        WatchTestSupport.await("warning counted", () -> WatchTestSupport.text(home, R.id.warning_count).equals("1"));

        // The app goes to the background first, so n3 has to arrive by the push. The check
        // therefore looks in the information handler's queue rather than at home's counters.
        EdgeTestSupport.toBackground();
        device.putNotification("n3", 3, "Shift change at 14:00");
        device.push("n3");
        WatchTestSupport.await("pushed n3", () -> queued(Severity.INFORMATION, "n3"));
    }

    @Test
    public void acceptChangesTheStateOnTheDevice() throws Exception {
        HomeScreenActivity home = EdgeTestSupport.home(EdgeTestSupport.logInAndWait(false));
        WatchTestSupport.await("polled n1", () -> queued(Severity.ALERT, "n1"));
        MenuListActivity menu = WatchTestSupport.openMenu(home);
        // Menu row 0 opens the overview. Tapping list row 0 and then its accept control sends the
        // accept to the device, which records n1's id.
        WatchTestSupport.click(menu.findViewById(R.id.navitemsForWearableRecyclerView), 0);
        OverviewActivity overview = WatchTestSupport.next(menu, OverviewActivity.class);
        androidx.recyclerview.widget.RecyclerView list = overview.findViewById(R.id.commonWearableRecyclerView);
        WatchTestSupport.click(list, 0);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.accept_circular_progress).performClick();
        WatchTestSupport.await("n1 accepted", () -> device.acceptedIds().contains("n1"));
    }

    /**
     * True once the handler that NotificationRouter returns for the severity holds the id. This
     * works while no screen is in front.
     */
    private static boolean queued(Severity severity, String id) {
        return NotificationRouter.handlerFor(severity, RuntimeEnvironment.getApplication()).hasNotification(id);
    }
}
