package com.siemens.notifier.callback;

@FunctionalInterface
public interface BooleanCallback {

	void onToggle(boolean isChecked);
}
