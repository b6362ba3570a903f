package com.siemens.notifier.callback;

@FunctionalInterface
public interface IntCallback {

	void onIndexChanged(int index);
}
