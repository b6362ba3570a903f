/*
 * Ties FCM tokens to the device registration on the server. register sends request type 6 through
 * MindsphereRequestFactory. resetSubscription marks a pending reset on MindSphereConnectionManager
 * and then deletes the FCM token. registrationCallback is read at the moment register runs, so it
 * must be set before that call to receive the result. With a null callback the request still runs
 * but reports to nobody.
 */
package com.siemens.notifier.networking.mindsphere.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.siemens.notifier.application.NotifierApplication;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.networking.mindsphere.callbacks.MindsphereApiCallback;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequest;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequestFactory;

/**
 * Registers the device's FCM token with MindSphere for push notifications.
 */
public class FirebaseTokenManager {

    private static FirebaseTokenManager instance;
    /**
     * Told the result of a registration started by a new token; may stay null.
     */
    public MindsphereApiCallback registrationCallback;

    public static synchronized FirebaseTokenManager getInstance() {
        if (instance == null) {
            instance = new FirebaseTokenManager();
        }
        return instance;
    }

    /**
     * Registers the stored FCM token (request 6).
     */
    public void register(Context context) {
        // A null payload makes the request build its registration model from the device name and
        // the stored FCM token; the factory returns null only for unknown types.
        MindsphereRequest request = MindsphereRequestFactory.createRequest(MindsphereRequest.REGISTER_DEVICE, null, registrationCallback, context);
        if (request != null) {
            request.execute();
        }
    }

    /**
     * Drops the current FCM token before a new login, so Firebase issues a new one
     * (onNewToken stores and registers it). Without a configured Firebase app there is no token.
     */
    public void resetSubscription() {
        Context context = NotifierApplication.getAppContext();
        // The pending-reset flag is set before the Firebase check, so it is set even when no
        // Firebase app exists and no token is deleted.
        MindSphereConnectionManager.getInstance(context).setPendingReset(true);
        if (FirebaseApp.getApps(context).isEmpty()) {
            Logger.log("FCM", "resetSubscription: no Firebase app configured");
            return;
        }
        // deleteToken runs asynchronously, and the Task it returns is not observed here, so a
        // failed delete goes unnoticed by this method.
        FirebaseMessaging.getInstance().deleteToken();
    }
}
