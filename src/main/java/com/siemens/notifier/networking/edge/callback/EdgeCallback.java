package com.siemens.notifier.networking.edge.callback;

/**
 * Result of an edge token request: token and validity, or failure code.
 */
public interface EdgeCallback {
    void onSuccess(String token, int validityInMinutes);
    void onFailure(int code);
}
