/*
 * Base for the severity overlays that restyle the watch screens. Subclasses choose queue
 * singletons and resource ids and hand them to the shared helpers here, which find views by id in
 * the given activity and set backgrounds, icons, colours and counts. showPendingPopup and
 * dismissPopup toggle the pending layout and keep the stored SHOW_NOTIFICATION_POPUP_KEY flag in
 * step with it; dismissing also asks the WatchBaseActivity to refresh its connection state.
 * setCounts calls back into the subclass's getLabel. applyBackground fills all three count views
 * from the alert, warning and info queues, whichever overlay is active.
 */
package com.siemens.notifier.network.connectivity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.siemens.notifier.R;
import com.siemens.notifier.activities.WatchBaseActivity;
import com.siemens.notifier.indicator.LinesView;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.List;

public abstract class NotificationOverlay {

    /**
     * Serves resources, preferences and queue lookups; views always come from the activity passed
     * to each call.
     */
    Context context;

    public NotificationOverlay(Context context) {
        // A null argument leaves the field null.
        if (context != null) {
            this.context = context;
        }
    }
    /**
     * Returns the label for a selection index, or null. setCounts calls it with selection 1 and
     * the switch off.
     */
    public abstract String getLabel(Context context, int selection, boolean isSwitchEnable);
    public abstract void handleAllNew();
    public abstract void setupIcons(Activity activity);
    /**
     * The subclasses read this int as a status that decides whether the home forward icon is
     * visible.
     */
    public abstract void setupStyle(Activity activity, int visibility);

    public void showPendingPopup(Activity activity, int background, int imageResource, int imageBackground) {
        NotifierPreferences sharedpref = new NotifierPreferences(context);
        // The flag is stored before the layout lookup, so it becomes true even when the activity
        // has no pending layout.
        sharedpref.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", true);
        RelativeLayout pendingLayout = activity.findViewById(R.id.pendingNotificationRelativeLayout);
        // Without the pending layout nothing else changes. With it, the pending image view and the
        // wifi-or-battery layout are expected to exist too.
        if (pendingLayout != null) {
            ImageView pendingImage = activity.findViewById(R.id.pendingNotificationImageViewLayout);
            RelativeLayout wifiOrBatteryLayout = activity.findViewById(R.id.wifiorBatteryNotificationRelativeLayout);
            pendingLayout.setVisibility(View.VISIBLE);
            pendingLayout.setBackground(context.getResources().getDrawable(background, null));
            pendingImage.setImageDrawable(ContextCompat.getDrawable(context, imageResource));
            pendingImage.setBackground(context.getResources().getDrawable(imageBackground, null));
            // The wifi-or-battery layout is hidden while the pending popup is visible.
            wifiOrBatteryLayout.setVisibility(View.GONE);
        }
    }

    public abstract void onNotificationTapped(Activity activity, String notificationId);
    public abstract void onNotificationSelected(Activity activity, List<Notification> queue, int position);
    public abstract void setIconTint(ImageView imageView);

    public abstract void applyCountStyle(TextView count, ImageView icon, TextView label);

    /**
     * Does nothing by default; PlaceholderOverlay does not override it, so its rows keep whatever
     * styling they already have.
     */
    public void applyRowState(TextView time, TextView title, ImageView star, ImageView forwarded, Context context, Notification item, int visibility) {}

    public abstract void updateCount(Activity activity);

