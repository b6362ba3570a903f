/*
 * Single-method callback taking one boolean flag, usable as a lambda.
 */
package com.siemens.notifier.callback;

@FunctionalInterface
public interface BooleanCallback {

	void onDozeModeChanged(boolean idle);
}
