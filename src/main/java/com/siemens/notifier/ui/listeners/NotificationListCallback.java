/*
 * Its single method takes no arguments, so no filter value travels with the call.
 */
package com.siemens.notifier.ui.listeners;

/**
 * Told when the severity filter of a list has been changed.
 */
public interface NotificationListCallback {
    void onFilterChanged();
}
