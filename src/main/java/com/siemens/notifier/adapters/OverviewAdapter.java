/*
 * Binds a list of notifications to RecyclerView rows that show a count, issue time, description,
 * severity icon and accept, defer and forward controls. Each bind stores the bound holder in the
 * shared holder field, then fills the views and attaches listeners that each capture that holder
 * at bind time. The bind step and the listeners cast the hosting activity to OverviewActivity and
 * hand takeover, defer, forward and detail requests to it. Accepting starts a 10-second progress
 * timer after requesting a takeover, and a timer that runs out shows a failure toast. In
 * single-item mode, accept and defer finish the activity, and tapping the description opens
 * details only when its text is cut off.
 */
package com.siemens.notifier.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.CircularProgressLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.activities.ExpandableActivity;
import com.siemens.notifier.activities.OverviewActivity;
import com.siemens.notifier.connectivity.DateTimeUtils;
import com.siemens.notifier.connectivity.DemoController;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.NotificationCounter;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.util.click.DebouncedClickListener;

import java.util.List;

/**
 * OverviewAdapter is a custom implementation of RecyclerView.Adapter<> class
 */
public class OverviewAdapter extends RecyclerView.Adapter<OverviewAdapter.OverviewViewHolder> {

    /**
     * Looks up each row view once from the inflated showoverview layout; singleMessage is only
     * logged. The defer button is shown on every new holder before any binding touches it.
     */
    public class OverviewViewHolder extends RecyclerView.ViewHolder {
        TextView countView, issueTimeView, descriptionView, takenOverNameView;
        ImageView typeImageView, takenOverImage, forwardIcon;
        FloatingActionButton acceptButton, refreshButton, forwardButton;
        CircularProgressLayout acceptProgress;

        public OverviewViewHolder(View itemView, boolean singleMessage) {
            super(itemView);
            countView = itemView.findViewById(R.id.navTypecountTextView);
            issueTimeView = itemView.findViewById(R.id.navTypeIssueTimeTextView);
            descriptionView = itemView.findViewById(R.id.navTypeDescriptionTextView);
            takenOverNameView = itemView.findViewById(R.id.taken_over_name);
            typeImageView = itemView.findViewById(R.id.navTypeImageView);
            acceptButton = itemView.findViewById(R.id.accept_imageview);
            takenOverImage = itemView.findViewById(R.id.taken_over);
            refreshButton = itemView.findViewById(R.id.refreshImageView);
            acceptProgress = itemView.findViewById(R.id.accept_circular_progress);
            forwardButton = itemView.findViewById(R.id.fwdImageView);
            Logger.log("mSingleOrList","singleMessage "+singleMessage);
            forwardIcon = itemView.findViewById(R.id.forwardIconImageView);
            refreshButton.show();
        }
    }

    /**
     * Null and empty are both treated as no rows by getItemCount and bindHolder.
     */
    private List<Notification> notifications;
    /**
     * Overwritten on every bind with the bound row's id and again when details are opened, so it
     * holds whichever happened last.
     */
    String selectedId;
    /**
     * Most recently bound holder. The listeners set below keep the holder that was bound when they
     * were created.
     */
    OverviewViewHolder holder;
    /**
     * Progress view of the row whose accept timer was started last; null until then.
     */
    CircularProgressLayout acceptProgress;
    /**
     * Application context taken from the activity, used for resources, toasts and DemoController.
     */
    Context context;
    Activity activity;
    DemoController demoController;
    boolean singleItemMode;


    public OverviewAdapter(Activity a, List<Notification> notifications, String mSingleOrList) {
        activity = a;
        context = a.getApplicationContext();
        this.notifications = notifications;
        demoController = DemoController.getInstance(context);
        // Calling equals on the literal makes a null mode string give false.
        singleItemMode = "DISPLAY_SINGLE".equals(mSingleOrList);

    }


