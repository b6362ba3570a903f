/*
 * Single-method listener receiving a charging flag and a battery level together, usable as a
 * lambda.
 */
package com.siemens.notifier.callback;

@FunctionalInterface
public interface StatusListener {

	/**
	 * Battery status update to listeners.
	 *
	 * @param charging whether the battery is charging (or full on power)
	 * @param level    the battery level
	 */
	void onStatusChanged(boolean charging, int level);
}