    public void applyBackground(int  in_backround, int out_backround, int color, int star, int visibility, Activity activity, int forward, int forward_visibility) {
        if (activity != null) {

            // When the activity is non-null, parent_layout, gradient_layout and the three count
            // views are used without null checks; the lines view and the two home icons are
            // optional.
            RelativeLayout relativeLayout = activity.findViewById(R.id.parent_layout);
            LinearLayout inner_layout = activity.findViewById(R.id.gradient_layout);

            LinesView linesView = activity.findViewById(R.id.lines);
            if (linesView != null) {
                linesView.invalidate();
                // The lines view is repainted in the colour resolved from the given colour
                // resource.
                linesView.setPathColor(activity.getResources().getColor(color, null));
            }

            // set background
            relativeLayout.setBackground(activity.getResources().getDrawable(in_backround, null));
            inner_layout.setBackground(activity.getResources().getDrawable(out_backround, null));

            ImageView last_recived_icon = activity.findViewById(R.id.last_received);
            ImageView star_on_homescreen = activity.findViewById(R.id.homeForwardIconImageView);

            // The received icon and the forward icon are updated only when both views are present.
            if(last_recived_icon != null && star_on_homescreen != null) {
                last_recived_icon.setBackground(ContextCompat.getDrawable(activity, star));
                last_recived_icon.setVisibility(visibility);
                star_on_homescreen.setImageResource(forward);
                star_on_homescreen.setVisibility(forward_visibility);
            }

            TextView warning_count_tv = activity.findViewById(R.id.warning_count);
            TextView info_count_tv = activity.findViewById(R.id.info_count);
            TextView alert_count_tv = activity.findViewById(R.id.alert_count);

            // The mapping is alert to AlertNotificationQueue, warning to WarningNotificationQueue and info to
            // InformationNotificationQueue. It must match each subclass's updateCount.
            NotificationQueue alert_queue = AlertNotificationQueue.getInstance(activity);
            NotificationQueue warning_queue = WarningNotificationQueue.getInstance(activity);
            NotificationQueue info_queue = InformationNotificationQueue.getInstance(activity);

            // Each count view shows its own queue's pending count; concatenating the empty string
            // turns the int into text.
            warning_count_tv.setText(warning_queue.getPendingCount() + "");
            info_count_tv.setText(info_queue.getPendingCount() + "");
            alert_count_tv.setText(alert_queue.getPendingCount() + "");
        }
    }

    public void setIconButtons(int alert, int warning, int info, Activity activity) {
        // The three views are cast to ImageButton, and their drawables are loaded through the
        // stored context.
        if (activity != null) {
            ((ImageButton) activity.findViewById(R.id.alert)).setImageDrawable(ContextCompat.getDrawable(context, alert));
            ((ImageButton) activity.findViewById(R.id.warning)).setImageDrawable(ContextCompat.getDrawable(context, warning));
            ((ImageButton) activity.findViewById(R.id.info)).setImageDrawable(ContextCompat.getDrawable(context, info));
        }
    }

    public void setIcon(int image, ImageView imageView) {
        imageView.setImageDrawable(context.getResources().getDrawable(image, null));
    }

    /**
     * The count view gets the unviewed count. The label gets getLabel(1, false), which is the
     * defer-all or confirm-all text in the severity overlays.
     */
    public void setCounts(int image, TextView count, ImageView icon, TextView label, int unviewedCount) {
        setNumber(count, unviewedCount);
        setLabelText(label, 1, false); // set it with the label text for selection 1
        count.setText(String.valueOf(unviewedCount));
        icon.setImageDrawable(ContextCompat.getDrawable(context, image));
    }

    public void setNumber(TextView textView, int number) {
        textView.setText(String.valueOf(number));
    }

    public void setLabelText(TextView textView, int txtid, boolean switchOn) {
        textView.setText(getLabel(context , txtid, switchOn));
    }

    /**
     * forwarded_visibility alone decides whether the forward image shows, whatever icon is set.
     */
    public void applyRowStyle(TextView time, TextView title, ImageView star, ImageView forwarded, int color, int star_icon, int forwarded_icon, int forwarded_visibility) {
        time.setTextColor(color);
        title.setTextColor(color);
        star.setImageResource(star_icon);
        forwarded.setImageResource(forwarded_icon);
        forwarded.setVisibility(forwarded_visibility);
    }

    public void setCount(Activity activity, int text_view, int count) {
        TextView countView = activity.findViewById(text_view);
        // A missing count view is skipped without error; a present one is made visible even when
        // the count is 0.
        if (countView != null) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(count));
        }
    }

    /**
     * The activity must be a WatchBaseActivity and must contain the pending layout. Neither is checked
     * here. The flag cleared below is the one showPendingPopup sets.
     */
    public void dismissPopup(Activity activity) {
        // hide popup
        RelativeLayout no_message = activity.findViewById(R.id.pendingNotificationRelativeLayout);
        no_message.setVisibility(View.GONE);

        // The flag is written before the cast, so it is already false if the activity turns out
        // not to be a WatchBaseActivity and the cast throws ClassCastException.
        NotifierPreferences sharedpref = new NotifierPreferences(context);
        sharedpref.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", false);
        ((WatchBaseActivity) activity).refreshConnectionState();
    }
}
