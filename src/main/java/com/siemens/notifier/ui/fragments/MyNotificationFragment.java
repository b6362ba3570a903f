/*
 * Reuses NotificationFragment whole; returning true switches the stored filter key, the queue list
 * taken and the filter screen's tab flag.
 */
package com.siemens.notifier.ui.fragments;

/**
 * The list of the my-notifications tab: the notifications the user has accepted, with its own
 * severity filter.
 */
public class MyNotificationFragment extends NotificationFragment {

    @Override
    protected boolean isMyNotificationTab() {
        return true;
    }
}
