/*
 * Single-method callback taking no arguments, usable as a lambda.
 */
package com.siemens.notifier.callback;

@FunctionalInterface
public interface ActionCallback {

	void onBluetoothStateChanged();
}
