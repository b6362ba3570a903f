/*
 * Shows the settings as a plain list and routes each tap to a screen. The connection entry picks a
 * detail activity from the stored connection type, and the password entry places
 * PasswordSetupFragment in a pane of BaseActivity. The other entries start activities. SETTINGS
 * supplies both the row titles and, by position, the string id that onSettingSelected compares, so
 * its order is the list order. onResume opens the connection screen once when the arguments carry
 * OPEN_CONNECTION_DETAILS_ACTIVITY.
 */
package com.siemens.notifier.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.siemens.notifier.R;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.ui.activities.BaseActivity;
import com.siemens.notifier.ui.activities.ConnectedDetailsActivity;
import com.siemens.notifier.ui.activities.ConnectionTypesActivity;
import com.siemens.notifier.ui.activities.EdgeConnectedDeviceDetailsActivity;
import com.siemens.notifier.ui.activities.LegalActivity;
import com.siemens.notifier.ui.activities.MindsphereConnectionDetailActivity;
import com.siemens.notifier.ui.activities.NotificationSettingsActivity;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;

/**
 * The settings tab: the connection (its details once connected, otherwise the connection types),
 * the app password, the notification settings and the legal texts.
 */
public class SettingsFragment extends Fragment {

    /**
     * String resource ids also serve as keys: row 2 shows list_settings, and a tap on it passes
     * that same id to onSettingSelected.
     */
    private static final int[] SETTINGS = {R.string.connection, R.string.app_password,
            R.string.list_settings, R.string.legal};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        String[] titles = new String[SETTINGS.length];
        for (int i = 0; i < SETTINGS.length; i++) {
            titles[i] = getString(SETTINGS[i]);
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
        // position indexes SETTINGS directly, which works because titles was filled in the same
        // order.
        listView.setOnItemClickListener((parent, view, position, id) -> onSettingSelected(SETTINGS[position]));
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        // A tap on the connection-lost notification opens the connection details once.
        if (arguments != null && arguments.getBoolean("OPEN_CONNECTION_DETAILS_ACTIVITY")) {
            // Removing the flag from the arguments bundle, which the fragment keeps, stops later
            // onResume calls from opening the screen again.
            arguments.remove("OPEN_CONNECTION_DETAILS_ACTIVITY");
            openConnection();
        }
    }

    private void onSettingSelected(int setting) {
        if (setting == R.string.connection) {
            openConnection();
        } else if (setting == R.string.app_password) {
            // Outside a BaseActivity the tap does nothing.
            if (getActivity() instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) getActivity();
                PasswordSetupFragment passwordSetupFragment = new PasswordSetupFragment();
                // In two-pane layouts the form goes to the right pane, otherwise to the left one,
                // under the tag passwordSetup either way.
                if (baseActivity.isTwoPane()) {
                    baseActivity.setRightFragment(passwordSetupFragment, "passwordSetup");
                } else {
                    baseActivity.setLeftFragment(passwordSetupFragment, "passwordSetup");
                }
            }
        } else if (setting == R.string.list_settings) {
            startActivity(new Intent(getContext(), NotificationSettingsActivity.class));
        } else {
            startActivity(new Intent(getContext(), LegalActivity.class));
        }
    }

    private void openConnection() {
        // A new store is read on each call, so a type changed elsewhere is seen at once; for
        // example, a type removed at logout reads as NONE.
        ConnectionType connectionType = new ConnectionTypeStore(requireContext().getApplicationContext()).getConnectionType();
        Class<?> screen;
        if (connectionType == ConnectionType.LOCAL) {
            screen = ConnectedDetailsActivity.class;
        } else if (connectionType == ConnectionType.EDGE) {
            screen = EdgeConnectedDeviceDetailsActivity.class;
        } else if (connectionType == ConnectionType.MINDSPHERE) {
            screen = MindsphereConnectionDetailActivity.class;
        } else {
            screen = ConnectionTypesActivity.class;
        }
        startActivity(new Intent(getContext(), screen));
    }
}
