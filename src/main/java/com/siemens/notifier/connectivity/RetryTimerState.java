/*
 * Lazily created shared flag; whoever sets it must also clear it, because nothing in this class
 * resets it.
 */
package com.siemens.notifier.connectivity;

/**
 * A single process-wide boolean, set while the reconnect retry timer runs, that starts as false;
 * the private constructor forces access through getInstance.
 */
public class RetryTimerState {

    private static RetryTimerState instance;
    /**
     * Changed only by setRunning, so it stays true until a caller explicitly writes false.
     */
    private boolean running;

    private RetryTimerState() {
    }

    public static RetryTimerState getInstance() {
        if (instance == null) {
            instance = new RetryTimerState();
        }
        return instance;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return this.running;
    }

}
