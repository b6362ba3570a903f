/*
 * Drives the watch screen for warning-severity notifications. Each override reads the
 * WarningNotificationQueue singleton and passes yellow warning resources to the
 * NotificationOverlay helpers. handleAllNew defers every NEW warning and lowers only the unviewed
 * count. Tap and selection handling compare the queue's next id with the touched item to choose
 * between dismissing the pending popup and showing it. Row styling depends on who took the item
 * over, its status and the demo state.
 */
package com.siemens.notifier.network.connectivity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.DemoController;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.storage.UserSession;

import java.util.List;

/**
 * Overlay for warnings. It reads WarningNotificationQueue and uses the yellow styling.
 */
public class WarningOverlay extends NotificationOverlay{
    public WarningOverlay(Context context) {
        super(context);
    }

    @Override
    public String getLabel(Context context, int selection, boolean isSwitchEnable) {
        // Selection 0 shows a toast or returns the no-notification-to-defer text, depending on the
        // switch. Selection 1 returns defer-all for setCounts, 2 only shows a toast, and any other
        // value returns null.
        switch (selection) {
            case 0:
                if (isSwitchEnable) {
                    ToastUtils.showCenteredToast(context, context.getString(R.string.no_notification_to_defer));
                } else {
                    return context.getResources().getString(R.string.no_notification_to_defer);
                }
                break;

            case 1:
                return context.getResources().getString(R.string.defer_all);

            case 2:
                ToastUtils.showCenteredToast(context, context.getString(R.string.all_active_notifications_are_deferred));
                break;
        }
        return null;
    }

    // defer all new notifications
    @Override
    public void handleAllNew() {
        // Each NEW warning becomes DEFERED and lowers the unviewed count by one; the pending count
        // and items in other statuses are untouched.
        NotificationQueue queue = WarningNotificationQueue.getInstance(context);
        List<Notification> notificationList = queue.getSortedQueue();
        for (int i = 0; i < notificationList.size(); i++) {
            Notification notification = notificationList.get(i);
            if (notification.getStatus().equals(NotificationStatus.NEW)) {
                notification.setStatus(NotificationStatus.DEFERED);
                queue.decrementUnviewedCount();
            }
        }
    }

    @Override
    public void setupIcons(Activity activity) {
        super.setIconButtons(R.drawable.ic_severety_alert_24_red, R.drawable.ic_severety_warning_24, R.drawable.ic_severety_info_24, activity);
    }

    @Override
    public void setupStyle(Activity activity, int status) {
        // Only status 0 hides the home forward icon here; 1, 2 or any other value shows it,
        // whereas the alert overlay shows it only for 1.
        if(status == 0)
            super.applyBackground(R.drawable.outer_circle_yellow, R.drawable.inner_circle_yellow, R.color.noticol_yellow, R.drawable.ic_severety_warning_outline_24, View.VISIBLE, activity, R.drawable.ic_forward_16px_white, View.GONE);
        else
            super.applyBackground(R.drawable.outer_circle_yellow, R.drawable.inner_circle_yellow, R.color.noticol_yellow, R.drawable.ic_severety_warning_outline_24, View.VISIBLE, activity, R.drawable.ic_forward_16px_white, View.VISIBLE);
    }

    @Override
    public void showPendingPopup(Activity activity, int unusedColor, int unusedNotificationIcon, int unusedBackgroundColor) {
        // The int arguments are ignored; the warning semicircle, the black warning icon and the
        // yellow background are always used.
        super.showPendingPopup(activity, R.drawable.semicircle_warning, R.drawable.ic_severety_warning_24_black, R.color.noticol_yellow);
    }

