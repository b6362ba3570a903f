/*
 * Shows one notification as plain text. onResume registers the fragment with a BaseActivity as its
 * DetailsView and calls refresh, which the activity can also call later. refresh looks the id up
 * in the three severity queues, passes a NEW notification to InfoOverlay and updates the badges,
 * then writes the lines.
 */
package com.siemens.notifier.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.siemens.notifier.connectivity.DateTimeUtils;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.network.connectivity.InfoOverlay;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.ui.activities.BaseActivity;
import com.siemens.notifier.ui.listeners.DetailsView;

/**
 * Details of the notification named by the NOTIFICATION_ID argument; empty without one. A new
 * notification shown here counts as read.
 */
public class NotificationDetailsFragment extends Fragment implements DetailsView {

    private TextView detailsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        detailsView = new TextView(getContext());
        detailsView.setPadding(32, 24, 32, 24);
        return detailsView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setDetailsView(this);
        }
        // refresh runs on every resume, so returning to the screen shows changes made while it was
        // hidden.
        refresh();
    }

    @Override
    public void refresh() {
        // refresh can be called through DetailsView before the view exists, and then it does
        // nothing.
        if (detailsView == null) {
            return;
        }
        String notificationId = getArguments() != null ? getArguments().getString("NOTIFICATION_ID") : null;
        Notification notification = findNotification(notificationId);
        if (notification == null) {
            detailsView.setText("");
            return;
        }
        if (notification.getStatus() == NotificationStatus.NEW) {
            // Read: marked viewed as the watch does, so the badge goes down by one.
            new InfoOverlay(getContext()).processNewNotification(
                    NotificationRouter.handlerFor(notification.severity, getContext()), notification);
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).updateBadges();
            }
        }
        // The lines come in this order: severity, short date and time, source name if set, text if
        // textOf gives one, then the status followed by the taker when taken over. A missing part
        // leaves no blank line.
        String text = notification.severity + "\n"
                + DateTimeUtils.formatDateTimeShort(notification.timestamp) + "\n"
                + (notification.sourceName != null ? notification.sourceName + "\n" : "")
                + (NotificationFragment.textOf(notification) != null ? NotificationFragment.textOf(notification) + "\n" : "")
                + notification.getStatus()
                + (notification.getTakenOverBy() != null ? " " + notification.getTakenOverBy() : "");
        detailsView.setText(text);
    }

    private Notification findNotification(String notificationId) {
        // Without an id or a context nothing is searched, and refresh then empties the view.
        if (notificationId == null || getContext() == null) {
            return null;
        }
        // Queues are searched alert, warning, information, and the first notification with the id
        // wins; a null queue or list is skipped.
        for (Severity severity : new Severity[]{Severity.ALERT, Severity.WARNING, Severity.INFORMATION}) {
            NotificationQueue queue = NotificationRouter.handlerFor(severity, getContext());
            if (queue == null || queue.getSortedQueue() == null) {
                continue;
            }
            for (Notification notification : queue.getSortedQueue()) {
                if (notificationId.equals(notification.notificationId)) {
                    return notification;
                }
            }
        }
        return null;
    }
}
