package com.siemens.notifier.networking.edge.callback;

/**
 * Outcome of an Edge request: a message and a code, or a code alone.
 */
public interface EdgeCallback {
    void onSuccess(String message, int code);
    void onFailure(int code);
}