    @Override
    public void onNotificationTapped(Activity activity, String id) {
        NotificationQueue warningQueue = WarningNotificationQueue.getInstance(context);
        String latest_notification_id = warningQueue.getNextNotificationId();
        Logger.log("ForwardNotification", "getLatestNotificationId :: " + latest_notification_id + id + id);
        // Dismissal needs a next id whose entry has sortIndex exactly 0 and which equals the
        // tapped id. Example: next id "W" with sortIndex 2 and tapped "W" is not dismissed; it
        // goes on to the router check.
        if(latest_notification_id != null && warningQueue.getNextNotification().sortIndex == 0 && latest_notification_id.equals(id)) {
            super.dismissPopup(activity);
        }
        else if (latest_notification_id != null && !latest_notification_id.equals(NotificationRouter.getCurrentId())) {
            // Calls this class's own override, so the passed resources are replaced by the same
            // fixed warning resources.
            showPendingPopup(activity, R.drawable.semicircle_warning, R.drawable.ic_severety_warning_24_black, R.color.noticol_yellow);
        } else {
            // No next id, or the next id is already the router's current one: nothing changes
            // except a log line.
            Logger.log("SonarQube_Log", "showOverlayBasedOnNotificationType No need to implementation here as per current requirements");
        }
    }

    @Override
    public void onNotificationSelected(Activity activity, List<Notification> queue, int position) {
        NotificationQueue warningQueue = WarningNotificationQueue.getInstance(context);
        // The next id is compared with the selected item's notificationId. The position must be a
        // valid index into the list.
        if(warningQueue.getNextNotificationId() != null && warningQueue.getNextNotificationId().equals(queue.get(position).notificationId)) {
            // Selecting the queue's next warning hides the popup; any other row goes through the
            // override to show it.
            super.dismissPopup(activity);
        }
        else
            showPendingPopup(activity, R.drawable.semicircle_warning, R.drawable.ic_severety_warning_24_black, R.color.noticol_yellow);
    }

    @Override
    public void setIconTint(ImageView imageView) {
        super.setIcon(R.drawable.ic_severety_warning_24, imageView);
    }

    @Override
    public void applyCountStyle(TextView count, ImageView icon, TextView label) {
        // Shows the unviewed count, with the defer-all label from getLabel(1, false).
        super.setCounts(R.drawable.ic_severety_warning_24 , count, icon, label,  WarningNotificationQueue.getInstance(context).getUnviewedCount());
    }

    @Override
    public void applyRowState(TextView time, TextView title, ImageView starIcon, ImageView forwardIcon, Context context, Notification item, int position) {
        UserSession userSession = UserSession.getInstance();
        // star starts as the normal warning icon and forwarded as GONE; only the active branch can
        // show the forward icon.
        int color, star = R.drawable.ic_severety_warning_24, forwarded = View.GONE;
        // A row is active when nobody else has taken it over (null or the session user's name) and
        // it is neither RESOLVED nor DELETED. Example: status RESOLVED with the demo idle gives
        // grey text and the gray warning icon.
        if ((item.getTakenOverBy() == null || item.getTakenOverBy().equals(userSession.getUserName())) && NotificationStatus.RESOLVED != item.getStatus() &&  NotificationStatus.DELETED != item.getStatus()) {
            color = context.getColor(R.color.noticol_yellow);
            star = R.drawable.ic_severety_warning_24;
            // Only the row at position 1 shows the forward icon.
            if (position == 1)
                forwarded = View.VISIBLE;
        } else {
            DemoController demoController = DemoController.getInstance(context);
            // A running or paused demo keeps inactive rows yellow, with the normal warning icon.
            if (demoController.isRunning() || demoController.isPaused()) {
                color = context.getColor(R.color.noticol_yellow);
            } else {
                color = context.getColor(R.color.noticol_lightgrey);
                star = R.drawable.ic_severety_warning_24_gray;
            }
        }
        super.applyRowStyle(time, title,starIcon,forwardIcon,color, star,  R.drawable.ic_forward_16px_white, forwarded);
    }

    @Override
    public void updateCount(Activity activity) {
        // Writes the pending count into warning_count; deferring in handleAllNew does not lower
        // it.
        super.setCount(activity, R.id.warning_count, WarningNotificationQueue.getInstance(context).getPendingCount());
    }
}
