/*
 * Shows watch notifications in a vertical pager, either one notification at a time (single mode)
 * or a prioritized list for one severity or for all severities, as chosen by intent extras.
 * onCreate binds the views, reads the extras to fill the notifications list, builds the adapter
 * and pager on that list, and registers local broadcast receivers for list updates, demo end and,
 * while in the foreground, connection changes. The notifications field is shared by the adapter,
 * the pager and the receivers, so code that replaces it passes the new list to setListView and
 * setNotifications. User actions (view, defer, take over, forward) update entries and the shared
 * "SHOW_NOTIFICATION_POPUP_KEY" preference, then refresh the home screen. An empty list shows an
 * empty layout and closes the activity after three seconds.
 */
package com.siemens.notifier.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.input.RotaryEncoder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.CircularProgressLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.adapters.OverviewAdapter;
import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connectivity.DateTimeUtils;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationAggregator;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.connectivity.PopupPresenter;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.network.connectivity.NotificationOverlay;
import com.siemens.notifier.storage.UserSession;
import com.siemens.notifier.util.NotifierPreferences;
import com.siemens.notifier.util.viewpager.RecyclerViewPager;

import java.util.ArrayList;
import java.util.List;

public class OverviewActivity extends WatchBaseActivity implements RetryIntervals {

    /**
     * In single mode this is the notification taken from the queue; in list mode
     * forwardNotification and requestTakeOver set it to the entry being acted on.
     */
    private Notification currentNotification;
    /**
     * Severity from the "notification_type" extra; null means notifications of every severity are
     * loaded through NotificationAggregator.
     */
    private Severity notificationType;
    private OverviewAdapter adapter;
    private RelativeLayout emptyLayout;
    private Notification selectedNotification;
    /**
     * 17 in single mode and 10 otherwise; only the value 10 is tested, by
     * onNotificationTypeChanged and refreshConnectionState.
     */
    private int listMode;
    /**
     * Taken from the "SINGLE_ITEM" extra; for a typed request any value other than
     * "DISPLAY_SINGLE" or "DISPLAY_LIST" leaves the list empty.
     */
    private String displayMode;
    /**
     * List loads replace this object, while single mode appends to it, so the adapter and pager
     * only see a replacement once it is passed to them.
     */
    private List<Notification> notifications = new ArrayList<>();
    private RecyclerViewPager recyclerView;

    /**
     * onNotificationTypeChanged is called with INFORMATION, so when it recomputes the flag, the
     * flag ends true only if the information queue is the one that decides.
     */
    private void refreshPopupFlag() {
        onNotificationTypeChanged(Severity.INFORMATION);
        refreshHomeScreen();

    }

    private void showConfirmedToast() {

        ToastUtils.showCenteredToast(this, getString(R.string.confirmed_toast));
        Logger.log("Connectivity_Log", "Viewed Done ");


    }

    /**
     * Single mode appends the next queued notification; list mode replaces the list with the
     * sorted queue, and loadSortedQueue also updates the empty state.
     */
    private void loadTypeNotifications() {

        // Extract the list from the notification
        NotificationQueue notificationQueue = NotificationRouter.handlerFor(notificationType, getApplicationContext());
        // Check the popup type to make the list or single
        if (notificationQueue != null) {
            if ("DISPLAY_SINGLE".equals(displayMode)) {
                currentNotification = notificationQueue.getNextNotification();
                if (currentNotification != null) {
                    notifications.add(currentNotification);
                }
            } else if ("DISPLAY_LIST".equals(displayMode)) {
                loadSortedQueue(notificationQueue);

            } else {
                Logger.log("SonarQube_Log", "Not supported");
            }
        }

    }

