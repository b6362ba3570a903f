package com.siemens.notifier;

import static com.siemens.notifier.WatchTestSupport.idle;
import static com.siemens.notifier.WatchTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.activities.*;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.ConnectionManager2;
import com.siemens.notifier.standin.NotifierServerStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** Issue 5: the watch connects to the notifier server on 127.0.0.1, typed in by the user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchServerTest {

    static NotifierServerStandIn server = new NotifierServerStandIn();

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
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static Intent tap(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        list.scrollToPosition(position);
        idle(0);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Watch start → home → menu → connection → local → settings, with 127.0.0.1 typed in. */
    static SettingsActivity openSettingsWithAddress() {
        long t0 = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1000);
        System.out.println("TIMING splash " + (System.currentTimeMillis() - t0));
        HomeScreenActivity home = next(splash, HomeScreenActivity.class);
        System.out.println("TIMING home " + (System.currentTimeMillis() - t0));
        idle(500);
        home.findViewById(R.id.down_Arrow).performClick();
        MenuListActivity menu = next(home, MenuListActivity.class);
        ChooseConnectionTypesActivity choose = Robolectric.buildActivity(ChooseConnectionTypesActivity.class,
                tap(menu, R.id.navitemsForWearableRecyclerView, 5)).setup().get();
        System.out.println("TIMING choose " + (System.currentTimeMillis() - t0));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                tap(choose, R.id.choose_activity_layout, 0)).setup();
        SettingsActivity settings = controller.get();
        System.out.println("TIMING settingsup " + (System.currentTimeMillis() - t0));
        int[] fields = {R.id.ipAddress1, R.id.ipAddress2, R.id.ipAddress3, R.id.ipAddress4};
        int[] octets = {127, 0, 0, 1};
        for (int i = 0; i < 4; i++) {
            settings.findViewById(fields[i]).performClick();
            Intent edit = shadowOf(settings).getNextStartedActivity();
            controller.pause();
            EditServerIPActivity editor = Robolectric.buildActivity(EditServerIPActivity.class, edit).setup().get();
            ((NumberPicker) editor.findViewById(R.id.numberPicCtrl)).setValue(octets[i]);
            ViewGroup root = (ViewGroup) ((NumberPicker) editor.findViewById(R.id.numberPicCtrl)).getParent();
            root.getChildAt(1).performClick();
            assertTrue(editor.isFinishing());
            shadowOf(settings).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            controller.resume();
            idle(600);
            System.out.println("TIMING octet " + (System.currentTimeMillis() - t0));
        }
        System.out.println("TIMING settings " + (System.currentTimeMillis() - t0));
        return settings;
    }

    @Test
    public void connectShowsConnectedAndTheClientInformation() {
        SettingsActivity settings = openSettingsWithAddress();
        settings.findViewById(R.id.server_connect_button).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.connecting_enable_layout).getVisibility());
        ConnectionManager2 manager = ConnectionManager2.getInstance(settings);
        await("connected", () -> manager.getState() == ConnectionManager.ConnectionState.CONNECTED);
        System.out.println("TIMING connected");
        next(settings, ClientInformationActivity.class);
    }
}
