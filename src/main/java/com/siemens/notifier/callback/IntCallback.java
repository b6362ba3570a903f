/*
 * Single-method callback taking one int state value, usable as a lambda.
 */
package com.siemens.notifier.callback;

@FunctionalInterface
public interface IntCallback {

	void onWifiStateChanged(int wifiState);
}
