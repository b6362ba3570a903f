/*
 * Holds the steps the watch and phone tests share. These are: resetting static app state so each
 * Robolectric test starts as a fresh process, advancing the simulated main looper, following the
 * activities one screen starts, tapping list items, waiting on conditions the app's background
 * threads satisfy, and saving a screenshot. Every test's setUp calls installHost first, before any
 * activity is built. next and startHome record each controller in SCREENS, which installHost
 * empties. WithNotifierServer gives a test class one notifier server for all its tests.
 */
package com.siemens.notifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.activities.HomeScreenActivity;
import com.siemens.notifier.activities.MenuListActivity;
import com.siemens.notifier.activities.SplashActivity;
import com.siemens.notifier.hoststubs.AndroidKeyStoreProvider;
import com.siemens.notifier.standin.NotifierServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Shared steps of the tests: the host's keystore, the main looper, following the screens the app
 * starts, and the notifier server stand-in.
 */
public final class WatchTestSupport {

    /** Every screen opened by next since the test began, to pause or stop them. */
    public static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    /**
     * Only static members, so the class is never instantiated.
     */
    private WatchTestSupport() {
    }

    /** A test class that needs the notifier server: its stand-in runs while the class's tests run. */
    public abstract static class WithNotifierServer {

        /**
         * Static, so the server started before the class's first test is the one every test sees.
         * A test that stops it must start it again.
         */
        protected static NotifierServerStandIn server;

        @BeforeClass
        public static void startServer() throws Exception {
            server = new NotifierServerStandIn();
            server.start();
        }

        @AfterClass
        public static void stopServer() {
            server.stop();
        }
    }

    /**
     * Robolectric keeps the app's classes, and so their static fields, from one test to the next,
     * while each test gets a new Application: the static fields that hold app objects or a context
     * are emptied (this test's application stays), so every test starts like a new process.
     */
    public static void installHost() {
        SCREENS.clear();
        // The keystore provider is installed again for each test, before any app code of that test
        // runs.
        AndroidKeyStoreProvider.install();
        resetAppState();
    }

    private static void resetAppState() {
        try {
            // LocalBroadcastManager keeps its singleton in a private static field outside the
            // app's package, so the walk below would miss it. Clearing it drops the receivers
            // registered against the previous test's application.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The compiled app classes are read from disk under target/classes, a path relative to the
        // working directory.
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/siemens/notifier"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // A file target/classes/<package path>/Outer$Inner.class becomes the binary name
                // <package>.Outer$Inner, the form Class.forName takes for nested classes.
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                // With false, loading the class does not by itself run its static initializer.
                Class<?> type = Class.forName(name, false, WatchTestSupport.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    String fieldType = field.getType().getName();
                    // Only non-final statics typed as an app class, or as an android.content or
                    // android.app class, are reset. Finals and fields of other types are left as
                    // they are.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && (fieldType.startsWith("com.siemens.notifier.") || fieldType.startsWith("android.content.")
                            || fieldType.startsWith("android.app."))) {
                        field.setAccessible(true);
                        // A field already holding this test's application keeps it, since that is
                        // the right object for this test.
                        if (field.get(null) != RuntimeEnvironment.getApplication()) {
                            field.set(null, null);
                        }
                    }
                }
            }
        } catch (Exception | LinkageError e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws what the activity shows into a PNG file (the start commands' screenshot). */
    public static void saveScreenshot(Activity activity, String path) throws IOException {
        // The decor view must already be laid out, because its width and height size the ARGB_8888
        // bitmap.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Advances simulated time on the main looper by millis, running every task due up to then. No
     * real time passes.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The activity that {@code from} started last, created and resumed, its controller kept in
     * SCREENS; system requests (the notification permission) are passed over.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent;
        // Intents without a component, such as the notification permission request, are skipped.
        // The first intent with a component must name the expected class, and no intent at all
        // fails too.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        // setup runs create, start and resume on an activity built from that intent, so its extras
        // and data reach it.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        SCREENS.add(controller);
        return controller.get();
    }

    /** The watch's start: splash, then the home screen it opens. */
    public static HomeScreenActivity startHome() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        SCREENS.add(splash);
        idle(1000);
        HomeScreenActivity home = next(splash.get(), HomeScreenActivity.class);
        idle(500);
        return home;
    }

    /** The menu, from the home screen's menu button. */
    public static MenuListActivity openMenu(HomeScreenActivity home) {
        home.findViewById(R.id.down_Arrow).performClick();
        return next(home, MenuListActivity.class);
    }

    public static void click(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // 454 px is the 227dp watch screen at xhdpi's scale of 2. Measuring and laying out at that
        // size creates the view holder for the scrolled-to position, which
        // findViewHolderForAdapterPosition returns only once it is laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 454, 454);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, as the app's threads report on it; fails after 15 s. */
    public static void await(String what, BooleanSupplier done) {
        // The 15 s limit is real wall-clock time, while each round moves the looper 50 ms of
        // simulated time. With each round taking at least 20 ms of real time, that allows at most
        // about 750 rounds, some 37 simulated seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idleBriefly();
        }
    }

    /** 50 ms of the main looper, then 20 ms for the app's other threads. */
    public static void idleBriefly() {
        idle(50);
        try {
            // The real sleep lets the app's background threads run and post their results, which
            // the next idle then delivers.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
