/*
 * Declaration order sets how Notification.STATUS_ORDER ranks statuses, NEW first.
 */
package com.siemens.notifier.model.notification.type;

public enum NotificationStatus {
    NEW,
    ACCEPTED,
    DEFERED,
    VIEWED,
    RESOLVED,
    DELETED
}
