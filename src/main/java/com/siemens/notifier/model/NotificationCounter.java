/*
 * A lazily created singleton holding the running sort-index counter and a viewed count, shared by
 * every NotificationQueue.
 */
package com.siemens.notifier.model;

public class NotificationCounter {

	private static NotificationCounter instance;

	private int counter;
	private int viewedCount;


	private NotificationCounter() {
	}

	public static NotificationCounter getInstance() {
		if (instance == null) {
			instance = new NotificationCounter();
		}
		return instance;
	}

	public boolean isLimitReached() {
		// The limit is reached after 100 indexes have been assigned, until reset sets the count
		// back to 0.
		return counter >= 100;
	}
 
	public int nextCounter() {
		// Post-increment returns the old value, so callers read getCounter afterwards to get the
		// new one.
		return counter++;
	}

	public int getCounter() {
		return counter;
	}

	public void reset() {
		this.counter = 0;
		this.viewedCount = 0;
	}

	public int getViewedCount() {
		return viewedCount;
	}

	public void incrementViewedCount() {
		viewedCount++;
	}

}
