/*
 * Single entry point that checks the request type before building a MindsphereRequest. Only types
 * 1, 5, 6 and 7 pass, so TOKEN (3) and USER_INFORMATION (4) are rejected here; they occur only as
 * steps inside CONNECT and in callback codes.
 */
package com.siemens.notifier.networking.mindsphere.requests;

import android.content.Context;

import com.siemens.notifier.networking.mindsphere.callbacks.MindsphereApiCallback;

/**
 * Creates MindSphere requests. Types: 1 connect after the web login (token, user information,
 * device registration), 5 fetch one notification by id, 6 register the device for push,
 * 7 unregister it.
 */
public final class MindsphereRequestFactory {

    private MindsphereRequestFactory() {
    }

    /**
     * Null for an unknown type.
     */
    public static MindsphereRequest createRequest(int requestType, Object payload,
                                                  MindsphereApiCallback callback, Context context) {
        switch (requestType) {
            case MindsphereRequest.CONNECT:
            case MindsphereRequest.NOTIFICATION_BY_ID:
            case MindsphereRequest.REGISTER_DEVICE:
            case MindsphereRequest.UNREGISTER_DEVICE:
                // The application context is stored instead of the caller's, so a request running
                // on its thread does not keep an activity alive.
                return new MindsphereRequest(requestType, payload, callback, context.getApplicationContext());
            default:
                return null;
        }
    }
}
