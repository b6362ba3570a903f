/*
 * Lazily created, process-wide NotificationQueue for information notifications, built with the
 * context of the first caller.
 */
package com.siemens.notifier.model;

import android.content.Context;

public class InformationNotificationQueue extends NotificationQueue {

	private static InformationNotificationQueue instance;

	private InformationNotificationQueue(Context context) {
		// All queue behavior comes from NotificationQueue; this class only adds the single shared
		// instance.
		super(context);
	}

	/**
	 * The first call's context is kept, and later calls ignore their argument.
	 */
	public static InformationNotificationQueue getInstance(Context context) {
		if (instance == null) {
			instance = new InformationNotificationQueue(context);
		}
		return instance;
	}

}
