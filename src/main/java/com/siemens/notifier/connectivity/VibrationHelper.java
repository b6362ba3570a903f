/*
 * Wraps the system vibrator in a shared instance. vibrate runs a single buzz of the given length.
 * vibrateIfInTimeRange first asks DateTimeUtils whether the given time passes its check and buzzes
 * only when it does.
 */
package com.siemens.notifier.connectivity;

import android.content.Context;
import android.os.Vibrator;

import java.text.ParseException;

public class VibrationHelper {

    private static VibrationHelper instance;
    private Context context;

    private VibrationHelper(Context context) {
        this.context = context;
    }

    public static VibrationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VibrationHelper(context);
        }
        return instance;
    }

    public void vibrate(int vibrateIntervalMillis) {
        // Uses the single-duration Vibrator.vibrate(long) call with no amplitude or pattern; the
        // int is widened to a millisecond length.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(vibrateIntervalMillis);
    }

    /**
     * Vibrates only when epochSeconds is later than sinceMillis; a parse failure is printed and reported as false, so no
     * vibration happens.
     */
    public boolean vibrateIfInTimeRange(long epochSeconds, long sinceMillis, int vibrateIntervalMillis) {
        boolean isWithinWindow=false;
        try {
            isWithinWindow = DateTimeUtils.isAfterSeconds(epochSeconds, sinceMillis);
            if (isWithinWindow) {
                vibrate(vibrateIntervalMillis);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isWithinWindow;
    }


}
