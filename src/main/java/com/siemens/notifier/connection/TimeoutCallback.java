package com.siemens.notifier.connection;

/**
 * Single-method callback invoked by TimeoutCallbackHolder.fire; it can be written as a lambda.
 */
@FunctionalInterface
public interface TimeoutCallback {
    void onTimeout();
}
