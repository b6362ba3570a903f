/*
 * Binds settings rows to the shared settings-item layout, choosing the content by row position.
 * Each bind reads the stored flags through PreferenceStore or NotifierPreferences, and the live
 * Bluetooth status and Wi-Fi SSID through their helper singletons, so nothing is cached between
 * binds. refresh re-runs every bind after a setting or a radio state changes. The icon is hidden
 * in every row.
 */
package com.siemens.notifier.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.callback.ViewClickCallback;
import com.siemens.notifier.connectivity.BluetoothHelper;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.connectivity.WifiHelper;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.List;

/**
 * App settings rows: 0 reconnection, 1 keep connection, 2 Bluetooth, 3 Wi-Fi, 4 silent mode. A
 * switch row shows the stored setting, the Bluetooth and Wi-Fi rows show the current state (the
 * screen refreshes them when either changes); a tap on any row reports its position, and the
 * setting is changed on the screen that opens.
 */
public class SettingsListAdapter extends RecyclerView.Adapter<SettingsListAdapter.SettingsViewHolder> {
    /**
     * The meaning of a row comes from its position, not from the item, so the list must keep the
     * order given in the class comment; reordering it would show the wrong setting or state.
     */
    private final List<ReconnectionItem> items;
    private final ViewClickCallback itemClickListener;
    private final Context context;
    private final LayoutInflater inflater;

    public SettingsListAdapter(Context context, List<ReconnectionItem> items, ViewClickCallback listener) {
        this.items = items;
        this.context = context;
        this.itemClickListener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.wearable_watch_settings_item_layout, parent, false);
        final SettingsViewHolder holder = new SettingsViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position is read at click time, so a recycled holder reports the row
                // it currently shows.
                itemClickListener.onViewClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SettingsViewHolder holder, int position) {
        ReconnectionItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // Visibility is set on every bind because holders are recycled between switch rows and
        // plain rows.
        boolean isSwitchRow = item.getId() == R.id.doze_mode_switch;
        holder.settingSwitch.setVisibility(isSwitchRow ? View.VISIBLE : View.GONE);
        if (isSwitchRow) {
            // Any switch row other than position 1 shows SILENT_MODE_FLAG.
            holder.settingSwitch.setChecked(position == 1
                    ? new PreferenceStore(context).isKeepConnectionEnabled()
                    : new NotifierPreferences(context).getBoolean("SILENT_MODE_FLAG"));
        }
        // The SSID needs the location permission, whose grant also refreshes the list.
        String state = position == 2 ? BluetoothHelper.getInstance(context).getBluetoothStatus()
                : position == 3 ? WifiHelper.getInstance(context).getSsid() : null;
        // A null state hides the text, so every row except 2 and 3 drops a state left by a
        // recycled holder, and setText(null) clears it.
        holder.state.setVisibility(state != null ? View.VISIBLE : View.GONE);
        holder.state.setText(state);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SettingsViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final Switch settingSwitch;
        private final TextView state;

        SettingsViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.keep_connection_text);
            settingSwitch = itemView.findViewById(R.id.doze_mode_switch);
            // The switch only shows the setting; the row's tap opens its screen.
            settingSwitch.setClickable(false);
            itemView.findViewById(R.id.submenu_icon).setVisibility(View.GONE);
            state = itemView.findViewById(R.id.submenu_title);
        }
    }
}
