/*
 * Drives the watch screen for alert-severity notifications. Each override reads the
 * AlertNotificationQueue singleton and passes red alert resources to the shared helpers in
 * NotificationOverlay. handleAllNew defers every NEW entry. onNotificationTapped and
 * onNotificationSelected compare the queue's next id with the touched item, then either dismiss or
 * show the pending popup; that popup shares a stored preference flag with the base class. Row,
 * count and background styling depend on the queue counts and on each notification's owner and
 * status.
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
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.storage.UserSession;

import java.util.List;

/**
 * Overlay for alerts. It reads AlertNotificationQueue and uses the red styling.
 */
public class AlertOverlay extends NotificationOverlay {

    public AlertOverlay(Context context) {
        super(context);
    }

    @Override
    public String getLabel(Context context, int selection, boolean isSwitchEnable) {

        // Selection 0 either shows a toast and returns null (switch on) or returns the
        // no-notification text (switch off). Selection 1 returns the defer-all label that
        // setCounts uses. Selection 2 only shows a toast. Any other value falls through to null.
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
        // Walks the sorted queue and turns each NEW item into DEFERED, lowering only the unviewed
        // count. The pending count is left as it is, so updateCount still counts deferred alerts.
        // Items in any other status are skipped.
        NotificationQueue notificationQueue = AlertNotificationQueue.getInstance(context);
        List<Notification> notificationList = notificationQueue.getSortedQueue();
        for (int i = 0; i < notificationList.size(); i++) {
            Notification notification = notificationList.get(i);
            if (notification.getStatus().equals(NotificationStatus.NEW)) {
                notification.setStatus(NotificationStatus.DEFERED);
                notificationQueue.decrementUnviewedCount();
            }
        }
    }

    @Override
    public void setupIcons(Activity activity) {
        // The three buttons get the filled alert, warning and info icons, the same set
        // WarningOverlay and InfoOverlay pass.
        super.setIconButtons(R.drawable.ic_severety_alert_24_red, R.drawable.ic_severety_warning_24, R.drawable.ic_severety_info_24, activity);
    }

    @Override
    public void setupStyle(Activity activity, int status) {
        // Only status 1 shows the home forward icon; any other value, for example 0 or 2, hides
        // it. The rest of the red styling is identical in both branches.
        if(status == 1)
            super.applyBackground(R.drawable.outer_circle_red, R.drawable.inner_circle_red, R.color.noticol_red, R.drawable.ic_severety_alert_outline_24_red, View.VISIBLE, activity, R.drawable.ic_forward_16px_white, View.VISIBLE);
        else
            super.applyBackground(R.drawable.outer_circle_red, R.drawable.inner_circle_red, R.color.noticol_red, R.drawable.ic_severety_alert_outline_24_red, View.VISIBLE, activity, R.drawable.ic_forward_16px_white, View.GONE);
    }

    @Override
    public void showPendingPopup(Activity activity, int unusedColor, int unusedNotificationIcon, int unusedBackgroundColor) {
        // The three int arguments are ignored; the base popup always gets the alert semicircle,
        // the black alert icon and the red background.
        super.showPendingPopup(activity, R.drawable.semicircle_alert, R.drawable.ic_severety_alert_24_black, R.color.noticol_red);
    }

