/*
 * Neutral overlay with no queue behind it. It styles the buttons in petrol outlines and the
 * background in light blue, and hides the received and forward icons. Labels, counts, rows and
 * popup handling are left untouched.
 */
package com.siemens.notifier.network.connectivity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.notifier.R;
import com.siemens.notifier.model.notification.Notification;

import java.util.List;

public class PlaceholderOverlay extends NotificationOverlay {

    public PlaceholderOverlay (Context context) {
        super(context);
    }

    @Override
    public String getLabel(Context context, int selection, boolean isSwitchEnable) {
        // Returns no label for any selection; nothing in this class calls setCounts, the helper
        // that reads it.
        return null;
    }

    @Override
    public void handleAllNew() {
    }

    @Override
    public void setupIcons(Activity activity) {
        super.setIconButtons(R.drawable.ic_severety_alert_outline_24_petrol, R.drawable.ic_severety_warning_outline_24_petrol, R.drawable.ic_severety_info_outline_24_petrol, activity);
    }

    @Override
    public void setupStyle(Activity activity, int status) {
        // Passes View.GONE for both the received icon and the forward icon, so both stay hidden;
        // the status argument is not read.
        super.applyBackground(R.drawable.outer_circle_light_blue, R.drawable.inner_circle_light_blue, R.color.noticol_petrol, R.drawable.ic_severety_info_outline_24, View.GONE, activity, R.drawable.ic_forward_16px_white, View.GONE);
    }

    @Override
    public void onNotificationTapped(Activity activity, String id) {}

    @Override
    public void onNotificationSelected(Activity activity, List<Notification> queue, int position) {}

    @Override
    public void setIconTint(ImageView imageView) {}

    @Override
    public void applyCountStyle(TextView count, ImageView icon, TextView label) {}

    @Override
    public void updateCount(Activity activity) {}
}
