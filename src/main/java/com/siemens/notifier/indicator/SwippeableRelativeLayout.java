/*
 * A RelativeLayout that hands every touch event to a GestureDetector set from outside;
 * setGestureDetector must be called before the first touch, because onTouchEvent uses the field
 * without a null check.
 */
package com.siemens.notifier.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SwippeableRelativeLayout extends RelativeLayout {

    private GestureDetector gestureDetector;

    public SwippeableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's return value decides whether this layout keeps getting the rest of the
        // gesture.
        return gestureDetector.onTouchEvent(event);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

}
