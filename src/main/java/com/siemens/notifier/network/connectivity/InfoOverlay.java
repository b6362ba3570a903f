/*
 * Drives the watch screen for info-severity notifications through the InformationNotificationQueue
 * singleton, passing blue info resources to the NotificationOverlay helpers. Unlike the alert and
 * warning overlays, handling all NEW items confirms them. processNewNotification reads the stored
 * active connection type and either starts an edge connection for the item or marks it VIEWED and
 * lowers both queue counts locally. Tap and selection handling compare the queue's next id with
 * the touched item to dismiss or show the pending popup.
 */
package com.siemens.notifier.network.connectivity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.List;

/**
 * Overlay for info notifications. It reads InformationNotificationQueue and uses the blue styling.
 */
public class InfoOverlay extends  NotificationOverlay {

    public InfoOverlay(Context context) {
        super(context);
    }

    @Override
    public String getLabel(Context context, int selection, boolean isSwitchEnable) {
        // Same selection scheme as the alert overlay, but with confirm texts. Selection 0 shows a
        // toast or returns the no-notification-to-confirm text, 1 returns confirm-all, 2 only
        // shows a toast, and any other value yields null.
        switch (selection) {
            case 0:
                if (isSwitchEnable) {
                    ToastUtils.showCenteredToast(context, context.getString(R.string.no_notification_to_confirm));
                } else {
                    return context.getResources().getString(R.string.no_notification_to_confirm);
                }
                break;

            case 1:
                return context.getResources().getString(R.string.confirm_all);

            case 2:
                ToastUtils.showCenteredToast(context, context.getString(R.string.all_active_notifications_are_confirmed));
                break;
        }
        return null;
    }

    // confirm all new notifications
    @Override
    public void handleAllNew() {
        // Only NEW items are passed on. When no connection type is stored, processNewNotification
        // returns at once, so the loop changes nothing.
        NotificationQueue notification_queue = InformationNotificationQueue.getInstance(context);
        List<Notification> notificationList = notification_queue.getSortedQueue();
        for (int i = 0; i < notificationList.size(); i++) {
            Notification notification = notificationList.get(i);
            if (notification.getStatus().equals(NotificationStatus.NEW)) {
                processNewNotification(notification_queue, notification);
            }
        }
    }

    @Override
    public void setupIcons(Activity activity) {
        super.setIconButtons(R.drawable.ic_severety_alert_24_red, R.drawable.ic_severety_warning_24, R.drawable.ic_severety_info_24, activity);
    }

    @Override
    public void setupStyle(Activity activity, int status) {
        // The status argument is not read, so the home forward icon is always hidden for info.
        super.applyBackground(R.drawable.outer_circle_blue, R.drawable.inner_circle_blue, R.color.noticol_blue, R.drawable.ic_severety_info_outline_24, View.VISIBLE, activity, R.drawable.ic_forward_16px_white, View.GONE);
    }

    @Override
    public void showPendingPopup(Activity activity, int unusedColor, int unusedNotificationIcon, int unusedBackgroundColor) {
        // The int arguments are ignored; the popup always gets the info semicircle, the black info
        // icon and the blue background.
        super.showPendingPopup(activity, R.drawable.semicircle_info, R.drawable.ic_severety_info_24_black, R.color.noticol_blue);
    }

    @Override
    public void onNotificationTapped(Activity activity, String id) {
        NotificationQueue queue = InformationNotificationQueue.getInstance(context);
        String latest_notification_id = queue.getNextNotificationId();

        // Unlike the alert and warning overlays there is no sortIndex check, so tapping the
        // queue's next info item always dismisses the popup.
        if(latest_notification_id != null && latest_notification_id.equals(id)) {
            super.dismissPopup(activity);
        }
        else if (latest_notification_id != null && !latest_notification_id.equals(NotificationRouter.getCurrentId())) {
            // A next item exists that the router does not hold as current, so the popup is shown
            // for it.
            super.showPendingPopup(activity, R.drawable.semicircle_info, R.drawable.ic_severety_info_24_black, R.color.noticol_blue);
        } else {
            Logger.log("SonarQube_Log", "showOverlayBasedOnNotificationType No need to implementation here as per current requirements");
        }
    }

