/*
 * Callbacks a client implements to receive pushed messages with a type id and notification id,
 * connect requests carrying the notification's severity, status and two name strings, integer
 * codes, notifications being added or removed, and the session closing. There are no default
 * methods, so an implementer must supply all six.
 */
package com.siemens.notifier.callback;

import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;

/**
 * Client communication interface
 */
public interface ClientListener {

    /**
     * A pushed notification for the listener
     *
     * @param whois              is the push message's text
     * @param notificationTypeId is the type of the notification
     * @param notificationId     is the id of the notification
     */
    void onMessage(String whois, int notificationTypeId, String notificationId);

    void onConnectRequest(String notificationId, String takenOverBy, Severity severity, NotificationStatus status,
                          String removedBy);

    void onCode(int code);

    void onClientEventAdded(Notification event);

    void onClientEventRemoved(Notification event);

    void onClosed();
}
