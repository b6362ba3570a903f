/*
 * Captures the display metrics once at construction and converts the screen width from pixels to
 * density-independent pixels. The height is computed only for logging.
 */
package com.siemens.notifier.connectivity;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenSizeHelper {
    private DisplayMetrics displayMetrics;
    private String tag = ScreenSizeHelper.class.getName();

    public ScreenSizeHelper(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Example: 1080 px wide at density 3.0 gives 360 dp.
     */
    public float getScreenWidthDp() {
        // Convert the screen size from pixels to dp
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        Logger.log(tag, " Screen height  " + dpHeight);
        Logger.log(tag, " Screen Weight  " + dpWidth);
        return dpWidth;
    }
}
