package com.siemens.notifier.model.notification;

import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds no state of its own. forwardedTime is stored as the forwarded time in Notification, and
 * assetId is turned into an asset path there.
 */
public class InformationNotification extends Notification {
	
	public InformationNotification(String notificationId, long timestamp, Severity severity, List<NotificationEvent> events, long acceptTime, int sortcriteria, String sourceName, String description, long forwardedTime, ConnectionType connectionType , String notificationSource, String configurationId, String assetId, ArrayList<Integer> notificationGroupId){
		super(notificationId, timestamp, severity, events, acceptTime, sortcriteria, sourceName, description, forwardedTime, connectionType, notificationSource, configurationId, assetId,notificationGroupId);
	}

}
