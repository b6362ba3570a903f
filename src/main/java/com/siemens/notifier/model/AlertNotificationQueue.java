/*
 * Lazily created, process-wide NotificationQueue for alert notifications, built with the first
 * caller's context.
 */
package com.siemens.notifier.model;

import android.content.Context;

public class AlertNotificationQueue extends NotificationQueue {

	private static AlertNotificationQueue instance;

	private AlertNotificationQueue(Context context) {
		// All queue behavior comes from NotificationQueue; this class only adds the single shared
		// instance.
		super(context);
	}

	/**
	 * The first call's context is kept, and later calls ignore their argument.
	 */
	public static AlertNotificationQueue getInstance(Context context) {
		if (instance == null) {
			instance = new AlertNotificationQueue(context);
		}
		return instance;
	}

}
