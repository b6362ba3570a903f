/*
 * Lazily created, process-wide NotificationQueue for warning notifications, built with the first
 * caller's context.
 */
package com.siemens.notifier.model;

import android.content.Context;

public class WarningNotificationQueue extends NotificationQueue {

	private static WarningNotificationQueue instance;

	private WarningNotificationQueue(Context context) {
		// All queue behavior comes from NotificationQueue; this class only adds the single shared
		// instance.
		super(context);
	}

	/**
	 * The first call's context is kept, and later calls ignore their argument.
	 */
	public static WarningNotificationQueue getInstance(Context context) {
		if (instance == null) {
			instance = new WarningNotificationQueue(context);
		}
		return instance;
	}

}
