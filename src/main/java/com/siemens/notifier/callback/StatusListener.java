package com.siemens.notifier.callback;

@FunctionalInterface
public interface StatusListener {

	/**
	 * Status update to listeners.
	 *
	 * @param reconnecting defines if notifier tries to reconnect or not
	 * @param code         defines what notifier status has changed
	 */
	void onStatusChanged(boolean reconnecting, int code);
}
