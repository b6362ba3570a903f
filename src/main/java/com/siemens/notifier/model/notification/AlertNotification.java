package com.siemens.notifier.model.notification;

import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds no state of its own. Every argument goes unchanged to Notification, which stores
 * forwardedTime as the forwarded time and turns assetId into an asset path.
 */
public class AlertNotification extends Notification {

    public AlertNotification(String notificationId, long timestamp, Severity severity, List<NotificationEvent> events,
                             long acceptTime, int sortcriteria, String sourceName, String description, long forwardedTime,
                             ConnectionType connectionType, String notificationSource, String configurationId, String assetId, ArrayList<Integer> notificationGroupId) {
        super(notificationId, timestamp, severity, events, acceptTime, sortcriteria, sourceName, description, forwardedTime, connectionType, notificationSource, configurationId, assetId,notificationGroupId);
    }

}
