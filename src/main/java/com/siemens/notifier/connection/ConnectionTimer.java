package com.siemens.notifier.connection;

import android.os.CountDownTimer;

import com.siemens.notifier.connectivity.Logger;

/**
 * wrapper for countdown timer
 */
public class ConnectionTimer extends CountDownTimer {
    /**
     * Must be set before start(), since onTick and onFinish dereference it without a null check.
     */
    private ConnectionTimerListener listener;

    /**
     * Instantiates a new Connection timer.
     *
     * @param millisInFuture    the count down timer duration
     * @param countDownInterval the countDownTick interval
     */
    public ConnectionTimer(long millisInFuture, long countDownInterval) {
        // Construct on a thread with a Looper; ticks and the finish callback are delivered on that
        // thread.
        super(millisInFuture, countDownInterval);

    }

    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(ConnectionTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        Logger.log("Connectivity_Log","ConnectionTimer:onFinish ");
        listener.onTimerFinished();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // millisUntilFinished counts down toward zero; onFinish follows the last tick.
        Logger.log("Connectivity_Log","ConnectionTimer:onTick " + millisUntilFinished);
        listener.onTimerTick(millisUntilFinished);
    }
}
