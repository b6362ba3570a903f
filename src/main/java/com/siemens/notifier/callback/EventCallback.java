/*
 * Single-method callback with no arguments or result, usable as a lambda.
 */
package com.siemens.notifier.callback;

@FunctionalInterface
public interface EventCallback {

	void onEvent();
}