    @Override
    public void onNotificationSelected(Activity activity, List<Notification> queue, int position) {
        NotificationQueue notification_queue = InformationNotificationQueue.getInstance(context);
        // The next id is compared with the selected item's notificationId.
        if(notification_queue.getNextNotificationId() != null && notification_queue.getNextNotificationId().equals(queue.get(position).notificationId)) {
            // Selecting the queue's next item hides the popup; any other row shows it.
            super.dismissPopup(activity);
        }
        else
            super.showPendingPopup(activity, R.drawable.semicircle_info, R.drawable.ic_severety_info_24_black, R.color.noticol_blue);
    }

    @Override
    public void setIconTint(ImageView imageView) {
        // Sets the filled info icon on the given view.
        super.setIcon(R.drawable.ic_severety_info_24, imageView);
    }

    @Override
    public void applyCountStyle(TextView count, ImageView icon, TextView label) {
        // Shows the unviewed count, with the confirm-all label from getLabel(1, false).
        super.setCounts(R.drawable.ic_severety_info_24, count, icon, label,  InformationNotificationQueue.getInstance(context).getUnviewedCount());
    }

    @Override
    public void applyRowState(TextView time, TextView title, ImageView starIcon, ImageView forwardIcon, Context context, Notification item, int position) {
        int color, star = R.drawable.ic_severety_info_24, forwarded = 0;
        // && binds tighter than ||, so a row greys out either when it was taken over as
        // "ACCEPTED_BY_ME" or when its status is VIEWED, RESOLVED or DELETED. Example: takenOverBy
        // null with status VIEWED gives grey text and the gray info icon.
        if(item.getTakenOverBy() != null && item.getTakenOverBy().equals("ACCEPTED_BY_ME") || (item.getStatus() != null && (item.getStatus().equals(NotificationStatus.VIEWED) || (NotificationStatus.RESOLVED == item.getStatus()) ||  NotificationStatus.DELETED == item.getStatus()))) {
            color = context.getColor(R.color.noticol_lightgrey);
            star = R.drawable.ic_severety_info_24_gray;
            // The forward image is set in the grey case, but applyRowStyle receives View.GONE, so
            // the image stays hidden. In the blue case forwarded stays 0.
            forwarded = R.drawable.ic_forward_16px_white;
        }
        else
            color = context.getColor(R.color.noticol_blue);
        super.applyRowStyle(time, title,starIcon,forwardIcon,color, star,  forwarded, View.GONE);
    }

    @Override
    public void updateCount(Activity activity) {
        // Writes the pending count into info_count. A local confirm lowers this number; the edge
        // path does not change it here.
        super.setCount(activity, R.id.info_count, InformationNotificationQueue.getInstance(context).getPendingCount());
    }

    public void processNewNotification(NotificationQueue queue, Notification notification) {
        // The active connection type is read from preferences on every call.
        NotifierPreferences perSavedPref = new NotifierPreferences(context);
        String conntype = perSavedPref.getString("ACTIVE_CONNECTION_TYPE");
        // Null or empty means no connection is recorded, so the notification stays NEW and both
        // counts are unchanged.
        if (conntype == null || conntype.isEmpty()) {
            return;
        }
        // The stored text must be a ConnectionType constant name; otherwise valueOf throws
        // IllegalArgumentException.
        if (ConnectionType.valueOf(conntype) == ConnectionType.EDGE) {
            // On the edge path this method changes neither the status nor the counts. The factory
            // builds a service from the notification id, and connect() runs only when a service is
            // returned.
            EdgeServiceBase edgeService = EdgeFactory.createConnection(8, notification.notificationId, null, context);
            if (edgeService != null)
                edgeService.connect();
        } else {
            // Any other connection type confirms locally: the status becomes VIEWED, and the
            // pending and unviewed counts each drop by one.
            notification.setStatus(NotificationStatus.VIEWED);
            queue.decrementPendingCount();
            queue.decrementUnviewedCount();
        }
    }
}
