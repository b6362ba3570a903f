/*
 * Decides whether to open a notification overlay for an activity, and which kind.
 * showPopupIfNeeded is the entry point: it acts only while a local or edge connection is up or
 * demo mode is on. It then either opens an overlay through showPopup or clears the popup flag
 * through disablePopupFlag. Both paths read the alert, warning and information queue singletons,
 * and both may write SHOW_NOTIFICATION_POPUP_KEY false through NotifierPreferences.
 */
package com.siemens.notifier.connectivity;

import android.app.Activity;
import android.content.Context;

import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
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

    LocalConnectionManager connectionManager;

    /**
     * Keeps the activity for the overlay call but resolves the queues, preferences and connection
     * manager with the application context; index is handed to the overlay unchanged.
     */
    public PopupPresenter(Activity activity, List<Notification> notifications, int index) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.notifications = notifications;
        this.index = index;
        connectionManager = LocalConnectionManager.getInstance(context);
    }

    /**
     * Overlay priority: unresolved-new alert, unresolved-new warning, then any pending id in
     * alert, warning and information order.
     */
    private void showPopup() {
        NotificationOverlay notificationOverlay;
        NotificationQueue alertQueue = AlertNotificationQueue.getInstance(context);
        NotificationQueue warningQueue = WarningNotificationQueue.getInstance(context);
        NotificationQueue informationQueue = InformationNotificationQueue.getInstance(context);
        // Unresolved-new entries in both alerts and warnings are checked before any pending id, so
        // an unresolved-new warning outranks a pending alert id.
        if (alertQueue.hasUnresolvedNew()) {
            notificationOverlay = new AlertOverlay(context);
        } else if (warningQueue.hasUnresolvedNew()) {
            notificationOverlay = new WarningOverlay(context);
        } else if (alertQueue.getNextNotificationId() != null) {
            notificationOverlay = new AlertOverlay(context);
        } else if (warningQueue.getNextNotificationId() != null) {
            notificationOverlay = new WarningOverlay(context);
        } else if (informationQueue.getNextNotificationId() != null) {
            notificationOverlay = new InfoOverlay(context);
        } else {
            // When no queue has anything to show, the flag is turned off and no overlay opens,
            // even though the caller passed a non-empty list.
            NotifierPreferences notifierPreferences = new NotifierPreferences(context);
            notifierPreferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", false);
            return;
        }
        // The chosen branch only decides the overlay type; every type receives the same list and
        // index given to the constructor.
        notificationOverlay.onNotificationSelected(activity, notifications, index);
    }

    private void disablePopupFlag() {
        NotificationQueue alertQueue = AlertNotificationQueue.getInstance(context);
        NotificationQueue warningQueue = WarningNotificationQueue.getInstance(context);
        NotificationQueue informationQueue = InformationNotificationQueue.getInstance(context);
        // The flag is cleared only when all three queues report nothing unviewed; if any queue has
        // unviewed items the flag stays as it was.
        if (!alertQueue.hasUnviewed() && !warningQueue.hasUnviewed() && !informationQueue.hasUnviewed()) {
            NotifierPreferences notifierPreferences = new NotifierPreferences(context);
            notifierPreferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", false);
        }
    }

    public void showPopupIfNeeded() {
        DemoController demoController = DemoController.getInstance(context);
        // With no connection and demo mode off, nothing happens: the flag is neither cleared nor
        // acted on.
        if (connectionManager.isConnected()
                || EdgeConnectionManager.getInstance(context).isConnected()
                || demoController.isActive()) {

            if (notifications != null && notifications.size() > 0) {
                showPopup();
            } else {
                disablePopupFlag();
            }
        }
    }
}
