package com.siemens.notifier.connection;

/**
 * Lazily created singleton without synchronization. It holds at most one callback, and each
 * setCallback replaces it.
 */
public class TimeoutCallbackHolder {

    private static TimeoutCallbackHolder sInstance;
    private TimeoutCallback callback;

    public static TimeoutCallbackHolder getInstance() {
        if (sInstance == null) {
            sInstance = new TimeoutCallbackHolder();
        }
        return sInstance;
    }

    public void setCallback(TimeoutCallback cb) {
        callback = cb;
    }

    public void fire() {
        // No-op until a callback is set. Passing null to setCallback clears it.
        if (callback != null) {
            callback.onTimeout();
        }
    }
}
