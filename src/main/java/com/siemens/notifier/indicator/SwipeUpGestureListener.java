/*
 * A gesture callback that passes a mostly vertical upward fling to the subclass's onSwipeUp, and
 * ignores tap-ups and all other flings.
 */
package com.siemens.notifier.indicator;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeUpGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final View view;

    public SwipeUpGestureListener(final View view) {
        this.view = view;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;

        try {
            // Screen y grows downward, so a negative diffY means the finger moved up.
            float diffY = e2.getY() - e1.getY();

            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {}
            else {
                // Both thresholds must be passed: a fling 150 px up at 200 px/s calls onSwipeUp,
                // while one 90 px up does not.
                if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                    if (diffY > 0) {

                    } else {
                        onSwipeUp();
                    }
                }
            }
            // Any fling that does not throw reports true, whatever its direction, and the value
            // onSwipeUp returns is ignored.
            result = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    // Override this
    public abstract boolean onSwipeUp();

}
