package com.siemens.notifier.util.click;

import android.os.SystemClock;
import android.view.View;

/**
 * Debounced click listener will ignore clicks that are happening in very short time period.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    public DebouncedClickListener() {
    }

    // The time (in millis) when last click occurred
    private long lastClickTime = 0;

    @Override
    public final void onClick(View v) {
        // Uptime is monotonic, so wall-clock changes do not affect the measured gap.
        long clickTime = SystemClock.uptimeMillis();

        long elapsedTime = clickTime - lastClickTime;
        // Ignored clicks also reset the timer, so taps kept under one second apart stay ignored.
        lastClickTime = clickTime;

        // A gap of exactly 1000 ms still counts as a repeat.
        if (elapsedTime <= 1000) {
            //do nothing on debounced clicks
            return;
        }

        onDebouncedClick(v);
    }

    /**
     * Called when a view has been clicked. ignoring too many clicks at the same time.
     * @param v The view that was clicked.
     */
    public abstract void onDebouncedClick(View v);
}
