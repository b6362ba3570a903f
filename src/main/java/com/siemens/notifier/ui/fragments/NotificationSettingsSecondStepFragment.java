/*
 * Returns one padded text view that, when tapped, starts NotificationFilterOptionsActivity from
 * the current context; nothing is stored and the fragment holds no state.
 */
package com.siemens.notifier.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.siemens.notifier.R;
import com.siemens.notifier.ui.activities.NotificationFilterOptionsActivity;

/**
 * Second step of the notification settings: the list settings (severity filter) of the
 * notification list.
 */
public class NotificationSettingsSecondStepFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getContext());
        // The padding is on the text view itself, so the whole padded area counts as the tap
        // target.
        textView.setPadding(32, 24, 32, 24);
        textView.setText(R.string.list_settings);
        textView.setOnClickListener(v -> startActivity(new Intent(getContext(), NotificationFilterOptionsActivity.class)));
        return textView;
    }
}
