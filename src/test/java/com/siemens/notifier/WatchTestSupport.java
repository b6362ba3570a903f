package com.siemens.notifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.siemens.notifier.hoststubs.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * Shared steps of the watch tests: the host's keystore, the main looper, and following the
 * screens the app starts.
 */
public final class WatchTestSupport {

    private WatchTestSupport() {
    }

    public static void installHost() {
        AndroidKeyStoreProvider.install();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity that {@code from} started last, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
