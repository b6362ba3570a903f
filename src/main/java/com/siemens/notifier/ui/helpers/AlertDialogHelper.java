/*
 * Collects dialog settings in fields through the setters and turns them into a platform
 * AlertDialog in show(), which must come after the setters it should reflect. The built dialog is
 * kept so dismiss() and isShowing() can act on it. reset() returns every field to its starting
 * value, so one helper can be reused for a different dialog.
 */
package com.siemens.notifier.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/**
 * Phone alert dialog with a title, a message and up to two buttons. Each button runs its
 * View.OnClickListener; the dialog closes only through dismiss().
 */
public class AlertDialogHelper {

    private final Activity activity;
    /**
     * Null until show() first runs and again after reset(); isShowing reports false in both cases.
     */
    private AlertDialog dialog;
    private CharSequence title;
    private CharSequence message;
    private int titleVisibility = View.VISIBLE;
    private int iconVisibility = View.VISIBLE;
    /**
     * Zero means no button: 0 is never a valid resource id, so show() skips the button.
     */
    private int positiveText;
    private int negativeText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public AlertDialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses a dialog still showing and clears the title, message and buttons set before.
     */
    public void reset() {
        // Dismissing before the fields are cleared ensures a visible dialog is closed before its
        // reference is dropped.
        dismiss();
        dialog = null;
        title = null;
        message = null;
        titleVisibility = View.VISIBLE;
        iconVisibility = View.VISIBLE;
        positiveText = 0;
        negativeText = 0;
        positiveListener = null;
        negativeListener = null;
    }

    public void setTitle(int titleId) {
        title = activity.getString(titleId);
    }

    public void setTitle(String titleText) {
        title = titleText;
    }

    public void setMessage(int messageId) {
        message = activity.getString(messageId);
    }

    public void setMessageText(String messageText) {
        message = messageText;
    }

    public void setTitleVisibility(int visibility) {
        titleVisibility = visibility;
    }

    public void setIconVisibility(int visibility) {
        iconVisibility = visibility;
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        positiveText = textId;
        positiveListener = listener;
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        negativeText = textId;
        negativeListener = listener;
    }

    public void show() {
        // Back presses and taps outside do not close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
        // Any visibility other than VISIBLE, such as GONE or INVISIBLE, simply leaves the title
        // out.
        if (titleVisibility == View.VISIBLE && title != null) {
            builder.setTitle(title);
        }
        if (iconVisibility == View.VISIBLE) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveText != 0) {
            // Null listeners here only create the buttons; bindButton attaches the real handlers
            // later.
            builder.setPositiveButton(positiveText, null);
        }
        if (negativeText != 0) {
            builder.setNegativeButton(negativeText, null);
        }
        dialog = builder.create();
        dialog.show();
        // Set after show(): a listener on the button itself keeps the dialog open until the
        // caller dismisses it.
        bindButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE), positiveListener);
        bindButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), negativeListener);
    }

    private void bindButton(Button button, View.OnClickListener listener) {
        // A button that has text but no listener keeps the builder's own click handling.
        if (button != null && listener != null) {
            button.setOnClickListener(listener);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
