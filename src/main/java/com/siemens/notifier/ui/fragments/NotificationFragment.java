/*
 * Builds a tab's notification list from the alert, warning and information queues, filtered by a
 * severity that NotifierPreferences keeps under a per-tab key. While resumed, the fragment is the
 * BaseActivity's list view and two-pane controller as well as the CallbackRegistry entry, and
 * every update callback simply rebuilds the whole list through refresh. shownNotifications and the
 * adapter rows are filled together, so a tap's position finds the notification. Its details open
 * in the right pane in two-pane mode and otherwise replace the list.
 */
package com.siemens.notifier.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.DateTimeUtils;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.registry.CallbackRegistry;
import com.siemens.notifier.ui.activities.BaseActivity;
import com.siemens.notifier.ui.activities.NotificationFilterOptionsActivity;
import com.siemens.notifier.ui.listeners.NotificationListCallback;
import com.siemens.notifier.ui.listeners.NotificationListView;
import com.siemens.notifier.ui.listeners.TwoPaneController;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification list of the notifications tab: the alert, warning and information queues,
 * narrowed by the severity filter of the tab. A tap opens the details.
 */
public class NotificationFragment extends Fragment implements NotificationListView, TwoPaneController,
        NotificationListCallback {

    /**
     * Index i here is row i of the adapter. refresh rebuilds both, and the click handler depends
     * on that pairing.
     */
    private final List<Notification> shownNotifications = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * The my-notifications tab lists only the notifications this user took over.
     */
    protected boolean isMyNotificationTab() {
        return false;
    }

    /**
     * Separate keys let each tab keep its own filter; MyNotificationFragment reads the
     * "SELECTED_MY_NOTIFICATION_TYPE" one.
     */
    private String getFilterKey() {
        return isMyNotificationTab() ? "SELECTED_MY_NOTIFICATION_TYPE" : "SELECTED_NOTIFICATION_TYPE";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView filterView = new TextView(getContext());
        filterView.setText(R.string.list_settings);
        filterView.setPadding(32, 24, 32, 24);
        filterView.setOnClickListener(v -> openFilterOptions());
        layout.addView(filterView);
        ListView listView = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                openDetails(shownNotifications.get(position).notificationId));
        // A height of 0 with weight 1 makes the list fill the space under the filter row.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.setNotificationListView(this);
            // New notifications reach the list through the controller, in one pane or two.
            baseActivity.setTwoPaneController(this);
        }
        // The registry keeps one callback, so the last resumed list receives filter changes.
        CallbackRegistry.getInstance().setNotificationListCallback(this);
        refresh();
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getString("NOTIFICATION_FROM_TRAY_BUNDLE") != null) {
            String notificationId = arguments.getString("NOTIFICATION_FROM_TRAY_BUNDLE");
            // Opened once; a later resume shows the list.
            arguments.remove("NOTIFICATION_FROM_TRAY_BUNDLE");
            openDetails(notificationId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The entry is cleared only while it is still this fragment, so a callback registered
        // since by another list is not removed.
        if (CallbackRegistry.getInstance().getNotificationListCallback() == this) {
            CallbackRegistry.getInstance().setNotificationListCallback(null);
        }
    }

    private BaseActivity getBaseActivity() {
        return getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
    }

    private void openFilterOptions() {
        Intent intent = new Intent(getContext(), NotificationFilterOptionsActivity.class);
        intent.putExtra("MY_NOTIFICATION_TAB", isMyNotificationTab());
        startActivity(intent);
    }

    private void openDetails(String notificationId) {
        BaseActivity baseActivity = getBaseActivity();
        // Without a BaseActivity the tap does nothing.
        if (baseActivity == null) {
            return;
        }
        NotificationDetailsFragment detailsFragment = new NotificationDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("NOTIFICATION_ID", notificationId);
        detailsFragment.setArguments(bundle);
        // Both tabs use the tag "myNotificationDetails". In one pane the details replace the list
        // in the left pane.
        if (baseActivity.isTwoPane()) {
            baseActivity.setRightFragment(detailsFragment, "myNotificationDetails");
        } else {
            baseActivity.setLeftFragment(detailsFragment, "myNotificationDetails");
        }
    }

    @Override
    public void refresh() {
        // Without an adapter, as before onCreateView, or without a context, as when detached,
        // refresh does nothing.
        if (adapter == null || getContext() == null) {
            return;
        }
        Severity filter = new NotifierPreferences(getContext()).getNotificationFilter(getFilterKey());
        shownNotifications.clear();
        List<String> rows = new ArrayList<>();
        for (Severity severity : new Severity[]{Severity.ALERT, Severity.WARNING, Severity.INFORMATION}) {
            // A null or NONE filter shows all three severities; any other value keeps only its own
            // queue, so WARNING skips alert and information. Rows come alert first, then warning,
            // then information, each in its queue's sorted order.
            if (filter != null && filter != Severity.NONE && filter != severity) {
                continue;
            }
            NotificationQueue queue = NotificationRouter.handlerFor(severity, getContext());
            // The my-notifications tab takes the queue's list of what this user took over. The
            // queues give null until the first notification has been counted.
            List<Notification> listed = queue == null ? null : queue.getSortedNotifications(isMyNotificationTab());
            if (listed == null) {
                continue;
            }
            for (Notification notification : listed) {
                shownNotifications.add(notification);
                // The row text is severity, short date and textOf, separated by two spaces.
                rows.add(notification.severity + "  " + DateTimeUtils.formatDateTimeShort(notification.timestamp)
                        + "  " + textOf(notification));
            }
        }
        // Clear, addAll and notify replace the rows together, so the adapter and
        // shownNotifications match again.
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }

    /**
     * The message of a notification from the notifier server is its first event's text, as the
     * watch shows it; the other connections give a description.
     */
    static String textOf(Notification notification) {
        if (notification.events != null && !notification.events.isEmpty()) {
            return notification.events.get(0).getText();
        }
        return notification.getDescription();
    }

    @Override
    public void updateNotification(String notificationId, String takenOverBy, String removedBy, Severity severity,
                                   NotificationStatus status) {
        // All list callbacks ignore their arguments and rebuild the whole list from the queues.
        refresh();
    }

    @Override
    public void addNotification(Notification notification) {
        refresh();
    }

    @Override
    public void updateNotification(String notificationId, String takenOverBy, Severity severity,
                                   NotificationStatus status) {
        refresh();
    }

    @Override
    public void onFilterChanged() {
        refresh();
    }
}
