/*
 * Single-method callback receiving a list of StringPair items, usable as a lambda.
 */
package com.siemens.notifier.callback;

import com.siemens.notifier.connectivity.StringPair;

import java.util.List;

@FunctionalInterface
public interface ItemsCallback {

	void onItemsLoaded(List<StringPair> items);
}