    @Override
    public void onNotificationTapped(Activity activity, String id) {
        NotificationQueue queue = AlertNotificationQueue.getInstance(context);
        String latest_notification_id = queue.getNextNotificationId();

        Logger.log("ForwardNotification", "getLatestNotificationId() " + latest_notification_id + " NotificationHelper.getCurrentlyViewingNotificationId()" + NotificationRouter.getCurrentId());

        // Dismissal needs all three conditions: a next id exists, the next entry's sortIndex is
        // not 1, and that id is the tapped one. Example: next id "A" with sortIndex 1 and tapped
        // "A" is not dismissed. It falls to the next branch, which shows the popup if the router's
        // current id is not "A".
        if(latest_notification_id != null && queue.getNextNotification().sortIndex != 1 && latest_notification_id.equals(id)) {
            super.dismissPopup(activity);

        }
        else if (latest_notification_id != null && !latest_notification_id.equals(NotificationRouter.getCurrentId())) {
            // Reached when a next alert exists that the router does not hold as current, so the
            // popup is shown for it.
            super.showPendingPopup(activity, R.drawable.semicircle_alert, R.drawable.ic_severety_alert_24_black, R.color.noticol_red);
        } else {
            // No next id, or the next id is already the router's current one: nothing changes
            // except a log line.
            Logger.log("SonarQube_Log", "showOverlayBasedOnNotificationType No need to implementation here as per current requirements");
        }
    }

    @Override
    public void onNotificationSelected(Activity activity, List<Notification> queue, int position) {
        NotificationQueue notification_queue = AlertNotificationQueue.getInstance(context);
        // The next id is compared with the selected item's notificationId. The position must be a
        // valid index into the list.
        if(notification_queue.getNextNotificationId() != null && notification_queue.getNextNotificationId().equals(queue.get(position).notificationId)) {
            // Selecting the queue's next alert hides the popup and clears the flag; selecting any
            // other row shows the popup.
            super.dismissPopup(activity);
        }
        else
            super.showPendingPopup(activity, R.drawable.semicircle_alert, R.drawable.ic_severety_alert_24_black, R.color.noticol_red);
    }

    @Override
    public void setIconTint(ImageView imageView) {
        super.setIcon(R.drawable.ic_severety_alert_24_red, imageView);
    }

    @Override
    public void applyCountStyle(TextView count, ImageView icon, TextView label) {
        // The number shown is the unviewed count, not the pending count that updateCount writes.
        // The label is getLabel(1, false), the defer-all text.
        super.setCounts(R.drawable.ic_severety_alert_24_red, count, icon, label,  AlertNotificationQueue.getInstance(context).getUnviewedCount());
    }

    @Override
    public void applyRowState(TextView time, TextView title, ImageView starIcon, ImageView forwardIcon, Context context, Notification item, int position) {
        UserSession userSession = UserSession.getInstance();
        // star starts as the red alert icon and forwarded as GONE; only the first branch can make
        // the forward icon visible.
        int color, star = R.drawable.ic_severety_alert_24_red, forwarded = View.GONE;
        // A row stays active when nobody else has taken it over (takenOverBy is null or equals the
        // session user's name) and it is neither RESOLVED nor DELETED. Example: taken over by
        // another user with the demo idle gives grey text and the gray star.
        if ((item.getTakenOverBy() == null || item.getTakenOverBy().equals(userSession.getUserName())) && NotificationStatus.RESOLVED != item.getStatus() &&  NotificationStatus.DELETED != item.getStatus()) {
            color = context.getColor(R.color.noticol_red);
            star = R.drawable.ic_severety_alert_24_red;
            // Only the row at position 1 shows the forward icon.
            if (position == 1)
                forwarded = View.VISIBLE;
        } else {
            DemoController demoController = DemoController.getInstance(context);
            // While the demo is running or paused, inactive rows keep red text and the red star
            // set at the top.
            if (demoController.isRunning() || demoController.isPaused()) {
                color = context.getColor(R.color.noticol_red);
            }
            else {
                color = context.getColor(R.color.noticol_lightgrey);
                star = R.drawable.ic_severety_alert_24_gray;
            }
        }
        super.applyRowStyle(time, title,starIcon,forwardIcon,color, star,  R.drawable.ic_forward_16px_white, forwarded);
    }

    @Override
    public void updateCount(Activity activity) {
        // Writes the pending count into alert_count; the deferrals made by handleAllNew do not
        // lower this number.
        super.setCount(activity, R.id.alert_count, AlertNotificationQueue.getInstance(context).getPendingCount());
    }
}
