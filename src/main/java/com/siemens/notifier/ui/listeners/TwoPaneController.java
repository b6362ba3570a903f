/*
 * Besides a full refresh, lets callers add one notification or update one by id with its taker,
 * severity and status; unlike NotificationListView there is no removedBy value.
 */
package com.siemens.notifier.ui.listeners;

import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;

/**
 * The list shown beside the details pane in two-pane mode.
 */
public interface TwoPaneController {
    void refresh();

    void addNotification(Notification notification);

    void updateNotification(String notificationId, String takenOverBy, Severity severity, NotificationStatus status);
}
