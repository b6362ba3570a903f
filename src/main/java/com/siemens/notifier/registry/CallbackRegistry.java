/*
 * Keeps at most one NotificationListCallback in a lazily created, process-wide instance, and
 * getInstance is synchronized so that concurrent first calls still share one object.
 * NotificationFragment registers itself on resume and clears the entry on pause, and each set
 * replaces the previous callback.
 */
package com.siemens.notifier.registry;

import com.siemens.notifier.ui.listeners.NotificationListCallback;

/**
 * Holds the notification list that is told about filter changes.
 */
public class CallbackRegistry {

    private static CallbackRegistry instance;
    private NotificationListCallback notificationListCallback;

    public static synchronized CallbackRegistry getInstance() {
        if (instance == null) {
            instance = new CallbackRegistry();
        }
        return instance;
    }

    public NotificationListCallback getNotificationListCallback() {
        return notificationListCallback;
    }

    public void setNotificationListCallback(NotificationListCallback notificationListCallback) {
        this.notificationListCallback = notificationListCallback;
    }
}
