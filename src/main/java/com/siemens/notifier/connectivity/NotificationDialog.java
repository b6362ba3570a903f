/*
 * Shows a blocking dialog with agree and disagree buttons for pending notifications of one
 * severity, or only a label when nothing is unviewed. showNotification asks NotificationRouter for
 * the queue of that severity and passes it to showOrUpdate, which opens the dialog only when the
 * unviewed count is above zero. showDialog inflates the layout and binds its views into fields.
 * updateDialog and setBulkItemsVisibility work on those fields, so they need a dialog to have been
 * shown first. Agreeing dismisses the dialog and starts a BulkActionTask with the overlay for that
 * severity.
 */
package com.siemens.notifier.connectivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.cleanup.BulkActionTask;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.network.connectivity.AlertOverlay;
import com.siemens.notifier.network.connectivity.InfoOverlay;
import com.siemens.notifier.network.connectivity.NotificationOverlay;
import com.siemens.notifier.network.connectivity.WarningOverlay;

/**
 * Single shared dialog controller; the context from the first getInstance call is kept for its
 * whole lifetime, and each call passes the activity that later dialogs are built on.
 */
public class NotificationDialog {

    Context context;
    Activity activity;

    private Dialog dialog;

    private static NotificationDialog instance;

    FloatingActionButton agreeButton;
    TextView acceptDeferText;
    FloatingActionButton disagreeButton;
    TextView deferCountText;
    TextView demoPopupText;
    ImageView acceptDeferImage;
    LinearLayout deferCountLayout;


    private NotificationDialog(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public static NotificationDialog getInstance(Context context, Activity activity) {
        if (instance == null) {
            instance = new NotificationDialog(context, activity);
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * The agree button is a floating action button, so it is toggled with hide and show rather
     * than setVisibility. Passing View.INVISIBLE for it only logs and changes nothing, while the
     * count and text views take the given values directly.
     */
    private void setBulkItemsVisibility(int agreeVisibility, int countVisibility, int textVisibility) {
        if (agreeVisibility == View.GONE) {
            agreeButton.hide();
        } else if (agreeVisibility == View.VISIBLE) {
            agreeButton.show();
        } else {
            Logger.log("SonarQube_Log", "changeBulkNotificationDialogItemsVisibility No need to implementation here as per current requirements");
        }

        this.deferCountText.setVisibility(countVisibility);
        this.acceptDeferText.setVisibility(textVisibility);

    }

    /**
     * Example: an unviewed count of 0 lets the overlay produce its label for count 0, and no
     * dialog opens; a count of 3 goes on to showDialog.
     */
    private void showOrUpdate(NotificationQueue queue, Severity severity) {
        int queueSize = queue.getUnviewedCount();

        if (queueSize == 0) {
            NotificationOverlay overlay = createView(severity, context);
            overlay.getLabel(context, 0, true);
        } else {
            showDialog(queue, severity);
        }
    }

    private void showDialog(NotificationQueue queue, Severity severity) {
        // Only one dialog exists at a time; a second call while one is up returns early and keeps
        // the existing views and click handlers.
        if (isDialogShowing()) {
            return;
        }
        this.dialog = new Dialog(this.activity);
        this.dialog.setContentView(R.layout.custom_layout);
        // Because the dialog is not cancelable, the back key and outside touches cannot close it;
        // only the two buttons can.
        this.dialog.setCancelable(false);

        this.dialog.show();

        // Each new dialog rebinds these fields, replacing any views kept from an earlier dialog.
        deferCountLayout = this.dialog.findViewById(R.id.acceptdefernotificationcount_linearlayout);
        this.deferCountLayout.setVisibility(View.VISIBLE);
        disagreeButton = this.dialog.findViewById(R.id.popup_disagree);
        agreeButton = this.dialog.findViewById(R.id.popup_agree);
        deferCountText = this.dialog.findViewById(R.id.acceptdefernotificationcount_textview);
        acceptDeferImage = this.dialog.findViewById(R.id.acceptdefernotification_imageview);
        demoPopupText = this.dialog.findViewById(R.id.demo_popup_text);
        acceptDeferText = this.dialog.findViewById(R.id.accept_defer_notification_text);

        // The overlay is captured so the agree handler acts for this dialog's severity.
        final NotificationOverlay overlay = createView(severity, context);

        overlay.applyCountStyle(deferCountText, acceptDeferImage, demoPopupText);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then runs the bulk action.
                dialog.dismiss();
                new BulkActionTask(context, overlay).execute();
            }
        });
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagree only closes the dialog; no bulk action runs.
                dismissDialog();
            }
        });

    }

    /**
     * Maps each of the three listed severities to its overlay type; any other value returns null.
     */
    public NotificationOverlay createView(Severity severity, Context context) {
        NotificationOverlay overlay = null;
        switch (severity) {
            case ALERT:
                overlay = new AlertOverlay(context);
                break;
            case WARNING:
                overlay = new WarningOverlay(context);
                break;
            case INFORMATION:
                overlay = new InfoOverlay(context);
                break;

        }
        return overlay;
    }

    public void showNotification(Severity severity) {
        NotificationQueue queue = NotificationRouter.handlerFor(severity, context);
        showOrUpdate(queue, severity);
    }


    public boolean isDialogShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    public void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    /**
     * Picks the state by the pending count but displays the unviewed count. Example: a pending
     * count of 0 hides the agree button, count and text, and sets the label for 0. A pending count
     * of 5 with 2 unviewed shows all three, sets the label for 1 and shows the number 2.
     */
    public void updateDialog(Severity severity) {
        //fetch data
        NotificationOverlay overlay = this.createView(severity, context);
        NotificationQueue queue = NotificationRouter.handlerFor(severity, context);
        if (queue.getPendingCount() == 0) {
            setBulkItemsVisibility(View.GONE, View.GONE, View.GONE);
            overlay.setLabelText(demoPopupText, 0, false);
        } else {
            setBulkItemsVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE);
            overlay.setLabelText(demoPopupText, 1, false);
            overlay.setNumber(deferCountText, queue.getUnviewedCount());
        }
    }

}
