/*
 * Lets callers redraw the whole list or update one notification in place. The notification is
 * found by its id and given who took it over, who removed it, its severity and its status.
 */
package com.siemens.notifier.ui.listeners;

import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;

/**
 * The notification list in the left pane.
 */
public interface NotificationListView {
    void refresh();

    void updateNotification(String notificationId, String takenOverBy, String removedBy, Severity severity,
                            NotificationStatus status);
}
