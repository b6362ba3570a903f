package com.siemens.notifier.model;

import android.content.Context;

public class ForwardNotificationQueue extends NotificationQueue {

	private static ForwardNotificationQueue instance;

	private ForwardNotificationQueue(Context context) {
		super(context);
	}

	/**
	 * The first call's context is kept, and later calls ignore their argument.
	 */
	public static ForwardNotificationQueue getInstance(Context context) {
		if (instance == null) {
			instance = new ForwardNotificationQueue(context);
		}
		return instance;
	}

}
