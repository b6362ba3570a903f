package com.siemens.notifier.connectivity;

import android.app.Activity;
import android.content.Context;

import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.model.DeviceStore;
import com.siemens.notifier.model.ForwardNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.WatchNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.network.connectivity.AlertOverlay;
import com.siemens.notifier.network.connectivity.InfoOverlay;
import com.siemens.notifier.network.connectivity.NotificationOverlay;
import com.siemens.notifier.network.connectivity.WarningOverlay;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.List;

public class PopupPresenter {
    Context context;
    Activity activity;
    List<Notification> notifications;
    int index;

    LocalConnectionManager settingsManager;

    /**
     * The application context is kept for singletons and preferences; the activity is kept only to
     * hand to the chosen overlay.
     */
    public PopupPresenter(Activity activity, List<Notification> notifications, int index) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.notifications = notifications;
        this.index = index;
        settingsManager = LocalConnectionManager.getInstance(context);
    }

    /**
     * Overlay priority: forward unresolved-new (alert), fallback unresolved-new (warning), then
     * any pending id in forward, fallback and watch order (alert, warning, info).
     */
    private void showPopup() {
        NotificationOverlay notificationOverlay;
        NotificationQueue forwardNotificationQueue = ForwardNotificationQueue.getInstance(context);
        NotificationQueue fallbackForwardNotificationQueue = DeviceStore.getInstance(context);
        NotificationQueue watchNotificationQueue = WatchNotificationQueue.getInstance(context);
        if (forwardNotificationQueue.hasUnresolvedNew()) {
            notificationOverlay = new AlertOverlay(context);
        } else if (fallbackForwardNotificationQueue.hasUnresolvedNew()) {
            notificationOverlay = new WarningOverlay(context);
        } else if (forwardNotificationQueue.getNextNotificationId() != null) {
            notificationOverlay = new AlertOverlay(context);
        } else if (fallbackForwardNotificationQueue.getNextNotificationId() != null) {
            notificationOverlay = new WarningOverlay(context);
        } else if (watchNotificationQueue.getNextNotificationId() != null) {
            notificationOverlay = new InfoOverlay(context);
        } else {
            NotifierPreferences notifierPreferences = new NotifierPreferences(context);
            notifierPreferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", false);
            return;
        }
        notificationOverlay.onNotificationSelected(activity, notifications, index);
    }

    /**
     * Clears the popup flag only when none of the three queues has unviewed entries; otherwise the
     * flag is left as it is.
     */
    private void disablePopupFlag() {
        NotificationQueue forwardNotificationQueue = ForwardNotificationQueue.getInstance(context);
        NotificationQueue fallbackForwardNotificationQueue = DeviceStore.getInstance(context);
        NotificationQueue watchNotificationQueue = WatchNotificationQueue.getInstance(context);
        if (!forwardNotificationQueue.hasUnviewed() && !fallbackForwardNotificationQueue.hasUnviewed() && !watchNotificationQueue.hasUnviewed()) {
            NotifierPreferences notifierPreferences = new NotifierPreferences(context);
            notifierPreferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", false);
        }
    }

    /**
     * Does nothing unless the settings connection, the edge connection or demo mode is active.
     */
    public void showPopupIfNeeded() {
        DemoController demoController = DemoController.getInstance(context);
        if (settingsManager.isConnected()
                || EdgeConnectionManager.getInstance(context).isConnected()
                || demoController.isActive()) {

            // A null or empty list never opens an overlay; it may only clear the popup flag.
            if (notifications != null && notifications.size() > 0) {
                showPopup();
            } else {
                disablePopupFlag();
            }
        }
    }
}
