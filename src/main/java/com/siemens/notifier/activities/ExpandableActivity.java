/*
 * Shows one notification in full on the watch and lets the wearer take it over, defer it or
 * forward it. onCreate wires the views, then handleIntentExtras looks the notification up by id
 * and populateNotification fills the views from it. The lookup uses either the queue that
 * NotificationRouter picks for the severity extra or the aggregated list. The notification field
 * is the shared state that the click handlers and receivers read, and several of them test it for
 * null first. The code passed to setResult tells the caller how the screen closed: 5 after a
 * take-over attempt, 4 after an information notification is marked viewed.
 */
package com.siemens.notifier.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.wear.widget.CircularProgressLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.DateTimeUtils;
import com.siemens.notifier.connectivity.DemoController;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationAggregator;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.NotificationCounter;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.network.connectivity.NotificationOverlay;

import java.util.List;

public class ExpandableActivity extends WatchBaseActivity {

    /**
     * Set only by selectNotification or loadNotificationById. It stays null when the extras are
     * missing or no id matches, which is why acceptNotification, launchForwardList and
     * isActionable test it.
     */
    Notification notification;

    CircularProgressLayout acceptProgress;
    TextView issueTimeText,countText,descText,takenOverNameText,idText;
    ImageView typeIcon,takenOverIcon,forwardIcon;
    FloatingActionButton acceptFab,refreshFab,forwardFab;
    TextView forwardedByLabel,forwardedByValue;

