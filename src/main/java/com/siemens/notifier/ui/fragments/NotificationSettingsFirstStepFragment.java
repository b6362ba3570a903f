/*
 * Builds a one-line screen whose text, when tapped, sends the user to the system page for this
 * app's notification settings. The layout is made in code, and the click handler calls
 * openSystemNotificationSettings, which only starts an outside activity and keeps no state.
 */
package com.siemens.notifier.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.siemens.notifier.R;

/**
 * First step of the notification settings: allow the app's notifications in the system settings.
 */
public class NotificationSettingsFirstStepFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp, so the spacing changes with screen density.
        layout.setPadding(32, 24, 32, 24);
        TextView textView = new TextView(getContext());
        textView.setText(R.string.notifications);
        textView.setOnClickListener(v -> openSystemNotificationSettings());
        layout.addView(textView);
        return layout;
    }

    private void openSystemNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The package extra tells the system which app's notification page to open.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
        startActivity(intent);
    }
}
