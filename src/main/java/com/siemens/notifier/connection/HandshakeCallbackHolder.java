/*
 * Shares one handshake-completion callback across the app. Whoever finishes a handshake step calls
 * fire, which runs the callback last stored by setCallback. Registering a new callback silently
 * drops the previous one.
 */
package com.siemens.notifier.connection;

/**
 * Lazily created singleton without synchronization. It holds at most one callback, and each
 * setCallback replaces it.
 */
public class HandshakeCallbackHolder {

    private static HandshakeCallbackHolder sInstance;
    private HandshakeCallback callback;

    public static HandshakeCallbackHolder getInstance() {
        if (sInstance == null) {
            sInstance = new HandshakeCallbackHolder();
        }
        return sInstance;
    }

    public void setCallback(HandshakeCallback cb) {
        callback = cb;
    }

    public void fire() {
        // No-op until a callback is set. Passing null to setCallback clears it.
        if (callback != null) {
            callback.onHandshakeCompleted();
        }
    }
}
