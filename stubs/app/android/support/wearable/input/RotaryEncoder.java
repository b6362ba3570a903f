/*
 * Stand-in for com.google.android.support:wearable's RotaryEncoder, which no registry serves:
 * tells whether a motion event comes from the watch's rotary input (crown or bezel).
 */
package android.support.wearable.input;

import android.view.InputDevice;
import android.view.MotionEvent;

public final class RotaryEncoder {

    private RotaryEncoder() {
    }

    public static boolean isFromRotaryEncoder(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER);
    }
}
