package com.siemens.notifier.model;

import android.content.Context;

public class WatchNotificationQueue extends NotificationQueue {

	private static WatchNotificationQueue instance;

	private WatchNotificationQueue(Context context) {
		super(context);
	}

	/**
	 * The first call's context is kept, and later calls ignore their argument.
	 */
	public static WatchNotificationQueue getInstance(Context context) {
		if (instance == null) {
			instance = new WatchNotificationQueue(context);
		}
		return instance;
	}

}