    /**
     * When the list is empty, clears the router's current id, sets the popup flag, shows the empty
     * layout and posts closeOverview on a Handler for the calling thread 3000 ms later; otherwise
     * shows the pager.
     */
    private void updateEmptyState() {
        if (notifications == null || notifications.size() == 0) {
            NotificationRouter.setCurrentId(null);
            ImageView imageView = findViewById(R.id.notification_type_empty);
            // Without a severity there is no type icon to tint, so the icon is hidden.
            if (notificationType == null) {
                imageView.setVisibility(View.GONE);
            } else {
                NotificationOverlay overlay = createNotificationPopup(notificationType, getApplicationContext());
                preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", true);
                overlay.setIconTint(imageView);
            }
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Closing the popup after specified time interval
                    closeOverview();
                }
            }, 3000);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void closeOverview() {
        finish();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.commonWearableRecyclerView);
        emptyLayout = findViewById(R.id.empty_notification_relativelayout);
    }

    /**
     * Repeats the loading done by readIntentExtras, reusing the stored displayMode and
     * notificationType; refreshList calls it before passing the list on.
     */
    private void reloadNotifications() {
        listMode = "DISPLAY_SINGLE".equals(displayMode) ? 17 : 10;

        if (notificationType == null) {
            NotificationAggregator aggregator = new NotificationAggregator();
            notifications = aggregator.prioritizeUnresolved(aggregator.loadNotifications(getApplicationContext(), false));

            updateEmptyState();
        } else {
            reloadTypeNotifications();
        }
    }

    /**
     * In single mode the next queued notification is appended to the existing list rather than
     * replacing it.
     */
    private void reloadTypeNotifications() {
        NotificationQueue notificationQueue = NotificationRouter.handlerFor(notificationType, getApplicationContext());
        if (notificationQueue != null) {
            // Check the popup type to make the list or single
            if ("DISPLAY_SINGLE".equals(displayMode)) {
                currentNotification = notificationQueue.getNextNotification();
                if (currentNotification != null) {
                    notifications.add(currentNotification);
                }
            } else if ("DISPLAY_LIST".equals(displayMode)) {
                loadSortedQueue(notificationQueue);
            }
        }
    }

    /**
     * The pager reports -1 when no page is current; that and a missing pager both fall back to
     * page 0, and PopupPresenter decides whether a popup is needed for that entry.
     */
    private void showPopupForCurrentPage() {

        int position = recyclerView != null ? recyclerView.getCurrentPosition() : 0;
        // If no position is selected then reset to 0
        if (position == -1) {
            position = 0;
        }
        PopupPresenter popupPresenter = new PopupPresenter(this, notifications, position);
        popupPresenter.showPopupIfNeeded();

    }

    /**
     * The adapter and pager receive the list object held at this moment. Later code that assigns a
     * new list must pass it on, as refreshList does with setNotifications.
     */
    private void setupPager() {

        if (recyclerView != null) {
            adapter = new OverviewAdapter(this, notifications, displayMode);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.bindAdapter(this.adapter, notifications, this);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
        }
    }

    /**
     * Replaces the field with a new list ordered by prioritizeUnresolved; once setupPager has run,
     * the caller must hand the new list to the adapter and pager.
     */
    private void loadSortedQueue(NotificationQueue notificationQueue) {

        notifications = new NotificationAggregator().prioritizeUnresolved(notificationQueue.getSortedQueue());

        updateEmptyState();
    }

    /**
     * Runs only from onCreate, after bindViews and after preferences are created, since
     * updateEmptyState uses both.
     */
    private void readIntentExtras(Bundle extras) {
        displayMode = extras.getString("SINGLE_ITEM");
        listMode = "DISPLAY_SINGLE".equals(displayMode) ? 17 : 10;

        notificationType = (Severity) extras.getSerializable("notification_type");
        if (notificationType == null) {
            NotificationAggregator aggregator = new NotificationAggregator();
            notifications = aggregator.prioritizeUnresolved(aggregator.loadNotifications(getApplicationContext(), false));

            updateEmptyState();
        } else {
            loadTypeNotifications();
        }
    }


    /**
     * Sets the flag true only when the argument is ALERT; any other severity writes false.
     */
    private void updateAlertPopupFlag(Severity notificationType) {
        preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", Severity.ALERT == notificationType);
    }

    /**
     * Sets the flag true only when the argument is WARNING; any other severity writes false.
     */
    private void updateWarningPopupFlag(Severity notificationType) {
        preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", Severity.WARNING == notificationType);
    }

    /**
     * Sets the flag true only when the argument is INFORMATION; any other severity writes false.
     */
    private void updateInformationPopupFlag(Severity notificationType) {
        preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", Severity.INFORMATION == notificationType);
    }

    /**
     * True when the notification was taken over by the user id saved in the session, or when its
     * taker is the "ACCEPTED_BY_ME" marker; a null notification or no taker gives false.
     */
    private boolean isSelfTakeover(Notification notification) {

        String savedUserId = UserSession.getInstance().getUserId();

        if (notification != null && notification.getTakenOverBy() != null) {

            if (savedUserId != null && savedUserId.equals(notification.getTakenOverBy())) {
                return true;
            } else if ("ACCEPTED_BY_ME".equals(notification.getTakenOverBy())) {
                return true;

            }

        }
        return false;

    }


    /**
     * Does nothing until setupPager has built the adapter. Saves the selected id before reloading,
     * so the same entry can be found again in the new list.
     */
    public void refreshList() {
        if (recyclerView == null || adapter == null) {
            return;
        }
        String selectedId = adapter.getSelectedId();

        reloadNotifications();
        recyclerView.setListView(notifications);

        adapter.setNotifications(notifications);
        adapter.notifyDataSetChanged();
        // findPosition gives 0 both for the first entry and for an id that is no longer listed, so
        // in either case the pager is not scrolled.
        int position = findPosition(selectedId);
        if (position != 0) {
            recyclerView.scrollToPage(position);
        }
    }

    // Marks the first notification as the current one
    public void setFirstAsCurrent() {
        if (notifications != null && notifications.size() > 0) {
            Notification notification = notifications.get(0);
            NotificationRouter.setCurrentId(notification.notificationId);
        }
    }

    // Clears the current notification id
    public void clearCurrentId() {
        if (notifications != null && notifications.size() > 0) {
            NotificationRouter.setCurrentId(" ");
        }
    }


    /**
     * Acts only in list mode and only while the flag is false. The queues are checked in a fixed
     * order (unresolved new alerts, unresolved new warnings, unviewed alerts, unviewed warnings,
     * unviewed information) and the first that holds picks which severity may set the flag. For
     * example, with no new alerts but unresolved new warnings, the flag becomes true only if
     * notificationType is WARNING. If none holds, the flag is written false.
     */
    @Override
    protected void onNotificationTypeChanged(Severity notificationType) {
        if (listMode == 10) {
            if (!preferences.getBoolean("SHOW_NOTIFICATION_POPUP_KEY")) {
                NotificationQueue forwardNotificationQueue = AlertNotificationQueue.getInstance(this);
                NotificationQueue deviceNotificationQueue = WarningNotificationQueue.getInstance(this);
                NotificationQueue notificationQueue = InformationNotificationQueue.getInstance(this);

                if (forwardNotificationQueue.hasUnresolvedNew()) {
                    updateAlertPopupFlag(notificationType);
                } else if (deviceNotificationQueue.hasUnresolvedNew()) {
                    updateWarningPopupFlag(notificationType);
                } else if (forwardNotificationQueue.hasUnviewed()) {
                    updateAlertPopupFlag(notificationType);
                } else if (deviceNotificationQueue.hasUnviewed()) {
                    updateWarningPopupFlag(notificationType);
                } else if (notificationQueue.hasUnviewed()) {
                    updateInformationPopupFlag(notificationType);
                } else {
                    preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", false);
                }
            }
        }
    }


    @Override
    public void bindNotificationView(Notification notification,
                                     FloatingActionButton card,
                                     FloatingActionButton red,
                                     ImageView icon,
                                     TextView text,
                                     CircularProgressLayout progressLayout, FloatingActionButton green) {


        super.bindNotificationView(notification,
                card, red, icon, text, progressLayout, green);


    }


    /**
     * Registered for "CONNECTION_STATUS" only between onResume and onPause. A connection change
     * while an accept timer is still running reports a failed takeover and stops that timer.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            refreshHomeScreen();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (adapter.getAcceptProgress() != null && adapter.getAcceptProgress().isTimerRunning()) {
                    ToastUtils.showCenteredToast(getApplicationContext(), getString(R.string.takeover_failed));
                    adapter.getAcceptProgress().stopTimer();
                }
            }

        }
    };
    /**
     * Handles "UPDATE_LIST_INTENT"; the broadcast must carry extras, since the bundle is read
     * without a null check.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {


        @Override

        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            String notificationId = null;
            if (bundle.containsKey("NOTIFICATION_ID")) {
                notificationId = bundle.getString("NOTIFICATION_ID");
            }

            String takenOverBy = null;
            if (bundle.containsKey("TAKEN_OVER_BY")) {
                takenOverBy = bundle.getString("TAKEN_OVER_BY");
            }

            String removedBy = null;
            if (bundle.containsKey("REMOVED_BY")) {
                removedBy = bundle.getString("REMOVED_BY");
            }

            NotificationStatus notificationStatus = null;
            if (bundle.containsKey("NOTIFICATION_STATE")) {
                String state = bundle.getString("NOTIFICATION_STATE");
                if (state != null) {
                    // valueOf throws IllegalArgumentException for a state name that is not a
                    // NotificationStatus constant.
                    notificationStatus = NotificationStatus.valueOf(state);
                }
            }

            Logger.log("mSingleOrList", "mSingleOrList " + displayMode);

            if (notificationId != null) {

                // A remover takes precedence over a taker as the membership id passed on, and an
                // empty taker counts as none.
                String membershipId = null;
                if (removedBy != null) {
                    membershipId = removedBy;
                } else if (takenOverBy != null && !takenOverBy.isEmpty()) {
                    // In single mode a takeover also returns the accepted notification and
                    // finishes, before applyStateUpdate changes the same entry.
                    if ("DISPLAY_SINGLE".equals(displayMode)) {
                        acceptNotification(notificationId, takenOverBy);
                    }
                    membershipId = takenOverBy;
                } else {
                    Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
                }
                applyStateUpdate(notificationId, membershipId, notificationStatus);
            }
            adapter.notifyDataSetChanged();
        }
    };


    /**
     * Broadcast receiver side call when demo ended
     */
    private BroadcastReceiver demoEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (notifications != null) {
                notifications.clear();
            }
            adapter.notifyDataSetChanged();
            refreshHomeScreen();
            ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.demomodeended));
            updateEmptyState();
        }
    };


    /**
     * Entries match when their notificationId equals the argument, which must not be null. Only
     * the first match in the shown list and in the watch queue becomes VIEWED, so the toast may
     * show twice. Afterwards the list is reloaded as the overview loads it and passed on to the
     * adapter and pager, and single mode closes.
     */
    public void markViewed(String notificationId) {

        for (int i = 0; i < notifications.size(); i++) {
            Notification notification = notifications.get(i);

            if (notificationId.equals(notification.notificationId)) {

                notification.setStatus(NotificationStatus.VIEWED);
                showConfirmedToast();

                break;
            }
        }
        adapter.notifyDataSetChanged();

        // Only the information queue is searched, whatever the severity of the notification.
        NotificationQueue notificationQueue = InformationNotificationQueue.getInstance(getApplicationContext());

        // This local list shadows the field; the field is replaced only by refreshList below.
        List<Notification> notifications = notificationQueue.getSortedQueue();
        for (int i = 0; i < notifications.size(); i++) {
            Notification notification = notifications.get(i);

            if (notificationId.equals(notification.notificationId)) {

                notification.setStatus(NotificationStatus.VIEWED);
                showConfirmedToast();

                break;
            }
        }
        sendHomeScreenUpdateIntent();
        // The list is reloaded before the popup flag is recomputed and before single mode
        // finishes.
        refreshList();
        refreshPopupFlag();
        if ("DISPLAY_SINGLE".equals(displayMode)) {
            finish();
        }
    }

    /**
     * Update popup for Accept notification
     */
    public void acceptNotification(String notificationId, String membershipId) {


        if (notifications != null) {
            for (int i = 0; i < notifications.size(); i++) {
                Notification notification = notifications.get(i);

                if (notificationId.equals(notification.notificationId)) {
                    selectedNotification = notification;
                    Intent intent = new Intent();
                    selectedNotification.setTakenOverBy(membershipId);
                    selectedNotification.setStatus(NotificationStatus.ACCEPTED);
                    intent.putExtra("NOTIFICATION_RESULT", selectedNotification);
                    setResult(RESULT_OK, intent);
                    finish();

                }
            }
        }


    }

    /**
     * Update popup for DELETED, ACCEPTED and DEFERED notifications
     */
    public void applyStateUpdate(String notificationId, String membershipId, NotificationStatus status) {
        for (int i = 0; i < notifications.size(); i++) {
            Notification notification = notifications.get(i);
            if (notificationId.equals(notification.notificationId) && status != null) {
                switch (status) {
                    case DELETED: {
                        notification.setRemovedBy(membershipId);
                        break;
                    }
                    case ACCEPTED: {
                        notification.setTakenOverBy(membershipId);

                        Logger.log("Connectivity_Log", "isSelfTakeover() : " + isSelfTakeover(notification));
                        if (adapter.getAcceptProgress() != null && adapter.getAcceptProgress().isTimerRunning() && isSelfTakeover(notification)) {
                            ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.accepted_toast));
                        }
                        break;

                    }
                    default:
                        break;
                }
                notification.setStatus(status);
                preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", true);
                refreshHomeScreen();
                break;
            }

        }
    }

    /**
     * RetryIntervals callback; codes are only logged here.
     */
    @Override
    public void onCode(int code) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }


    /**
     * The first matching entry becomes DEFERED, and the unviewed count of its severity's queue is
     * decremented; the router must return a queue for that severity.
     */
    public void deferNotification(String notificationId) {

        for (int i = 0; i < notifications.size(); i++) {
            Notification notification = notifications.get(i);

            if (notificationId.equals(notification.notificationId)) {

                notification.setStatus(NotificationStatus.DEFERED);
                NotificationRouter.handlerFor(notification.severity, getApplicationContext()).decrementUnviewedCount();
                break;
            }
        }
        sendHomeScreenUpdateIntent();
        adapter.notifyDataSetChanged();
        preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", true);
        refreshHomeScreen();
    }

    /**
     * Linear search over the adapter's items, which must all have non-null ids; an unknown id
     * yields 0, the same as the first entry.
     */
    public int findPosition(String notificationId) {

        int position = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {

            if (adapter.getNotificationId(i).equals(notificationId)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * In list mode position must be a valid index into the list; in single mode the current
     * notification is used. INFORMATION notifications are never forwarded.
     */
    public void forwardNotification(int position) {

        Logger.log("ForwardNotification_Log", "forwardCurrentNotification");
        // If Overview popup in List
        if ("DISPLAY_LIST".equals(displayMode)) {
            Logger.log("ForwardNotification_Log", "forwardCurrentNotification DISPLAY_LIST.equals(mSingleOrList)");
            currentNotification = notifications.get(position);
        }
        if (currentNotification == null || Severity.INFORMATION == currentNotification.severity) {
            return;
        }
        Logger.log("ForwardNotification_Log", "Launch forwardlist activity from overview");
        launchForwardUsersList(currentNotification);

    }

    /**
     * Takes over the given notification and refreshes the list
     */
    @Override
    public void takeOverNotification(Notification notification) {
        // The base class performs the takeover; afterwards the adapter redraws and the home screen
        // is told to update.
        super.takeOverNotification(notification);
        adapter.notifyDataSetChanged();
        sendHomeScreenUpdateIntent();
    }

    public boolean isEdgeConnection() {
        String connectionType = getActiveConnectionType();
        // valueOf throws IllegalArgumentException when the stored connection type is not a
        // ConnectionType name.
        return connectionType != null && !connectionType.isEmpty() && ConnectionType.valueOf(connectionType) == ConnectionType.EDGE;
    }


    /**
     * In list mode the argument becomes the current notification; single mode ignores it and acts
     * on the one already shown.
     */
    public void requestTakeOver(Notification notification) {

        if ("DISPLAY_LIST".equals(displayMode)) {
            currentNotification = notification;
        }

        if (currentNotification != null) {
            // && binds tighter than ||, so a takeover is published for a non-INFORMATION
            // notification over a local connection, or for any notification over an edge
            // connection. An INFORMATION notification over a local connection is marked viewed
            // instead.
            if (isLocalConnection() && isCurrentNotInformation() || isEdgeConnection()) {
                long timeStamp = DateTimeUtils.currentGmtMillis();
                publishTakeOver(currentNotification, timeStamp);
            } else {
                markViewed(currentNotification.notificationId);
            }
        }
    }


    public boolean isLocalConnection() {
        String connectionType = getActiveConnectionType();
        // Same parsing rule as isEdgeConnection, matching ConnectionType.LOCAL.
        return connectionType != null && !connectionType.isEmpty() && ConnectionType.valueOf(connectionType) == ConnectionType.LOCAL;

    }

    /**
     * True when there is a current notification and its severity is not INFORMATION.
     */
    public boolean isCurrentNotInformation() {
        return currentNotification != null && Severity.INFORMATION != currentNotification.severity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("ui", " resultCode " + resultCode);


        Logger.log("ui", " DISPLAY_SINGLE DISPLAY_SINGLE");
        // Result code 4 reloads the information queue into a new list, which must be passed to
        // both the pager and the adapter.
        if (resultCode == 4) {

            NotificationQueue notificationQueue = NotificationRouter.handlerFor(Severity.INFORMATION, getApplicationContext());
            notifications = new NotificationAggregator().prioritizeUnresolved(notificationQueue.getSortedQueue());
            recyclerView.setListView(notifications);
            adapter.setNotifications(notifications);
            adapter.notifyDataSetChanged();
            ToastUtils.showCenteredToast(this, getString(R.string.confirmed_toast));

        }

        // Result codes 5, 2 and 4 close the activity in single mode; list mode stays open.
        if (resultCode == 5 || resultCode == 2 || resultCode == 4) {
            if ("DISPLAY_SINGLE".equals(displayMode)) {
                finish();
            }
        }

        if (connectionManager.isConnected()) {
            sendHomeScreenUpdateIntent();
        }

        // Request code 2 returns to HomeScreenActivity with CLEAR_TOP, request 10 reloads the
        // list, and any other request code is only logged.
        if (requestCode == 2) {

            finish();
            Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (requestCode == 10) {
            refreshList();
        } else {
            Logger.log("SonarQube_Log", "Not supported");
        }
        refreshHomeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_common);
        setAmbientEnabled();
        // Views must be bound and preferences created before readIntentExtras, because
        // updateEmptyState uses both.
        bindViews();
        preferences = new NotifierPreferences(getApplicationContext());

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                readIntentExtras(extras);
            }
        }

        // Built after the extras are read, so the adapter and pager receive the loaded list.
        setupPager();
        setFirstAsCurrent();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateListReceiver, new IntentFilter("UPDATE_LIST_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(demoEndedReceiver, new IntentFilter("SHOW_DEMO_ENDED_POPUP"));

        // Each rotary scroll re-runs the popup check for the current page; returning false leaves
        // the event for the pager's own scrolling.
        recyclerView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_SCROLL) {
                    if (RotaryEncoder.isFromRotaryEncoder(motionEvent)) {
                        showPopupForCurrentPage();
                    }
                }
                return false;
            }
        });

    }


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateListReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(demoEndedReceiver);
        clearCurrentId();
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        // Unregisters the receiver added in onResume. If the list is empty when the activity
        // leaves the foreground, it closes.
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        if (notifications == null || notifications.size() == 0) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter("CONNECTION_STATUS"));
        showPopupForCurrentPage();
        refreshHomeScreen();

    }

    /**
     * Preferences are recreated to read the current flag. While list mode has the flag set nothing
     * is done; otherwise the battery icon updates when the manager for the active connection type
     * reports no connection.
     */
    @Override
    public void refreshConnectionState() {
        preferences = new NotifierPreferences(getApplicationContext());
        boolean isConfirmationPending = listMode == 10 && preferences.getBoolean("SHOW_NOTIFICATION_POPUP_KEY");
        if (!isConfirmationPending) {
            if ((isEdgeConnection() && !edgeConnectionManager.isConnected()) || (isLocalConnection() && !connectionManager.isConnected())) {
                updateBatteryIcon();
            } else {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            }
        }
    }


    public void deferCurrentNotification() {
        // Acts on currentNotification, which is null in list mode until forwardNotification or
        // requestTakeOver sets it.
        deferNotification(currentNotification);
    }

}
