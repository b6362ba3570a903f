package com.siemens.notifier.model;

import android.content.Context;

public class DeviceStore extends NotificationQueue {

	private static DeviceStore instance;

	private DeviceStore(Context context) {
		super(context);
	}

	/**
	 * The first call's context is kept, and later calls ignore their argument.
	 */
	public static DeviceStore getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceStore(context);
		}
		return instance;
	}

}
