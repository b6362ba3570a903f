package com.siemens.notifier.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.siemens.notifier.R;

/**
 * Second step of the notification settings: how notifications arrive once the connection is set.
 */
public class NotificationSettingsSecondStepFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getContext());
        textView.setPadding(32, 24, 32, 24);
        textView.setText(R.string.notification_settings_second_step);
        return textView;
    }
}
