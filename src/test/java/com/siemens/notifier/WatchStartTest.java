/*
 * Starts the watch app from its splash screen on a round 227dp watch configuration and checks
 * where it leads: either straight to the home screen with all three counters at zero, or, when the
 * build looks rooted, to a dialog. In that dialog the accept button goes on to home and the cancel
 * button finishes the splash.
 */
package com.siemens.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.siemens.notifier.activities.HomeScreenActivity;
import com.siemens.notifier.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchStartTest {

    @Before
    public void setUp() {
        WatchTestSupport.installHost();
    }

    /** The README's start command: splash, then home, saved as target/watch-home.png. */
    @Test
    public void splashOpensHomeWithItsCounters() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash moves on only after time passes on the main looper. A second of simulated
        // time lets it start the home screen, which next then builds from the recorded intent.
        WatchTestSupport.idle(1000);
        HomeScreenActivity home = WatchTestSupport.next(splash, HomeScreenActivity.class);
        WatchTestSupport.idle(500);
        assertTrue(splash.isFinishing());
        assertEquals("0", WatchTestSupport.text(home, R.id.alert_count));
        assertEquals("0", WatchTestSupport.text(home, R.id.warning_count));
        assertEquals("0", WatchTestSupport.text(home, R.id.info_count));

        WatchTestSupport.saveScreenshot(home, "target/watch-home.png");
    }

    @Test
    public void rootedDeviceAsksFirstThenAcceptOpensHomeAndCancelCloses() {
        // Marks the build with test keys, which the splash's root check takes as a rooted device,
        // so it shows its dialog instead of moving on.
        ShadowBuild.setTags("test-keys");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        WatchTestSupport.idle(1500);
        // Even after 1.5 s nothing has started, so home waits for the dialog's answer.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        Dialog rootCheck = ShadowDialog.getLatestDialog();
        assertNotNull(rootCheck);
        rootCheck.findViewById(R.id.btnaccept).performClick();
        WatchTestSupport.next(splash, HomeScreenActivity.class);

        // A second splash, still under the same build tags, shows the dialog again as soon as it
        // is set up, with no idle needed. Cancel then finishes it.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).performClick();
        assertTrue(second.isFinishing());
    }
}
