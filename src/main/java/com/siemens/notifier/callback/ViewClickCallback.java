/*
 * Single-method callback receiving a clicked View and its position, usable as a lambda.
 */
package com.siemens.notifier.callback;

import android.view.View;

@FunctionalInterface
public interface ViewClickCallback {

	void onViewClick(View view, int position);
}