    /**
     * Registered in onResume and removed in onPause, so it fires only while the screen is visible.
     * A status change rebinds the buttons to the new connection state. If the ten-second accept
     * countdown is still running at that moment, the pending take-over is reported as failed and
     * the countdown stopped.
     */
    private BroadcastReceiver connectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHomeScreen();
            bindNotificationView(notification, acceptFab, refreshFab, takenOverIcon, takenOverNameText, acceptProgress, forwardFab);
            if (acceptProgress.isTimerRunning()) {
                ToastUtils.showCenteredToast(getApplicationContext(), getString(R.string.takeover_failed));
                acceptProgress.stopTimer();
            }
        }
    };

    /**
     * finish only schedules the close, so refreshHomeScreen still runs after it.
     */
    private BroadcastReceiver demoEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.demomodeended));
            finish();
            refreshHomeScreen();
        }
    };

    private void initViews() {
        issueTimeText = findViewById(R.id.expandablenavTypeIssueTimeTextView);
        countText = findViewById(R.id.expandablenavTypecountTextView);
        descText = findViewById(R.id.expandablenavDescTextView);
        takenOverNameText = findViewById(R.id.taken_over_name);
        typeIcon = findViewById(R.id.expandablenavTypeImageView);
        acceptFab = findViewById(R.id.accept_fab);
        takenOverIcon = findViewById(R.id.taken_over);
        refreshFab = findViewById(R.id.refreshImageView);
        idText = findViewById(R.id.expandable_text_id);
        acceptProgress = findViewById(R.id.accept_circular_progresslayout);
        forwardFab = findViewById(R.id.fwdImageView);
        forwardIcon = findViewById(R.id.expandableForwardIconImageView);


        // The progress ring doubles as the accept button. Outside a running or paused demo, or for
        // an information notification, a tap starts a 10,000 ms countdown (10 * 1000) and sends
        // the accept. During a demo, a non-information notification is taken over at once, with no
        // countdown, and the screen closes with result 5.
        acceptProgress.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                DemoController demoController = DemoController.getInstance(getApplicationContext());
                if ((!demoController.isRunning() && !demoController.isPaused())
                        || Severity.INFORMATION == notification.severity) {
                    // Repeat taps are ignored while a countdown runs, so each countdown sends one
                    // accept.
                    if (!acceptProgress.isTimerRunning()) {
                        // The ring is dimmed while a request is pending; the finished listener
                        // restores full opacity.
                        setProgressAlpha(0.65f);
                        acceptProgress.setTotalTime(10 * 1000);
                        acceptProgress.startTimer();
                        acceptNotification();

                        // If the full ten seconds pass while the screen is still open, the attempt
                        // is reported as failed.
                        acceptProgress.setOnTimerFinishedListener(new CircularProgressLayout.OnTimerFinishedListener() {
                            /**
                             * Called when the timer completes either after its been started,
                             * or if the progress timer is touched,
                             *
                             * @param progressLayout The layout whose progress completed
                             */
                            @Override
                            public void onTimerFinished(CircularProgressLayout progressLayout) {
                                setProgressAlpha(1f);
                                ToastUtils.showCenteredToast(getApplicationContext(), getString(R.string.takeover_failed));
                                acceptProgress.stopTimer();
                            }
                        });
                    }
                } else {
                    // Demo path: the accepted-by-me state is shown locally before
                    // takeOverNotification runs, then the screen closes.
                    acceptProgress.setVisibility(View.GONE);
                    takenOverIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_accepted_by_me_36px_green, null));
                    takenOverIcon.setVisibility(View.VISIBLE);
                    refreshFab.hide();
                    takeOverNotification(notification);
                    setResult(5);
                    finish();
                }
            }

            void setProgressAlpha(float alpha) {
                acceptProgress.setAlpha(alpha);
            }
        });
        forwardFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log("ForwardNotification_Log", "Launch forwardlist activity from expandable");
                launchForwardList();
            }
        });
        // Any touch lifts the ellipsis and the line limit so the whole description shows.
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // receives it.
        descText.setOnTouchListener(new View.OnTouchListener() {
            /**
             * Called when a touch event is dispatched to a view. This allows listeners to
             * get a chance to respond before the target view.
             *
             * @param v     The view the touch event has been dispatched to.
             * @param event The MotionEvent object containing full information about
             *              the event.
             * @return True if the listener has consumed the event, false otherwise.
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                descText.setEllipsize(null);
                descText.setMaxLines(Integer.MAX_VALUE);
                return false;
            }
        });
        // The notification is deferred, the screen closes through finishWithResult, then the
        // confirming toast is shown.
        refreshFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deferNotification(notification);
                finishWithResult();
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.deferred_toast));
            }
        });

    }

    /**
     * Does nothing when no notification is loaded. The take-over is published for an actionable
     * notification on a local connection, or for any notification on an edge connection. Every
     * other case, including no connection at all, marks the notification viewed and closes.
     */
    final void acceptNotification () {
            if (notification != null) {
                if ((isLocal() && isActionable()) || isEdge()) {
                    publishTakeOver(notification, DateTimeUtils.currentGmtMillis());
                } else {
                    markViewedAndFinish(notification.notificationId);
                }
                // passes fixed Result
                setResult(5);
            }
     }

    /**
     * Information notifications cannot be forwarded, and nothing happens before a notification has
     * loaded.
     */
    private void launchForwardList() {
        if (notification != null && Severity.INFORMATION != notification.severity) {
            Logger.log("ForwardNotification_Log", "Launch forwardlist activity from detailedview");
            launchForwardUsersList(notification);
        }
    }

    /**
     * The raise date and time rows stay hidden unless the notification came over an edge
     * connection. Both rows are formatted from the same timestamp.
     */
    private void showRaiseDateTime() {
        ConnectionType connectionType = notification.getConnectionType();
        if (connectionType == ConnectionType.EDGE) {
            TextView dateText = findViewById(R.id.notification_raise_date_text);
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(DateTimeUtils.formatDate(notification.timestamp));
            findViewById(R.id.notification_raise_time_label).setVisibility(View.VISIBLE);
            findViewById(R.id.notification_raise_date_label).setVisibility(View.VISIBLE);
            TextView timeText = findViewById(R.id.notification_raise_time_text);
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(DateTimeUtils.formatTime12Hour(notification.timestamp));
        }
    }

    /**
     * The forwarded-by name comes from sourceName. The time comes from forwardedTime, which the
     * forward list stores in seconds.
     */
    private void showForwardedBy(long forwardedTime) {
        forwardedByLabel = findViewById(R.id.expandable_forwarded_by_label);
        forwardedByValue = findViewById(R.id.expandable_forwarded_by_value);
        forwardedByValue.setText(notification.sourceName);
        TextView forwardedTimeValue = findViewById(R.id.expandable_forwardedtime_value);
        TextView forwardedTimeLabel = findViewById(R.id.expandable_forwardedtime_label);
        forwardedByValue.setVisibility(View.VISIBLE);
        forwardedByLabel.setVisibility(View.VISIBLE);
        forwardedTimeValue.setText(DateTimeUtils.formatDateTimeShort(forwardedTime));
        forwardedTimeValue.setVisibility(View.VISIBLE);
        forwardedTimeLabel.setVisibility(View.VISIBLE);
    }

    /**
     * The first entry whose notificationId equals the id wins. With no match, the field keeps
     * whatever it held before. The id must be non-null because equals is called on it.
     */
    private void selectNotification(String selectedNotificationId, NotificationQueue queueHandler) {
        List<Notification> queue = queueHandler.getSortedQueue();
        if (queue != null && queue.size() > 0) {
            for (int i = 0; i < queue.size(); i++) {
                if (selectedNotificationId.equals(queue.get(i).notificationId)) {
                    notification = queue.get(i);
                    break;
                }
            }
        }
    }

    /**
     * The forwarded-to name is read from the description, which ForwardUsersListActivity
     * overwrites with the chosen user's name when forwarding. The time row is the same one
     * showForwardedBy fills.
     */
    private void showForwardedTo(long forwardedTime) {
        TextView forwardedToLabel = findViewById(R.id.expandable_forwardedto_label);
        TextView forwardedToValue = findViewById(R.id.expandable_forwardedto_value);
        TextView forwardedTimeValue = findViewById(R.id.expandable_forwardedtime_value);
        TextView forwardedTimeLabel = findViewById(R.id.expandable_forwardedtime_label);
        forwardedToValue.setText(notification.getDescription());
        forwardedToLabel.setVisibility(View.VISIBLE);
        forwardedToValue.setVisibility(View.VISIBLE);
        forwardedTimeValue.setText(DateTimeUtils.formatDateTimeShort(forwardedTime));
        forwardedTimeValue.setVisibility(View.VISIBLE);
        forwardedTimeLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Null extras, or a lookup that sets nothing, leave the views untouched.
     */
    private void handleIntentExtras(final Bundle extras) {
        if (extras != null) {
            loadFromExtras(extras);
            if (notification != null) {
                populateNotification();
            }
        }
    }

    /**
     * Fallback when no severity extra was sent: a new NotificationAggregator loads the full list
     * and the first id match is kept. As in selectNotification, a miss keeps the previous field
     * value and a null id throws on equals.
     */
    private void loadNotificationById(String notificationId) {
        NotificationAggregator dataManager = new NotificationAggregator();
        List<Notification> queue = dataManager.loadNotifications(getApplicationContext(), false);
        if (queue != null && queue.size() > 0) {
            for (int i = 0; i < queue.size(); i++) {
                if (notificationId.equals(queue.get(i).notificationId)) {
                    notification = queue.get(i);
                    break;
                }
            }
        }
    }

    /**
     * The severity extra decides where to look. With it, the lookup uses the queue
     * NotificationRouter returns for that severity, and a null queue means no lookup at all.
     * Without it, the lookup uses the aggregated list. NOTIFICATION_ID must be present in both
     * cases, since both lookups call equals on it.
     */
    private void loadFromExtras(Bundle extras) {
        final String notificationId = extras.getString("NOTIFICATION_ID");
        Severity severity = (Severity) extras.getSerializable("notification_type");
        if (severity != null) {
            NotificationQueue queueHandler = NotificationRouter.handlerFor(
                    severity, getApplicationContext());
            if (queueHandler != null) {
                selectNotification(notificationId, queueHandler);
            }
        } else {
            loadNotificationById(notificationId);
        }
    }

    /**
     * Precondition: notification is set and has at least one event, since the description comes
     * from events.get(0). The count is the sort index minus the viewed count; for example, sort
     * index 7 with 2 viewed gives #5.
     */
    private void populateNotification(){
        descText.setText(notification.events.get(0).getText());
        int viewedCount = NotificationCounter.getInstance().getViewedCount();
        countText.setText("#" + (notification.getSortIndex() - viewedCount));

        DemoController demoController = DemoController.getInstance(getApplicationContext());
        // While the demo is active, the id is shifted by the viewed count like the count, so demo
        // ids must parse as integers or parseInt throws. The two branches format the timestamp
        // with different DateTimeUtils methods, and only the live branch can show forwarding and
        // edge raise details.
        if (demoController != null && demoController.isActive()) {
            idText.setText(String.valueOf(Integer.parseInt(notification.notificationId) - viewedCount));
            issueTimeText.setText(DateTimeUtils.formatHourMinute(notification.timestamp));
        } else {
            idText.setText(notification.notificationId);
            issueTimeText.setText(DateTimeUtils.formatHourMinuteFromSeconds(notification.timestamp));
            // Forwarded-by details appear only for the entry with sort index 1 that has a
            // non-empty source name.
            if (notification.sortIndex == 1 && notification.sourceName != null && !notification.sourceName.isEmpty()) {
                showForwardedBy(notification.forwardedTime);
            }
            if (notification.getDescription() != null && !notification.getDescription().isEmpty()) {
                showForwardedTo(notification.forwardedTime);
            }
            showRaiseDateTime();
        }

        // The overlay styles the row, then bindNotificationView sets the action buttons for the
        // current state. connectionStatusReceiver repeats that binding after each status change.
        NotificationOverlay overlay = createNotificationPopup(notification.severity, getApplicationContext());
        overlay.applyRowState(issueTimeText, countText, typeIcon, forwardIcon,
                this, notification, notification.sortIndex);
        bindNotificationView(notification, acceptFab, refreshFab, takenOverIcon, takenOverNameText, acceptProgress, forwardFab);
    }

    @Override
    protected void onNotificationTypeChanged(Severity notificationType) {
    }

    /**
     * Searches only the information queue and marks the first id match VIEWED; no match changes
     * nothing. It then hands the queue to releaseNotificationData and closes with result 4, which
     * the caller can tell apart from the take-over result 5. The local notification variable hides
     * the field of the same name.
     */
    public void markViewedAndFinish(String notificationId) {
        InformationNotificationQueue queue = InformationNotificationQueue.getInstance(getApplicationContext());
        List<Notification> notificationList = queue.getSortedQueue();
        Notification notification;
        for (int i = 0; i < notificationList.size(); i++) {
            notification = notificationList.get(i);
            if (notificationId.equals(notification.notificationId)) {
                notification.setStatus(NotificationStatus.VIEWED);
                break;
            }
        }
        releaseNotificationData(queue);
        setResult(4);
        finish();
    }

    /**
     * Registered for UPDATE_LIST_INTENT from onCreate until onDestroy. finish only schedules the
     * close, so handleIntentExtras still looks up and redraws from the broadcast's extras.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            finish();
            handleIntentExtras(extras);
        }
    };

    @Override
    public void onCode(int code) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }

    // check if local connection
    public boolean isLocal() {
        String connectionType = getActiveConnectionType();
        if (connectionType != null && !connectionType.isEmpty()) {
            // valueOf needs the exact enum constant name and throws IllegalArgumentException for
            // any other non-empty string. A null or empty type counts as not local.
            ConnectionType c = ConnectionType.valueOf(connectionType);
            return c == ConnectionType.LOCAL;
        }
        return false;
    }

    // true when the notification is not an information notification
    public boolean isActionable() {
        return notification != null && Severity.INFORMATION != notification.severity;
    }

    public boolean isEdge() {
        String connectionType = getActiveConnectionType();
        if (connectionType != null && !connectionType.isEmpty()) {
            // Parsed the same way as in isLocal: an unknown name throws, and null or empty returns
            // false.
            ConnectionType c = ConnectionType.valueOf(connectionType);
            return c == ConnectionType.EDGE;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expandable);

        setAmbientEnabled();
        initViews();
        enableNotificationPopup();
        // initViews must run before this, because handleIntentExtras writes into the views it
        // looks up.
        handleIntentExtras(getIntent().getExtras());
        // These two receivers live from creation to onDestroy, unlike connectionStatusReceiver,
        // which is tied to onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(demoEndedReceiver,
                new IntentFilter("SHOW_DEMO_ENDED_POPUP"));

        /* Register to receive messages
         * We are registering an observer (updateListReceiver) to receive Intents  with actions named UPDATE_LIST_INTENT */
        LocalBroadcastManager.getInstance(this).registerReceiver(updateListReceiver,
                new IntentFilter("UPDATE_LIST_INTENT"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(demoEndedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateListReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStatusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStatusReceiver, new IntentFilter("CONNECTION_STATUS"));
        // The forwarded-to rows are redrawn on each resume from the held notification's current
        // description and forwardedTime.
        if (notification != null && notification.getDescription() != null
                && !notification.getDescription().isEmpty()) {
            showForwardedTo(notification.forwardedTime);
        }
        refreshHomeScreen();
    }

    /**
     * Refresh Connection state for local and edge
     */
    @Override
    public void refreshConnectionState() {
        // The battery icon is updated only when the manager for the active connection, edge or
        // local, reports that it is not connected.
        if ((isEdge() && !edgeConnectionManager.isConnected()) ||
                (isLocal() && !connectionManager.isConnected())) {
            updateBatteryIcon();
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }
}
