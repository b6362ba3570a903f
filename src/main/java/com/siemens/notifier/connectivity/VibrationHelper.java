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

    /**
     * Creates one shared instance on first use; the first context is kept and later contexts are
     * ignored.
     */
    public static VibrationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VibrationHelper(context);
        }
        return instance;
    }

    public void vibrate2(int vibrateIntervalMillis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(vibrateIntervalMillis);
    }

    /**
     * Vibrates only inside the window; a parse failure is printed and reported as false, so no
     * vibration happens.
     */
    public boolean vibrateIfInTimeRange(long startTimeSec, long stopTimeSec, int vibrateIntervalMillis) {
        boolean isWithinWindow=false;
        try {
            isWithinWindow = DateTimeUtils.isAfterSeconds(startTimeSec, stopTimeSec);
            if (isWithinWindow) {
                vibrate2(vibrateIntervalMillis);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isWithinWindow;
    }


}
