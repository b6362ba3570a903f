/*
 * Both methods are posted to the main thread by MindsphereRequest. failureCause uses the same step
 * codes as callbackType and names the step at which the request stopped.
 */
package com.siemens.notifier.networking.mindsphere.callbacks;

/**
 * Result of a MindSphere request. The int is the step that finished or failed: 3 token, 4 user
 * information, 5 notification by id, 6 device registration, 7 device unregistration.
 */
public interface MindsphereApiCallback {
    void onMindsphereApiCallSuccess(int callbackType);

    void onMindsphereApiCallFailure(String errorMessage, int failureCause);
}
