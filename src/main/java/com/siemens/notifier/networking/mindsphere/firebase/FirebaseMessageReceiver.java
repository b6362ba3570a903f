/*
 * Receives Firebase Cloud Messaging callbacks. For each data message it reads notificationId and
 * notificationTypeId and passes them, with the notification title, to the registered
 * ClientListener. It then fires a fetch-by-id request unless SessionCleaner finds the message
 * already queued. When Firebase issues a new token, the token is saved next to the stored access
 * and refresh tokens, and the device is registered again using the callback held by
 * FirebaseTokenManager.
 */
package com.siemens.notifier.networking.mindsphere.firebase;

import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.siemens.notifier.callback.ClientListener;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.SessionCleaner;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.networking.mindsphere.callbacks.MindsphereApiCallback;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequestFactory;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequest;
import com.siemens.notifier.networking.mindsphere.model.MindSphereTokens;
import com.siemens.notifier.networking.mindsphere.model.request.MindsphereDeviceRegistrationRequestModel;
import com.siemens.notifier.networking.mindsphere.prefs.MindsphereLoginCommission;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.MindSphereTokenStorage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessageReceiver extends FirebaseMessagingService {

    /**
     * Hands the message to whatever ClientListener ComponentRegistry holds at that moment; with
     * none registered, the message is only logged.
     */
    private void showNotification(String whois, int notificationTypeId, String notificationId) {
        Logger.log("Tray", "notifyNotification");
        ClientListener clientListener = ComponentRegistry.getInstance().getClientListener();
        if (clientListener != null) {
            clientListener.onMessage(whois, notificationTypeId, notificationId);
        }
    }

    /**
     * Keeps the stored access and refresh tokens and replaces only the device token; if no tokens
     * were saved yet, both are written as empty strings. Nothing is saved when the storage factory
     * returns null.
     */
    private void updateDeviceToken(String deviceToken) {
        MindSphereTokenStorage storage = (MindSphereTokenStorage) DataStorageFactory.createDataStorage("MINDSPHERE_DATA_STORAGE", this);
        if (storage != null) {
            Logger.log("FCM", "Device token updated");
            MindSphereTokens tokens = storage.getTokens();
            String accessToken = "";
            String refreshToken = "";
            if (tokens != null) {
                accessToken = tokens.getAccessToken();
                refreshToken = tokens.getRefreshToken();
            }
            storage.saveTokens(new MindSphereTokens(accessToken, refreshToken, deviceToken));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.log("FCM", "onMessageReceived");
        // Messages whose getData() map is empty are ignored. A malformed payload only logs its
        // JSONException.
        if (!remoteMessage.getData().isEmpty()) {
            try {
                // The title of the notification part, when present, becomes the sender label; a
                // data-only message gets an empty label.
                String whois = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : "";
                handleNotificationData(remoteMessage.getData(), whois);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the device token from MindsphereLoginCommission together with the device name; the
     * outcome goes to the given callback.
     */
    protected void registerDevice(MindsphereApiCallback deviceRegisterCallback) {
        String deviceToken = new MindsphereLoginCommission(getApplicationContext()).getDeviceToken();
        MindsphereDeviceRegistrationRequestModel registrationRequest = new MindsphereDeviceRegistrationRequestModel(getDeviceName(), deviceToken);
        MindsphereRequestFactory.createRequest(MindsphereRequest.REGISTER_DEVICE, registrationRequest,
                deviceRegisterCallback, getApplicationContext()).execute();
    }

    /**
     * A pending reset flag on the connection manager is cleared as soon as any message reaches
     * this method.
     */
    protected void handleNotificationData(Map<String, String> responseMap, String whois) throws JSONException {
        Logger.log("FCM", "handleIndividualNotifications");
        MindSphereConnectionManager connectionManager = MindSphereConnectionManager.getInstance(getApplicationContext());
        if (connectionManager.isPendingReset()) {
            connectionManager.setPendingReset(false);
        }
        // getString throws JSONException when either key is missing, so such a message is neither
        // shown nor fetched.
        JSONObject jsonData = new JSONObject(responseMap);
        String notificationId = jsonData.getString("notificationId");
        String notificationTypeId = jsonData.getString("notificationTypeId");
        Logger.log("FCM", "notificationId " + notificationId);
        Logger.log("FCM", "notificationTypeId " + notificationTypeId);
        // The listener is told before the queue check, so a message already queued is still passed
        // on; only the fetch by id is skipped.
        showNotification(whois, Integer.parseInt(notificationTypeId), notificationId);
        SessionCleaner sessionCleaner = new SessionCleaner();
        NotificationQueue queue = sessionCleaner.findQueue(jsonData, this);
        boolean isHandled = sessionCleaner.isQueued(jsonData, queue);
        if (isHandled) {
            return;
        }
        // The fetch is sent without a callback; if the factory returns null, no request is made.
        MindsphereRequest request = MindsphereRequestFactory.createRequest(MindsphereRequest.NOTIFICATION_BY_ID, notificationId, null, this);
        if (null != request) {
            request.execute();
        }
    }

    /**
     * Joins the manufacturer and the model with one space: manufacturer M and model X give "M X".
     */
    protected String getDeviceName() {
        return Build.MANUFACTURER
                + " " + Build.MODEL;
    }

    /**
     * Saves the token first, then registers the device with the callback held by the
     * FirebaseTokenManager singleton.
     */
    @Override
    public void onNewToken(String token) {
        Logger.log("FCM.....", "Device token received");
        updateDeviceToken(token);
        FirebaseTokenManager firebaseTokenManager = FirebaseTokenManager.getInstance();
        registerDevice(firebaseTokenManager.registrationCallback);
    }
}