    private void setAcceptListener(final Notification n) {
        // A final local copy keeps this row's holder for the listener, even after later binds
        // replace the field.
        final OverviewViewHolder holder = this.holder;
        holder.acceptProgress.setOnClickListener(new View.OnClickListener() {

            final void setAcceptAlpha(float newAlpha) {
                holder.acceptProgress.setAlpha(newAlpha);
            }

            @Override
            public void onClick(View target) {
                DemoController dc = DemoController.getInstance(context);
                // The timed takeover request runs when the demo controller is neither running nor
                // paused, or when the severity is INFORMATION; a running or paused demo with any
                // other severity takes the immediate branch.
                if (((dc.isRunning() == false && dc.isPaused() == false)) || n.severity== Severity.INFORMATION ) {

                    // Taps while the countdown runs are ignored, so each countdown sends only one
                    // takeover request.
                    if (!holder.acceptProgress.isTimerRunning()) {
                        setAcceptAlpha(0.65f);
                        // 10000 ms gives the takeover a 10-second window.
                        holder.acceptProgress.setTotalTime(10000);
                        holder.acceptProgress.startTimer();
                        // Records this row's progress view so the activity can reach it through
                        // getAcceptProgress.
                        acceptProgress = holder.acceptProgress;
                        ((OverviewActivity) activity).requestTakeOver(n);

                        // If the timer reaches its end, the button's full opacity is restored, a
                        // failure toast is shown and the timer is stopped.
                        holder.acceptProgress.setOnTimerFinishedListener(new CircularProgressLayout.OnTimerFinishedListener() {
                            @Override
                            public void onTimerFinished(CircularProgressLayout cpl) {
                                setAcceptAlpha(1.0f);
                                ToastUtils.showCenteredToast(context, context.getString(R.string.takeover_failed));
                                cpl.stopTimer();
                            }
                        });
                    }
                } else {
                    // Marks the row as taken over locally at once, with no timer, then tells the
                    // activity.
                    holder.acceptButton.hide();
                    holder.takenOverImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_accepted_by_me_36px_green, null));
                    holder.takenOverImage.setVisibility(View.VISIBLE);
                    holder.refreshButton.hide();
                    ((OverviewActivity) activity).takeOverNotification(n);
                    // In single-item mode the activity closes right after the takeover.
                    if(singleItemMode)
                        ((OverviewActivity) activity).finish();
                }
            }
        });
    }

    /**
     * The position is captured at bind time, not read at click time.
     */
    private void setForwardListener(final int position) {
        holder.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Logger.log("ForwardNotification_Log","Fed button onclick");
                ((OverviewActivity) activity).forwardNotification(position);
            }
        });
    }

    /**
     * The notification id is sent as NOTIFICATION_ID and also becomes the selected id. The activity
     * result arrives with request code 10.
     */
    private void openExpandableActivity(String notificationId, Severity severity) {
        Intent expandableIntent = new Intent(activity, ExpandableActivity.class);
        expandableIntent.putExtra("notification_type", severity);
        expandableIntent.putExtra("NOTIFICATION_ID", notificationId);
        expandableIntent.putExtra("SINGLE_ITEM", singleItemMode);
        // The selected id is set before the activity starts, so it matches the details being
        // opened.
        setSelectedId(notificationId);
        ((OverviewActivity) activity).startActivityForResult(expandableIntent, 10);
    }

    private void setDescriptionListener(final Notification notification) {
        // Debounced, so rapid repeated taps do not open details several times.
        holder.descriptionView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {

                if (singleItemMode) {
                    final Layout layout = ((TextView) view).getLayout();
                    // The layout is null before the text has been laid out; the tap then does
                    // nothing.
                    if (layout != null) {
                        checkEllipsis(layout);
                    }
                } else {
                    openExpandableActivity(notification.notificationId, notification.severity);
                }
            }

            // Opens the details only when the last line of the text is ellipsized
            private void checkEllipsis(final Layout layout) {
                int lineCount = layout.getLineCount();
                // For example, a description cut to 3 lines whose third line ends in an ellipsis
                // has a nonzero ellipsis count there and opens the details.
                if (lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0)
                    openExpandableActivity(notification.notificationId, notification.severity);
            }
        });

    }

    private void setDeferredListener(final Notification n) {
        holder.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View target) {
                // Single-item mode defers the current notification and closes with a result; list
                // mode defers by id and stays open. The toast is shown in both cases.
                if (singleItemMode) {
                    ((OverviewActivity) activity).deferCurrentNotification();
                    ((OverviewActivity) activity).finishWithResult();
                } else {
                    ((OverviewActivity) activity).deferNotification(n.notificationId);
                }
                ToastUtils.showCenteredToast(activity, context.getString(R.string.deferred_toast));
            }
        });
    }

    public OverviewViewHolder createHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater
                .from(activity)
                .inflate(R.layout.showoverview, parent, false);
        return new OverviewViewHolder(v, singleItemMode);
    }

    public String getSelectedId() {
        return selectedId;
    }

    /**
     * A position outside the list throws.
     */
    public String getNotificationId(int position) {
        return notifications.get(position).notificationId;
    }

    @Override
    public void onBindViewHolder(OverviewViewHolder holder, final int position) {
        bindHolder(holder, position);
    }

    /**
     * Does nothing when the list is null or empty; otherwise position must be inside the list.
     */
    public void bindHolder(OverviewViewHolder hold, final int position) {

        if (notifications != null && notifications.size() > 0) {
            setSelectedId(notifications.get(position).notificationId);
            final Notification notification = notifications.get(position);
            // Must be set before addLineLimitListener and the set*Listener calls, which all read
            // this field.
            holder = hold;
            addLineLimitListener();

            // Only the first event's text is shown, so each notification needs at least one event.
            holder.descriptionView.setText(notification.events.get(0).getText());

            // Demo notifications pass their timestamp to formatHourMinute; all others are
            // formatted as seconds.
            if (demoController != null && demoController.isActive()) {
                holder.issueTimeView.setText(DateTimeUtils.formatHourMinute(notification.timestamp));
            } else {
                holder.issueTimeView.setText(DateTimeUtils.formatHourMinuteFromSeconds(notification.timestamp));
            }
            int viewedNotifications = NotificationCounter.getInstance().getViewedCount();
            // Example: a sort index of 7 with 4 viewed gives "#3"; a sort index of 2 with 5 viewed
            // gives -3, which is shown as "#0".
            int deletedNotificationsCount = notification.getSortIndex() - viewedNotifications;
            Logger.log("@debug", "deletedNotificationsCount : " + deletedNotificationsCount);

            if (deletedNotificationsCount < 1) {
                holder.countView.setText("#" + 0);
            } else {
                holder.countView.setText("#" + deletedNotificationsCount);
            }

            ((OverviewActivity) activity).createNotificationPopup(notification.severity, context).applyRowState(
                    holder.countView,
                    holder.issueTimeView,
                    holder.typeImageView,
                    holder.forwardIcon,
                    context, notification, notification.sortIndex);

            ((OverviewActivity) activity).bindNotificationView(notification, holder.acceptButton, holder.refreshButton, holder.takenOverImage, holder.takenOverNameView, holder.acceptProgress, holder.forwardButton);

            // Listeners are attached after bindNotificationView has set up the buttons for this
            // row.
            setAcceptListener(notification);
            setForwardListener(position);
            setDescriptionListener(notification);
            setDeferredListener(notification);
        }


    }

    public void setSelectedId(String id) {
        this.selectedId = id;
    }

    /**
     * No change notification is sent here.
     */
    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    @Override
    public int getItemCount() {
        if (notifications != null && notifications.size() > 0) {
            return notifications.size();
        }
        return 0;
    }

    @Override
    public OverviewViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        return createHolder(parentViewGroup, viewType);
    }


    // Limits the description to the lines that fit into its height once laid out
    private void addLineLimitListener() {

        // Nothing to measure until a holder has been bound.
        if (holder == null)
            return;
        final OverviewViewHolder holder = this.holder;
        holder.descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removes itself first, so it runs once per bind.
                        holder.descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        float lineHeight = holder.descriptionView.getLineHeight();
                        int viewHeight = holder.descriptionView.getHeight();
                        // The int cast rounds down: a 130 px view with 40 px lines fits 3 full
                        // lines, so a 5-line text gets a limit of 3.
                        int lineCount = (int) (viewHeight / lineHeight);
                        if (holder.descriptionView.getLineCount() > lineCount) {
                            holder.descriptionView.setMaxLines(lineCount);
                            // Rebinds every row so each lays out with its new limit; each rebind
                            // registers another one-shot listener.
                            notifyDataSetChanged();
                        }
                    }
                });

    }

    public CircularProgressLayout getAcceptProgress() {
        // Returns the progress view of the row whose accept timer was started last, or null.
        return acceptProgress;
    }
}
