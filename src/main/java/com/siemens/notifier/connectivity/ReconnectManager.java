/*
 * Runs a repeating reminder timer that vibrates and shows a toast while a reconnect is pending,
 * and works out the retry interval from the option saved in preferences. One shared instance owns
 * the ConnectionTimer and the running and firstTick flags. startReconnectTimer creates and starts
 * the timer, and its listener updates the flags on each tick and on finish. cancelTimer resets the
 * flags and drops the timer, so the next start builds a new one.
 */
package com.siemens.notifier.connectivity;

import static com.siemens.notifier.AppResources.Strings.NO_NETWORK;
import static com.siemens.notifier.AppResources.Strings.reconnect_message;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connection.ConnectionTimer;
import com.siemens.notifier.connection.ConnectionTimerListener;
import com.siemens.notifier.util.NotifierPreferences;

public class ReconnectManager {

    private static ReconnectManager instance;
    private Context context;
    private ConnectionTimer countdownTimer;
    private boolean running;
    private boolean firstTick = true;

    private ReconnectManager(Context context) {
        this.context = context;
    }

    public static ReconnectManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReconnectManager(context);
        }
        return instance;
    }

    private int getReconnectSelectedRadioButtonId() {
        NotifierPreferences notifierPreferences = new NotifierPreferences(context);
        return notifierPreferences.getReconnectionTimeout("RECONNECT_SELECTED_RADIO_BUTTON_ID");
    }

    private void notifyReconnect() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Android reads this pattern as wait 0 ms, vibrate 400, pause 200, vibrate 400; -1 plays
        // it once with no repeat.
        long[] pattern = {0, 400, 200, 400};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
        ToastUtils.showCenteredToast(context, context.getResources().getString(reconnect_message));
    }

    public void startReconnectTimer(long reconnectInterval) {
        final int selected = getReconnectSelectedRadioButtonId();

        // With option 0, any positive interval is replaced by the fixed 1830000 value; a zero or
        // negative interval is kept.
        if (reconnectInterval > 0 && selected == 0)
            reconnectInterval = 1830000L;

        // An existing timer is reused with the interval it was created with, so a new
        // reconnectInterval takes effect only after cancelTimer has cleared it.
        if (countdownTimer == null) {
            countdownTimer = new ConnectionTimer(reconnectInterval, 300000L);
        }

        countdownTimer.start();
        running = true;

        countdownTimer.setListener(new ConnectionTimerListener() {
            @Override
            public void onTimerTick(long millisUntilFinished) {
                running = true;
                // The first tick after each start or finish is skipped, so reminders fire from the
                // second tick on.
                if (firstTick) {
                    firstTick = false;
                    return;
                }
                notifyReconnect();
            }

            @Override
            public void onTimerFinished() {
                // Option 0 restarts the timer on finish, so reminders repeat until cancelTimer is
                // called; any other option stops after one run. The selected value is the one read
                // when this listener was set.
                if (selected == 0) {
                    countdownTimer.start();
                    running = true;
                } else {
                    running = false;
                }
                notifyReconnect();
                firstTick = true;
            }
        });
    }

    /**
     * True only when the saved option is not 1, the current SSID equals the no-network string and
     * the VIBRATE_FOR_WIFI preference is set. The getSsid call also refreshes the cached state in
     * WifiHelper.
     */
    public boolean shouldVibrateForWifi() {
        NotifierPreferences notifierPreferences = new NotifierPreferences(context);
        boolean vibrateForWifi = notifierPreferences.getBoolean("VIBRATE_FOR_WIFI");
        boolean noNetwork = WifiHelper.getInstance(context).getSsid().equals(context.getResources().getString(NO_NETWORK));
        return (getReconnectSelectedRadioButtonId() != 1) && noNetwork && vibrateForWifi;
    }


    public long getReconnectIntervalMs() {
        final int selected = getReconnectSelectedRadioButtonId();
        // Example: option 0 reads entry 4, and option 2 reads entry 2. An entry of 600000 gives
        // 570000 on API 26 and above, and 571000 below it once the extra 1000 is added and 30000
        // is taken off.
        long reconnectIntervalMs = selected == 0 ? (long) RetryIntervals.retryIntervals.get(4) : (long) RetryIntervals.retryIntervals.get(selected);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            reconnectIntervalMs += 1000L;

        reconnectIntervalMs = reconnectIntervalMs - 30000L;
        return reconnectIntervalMs;
    }

    public void cancelTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            firstTick = true;
            running = false;
            countdownTimer = null;
        }
    }

    public boolean isTimerRunning() {
        return running;
    }
}
