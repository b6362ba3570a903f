package com.siemens.notifier.connectivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.dialog.DialogFactory;

import javax.inject.Inject;

/**
 * Wraps a dialog with a title, a description and agree and disagree buttons.
 */
public class DemoPopup {
    public DialogFactory presenter;  // Reference to the dialog presenter

    // Views
    FloatingActionButton agreeButton, disagreeButton;  // UI buttons
    TextView descriptionView;  // Demo description TextView
    private Dialog dialog;  // Dialog object
    private TextView titleView;  // Title TextView
    private Context context;  // Context

    @Inject
    public DemoPopup(Context context, DialogFactory presenter) {
        this.context = context;
        this.presenter = presenter;
    }


    private void bindViews() {
        titleView = (TextView) dialog.findViewById(R.id.popup_title);
        agreeButton = (FloatingActionButton) dialog.findViewById(R.id.popup_agree);
        disagreeButton = (FloatingActionButton) dialog.findViewById(R.id.popup_disagree);
        descriptionView = (TextView) dialog.findViewById(R.id.demo_popup_text);
    }

    // Create the dialog
    public Dialog createDialog(Activity activity) {
        dialog = presenter.createDialog(activity);
        // The layout must be set before bindViews, because findViewById searches the content set
        // here.
        dialog.setContentView(R.layout.custom_layout);
        bindViews();
        // Back press and outside taps do not close the dialog, so closing it is left to dismiss()
        // and the button listeners.
        dialog.setCancelable(false);
        return dialog;
    }

    // Dismiss the dialog
    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    // Set the title of the dialog
    public void setTitle(int titleId) {
        if (titleView != null) titleView.setText(context.getResources().getString(titleId));
    }

    // Set the click listener of the agree button
    public void setAgreeListener(View.OnClickListener onclick) {
        if (agreeButton != null) agreeButton.setOnClickListener(onclick);
    }

    // Show the dialog
    public void show() {
        if (dialog != null) dialog.show();
    }

    // Set the description of the demo
    public void setDescription(int descriptionId) {
        if (descriptionView != null)
            descriptionView.setText(context.getResources().getString(descriptionId));
    }

    // Set the click listener of the disagree button
    public void setDisagreeListener(View.OnClickListener onClick) {
        if (disagreeButton != null) disagreeButton.setOnClickListener(onClick);
    }
}
