/*
 * Shows a settings list whose row 0 displays the selected reconnect timeout and whose row 1 holds
 * a switch for vibrating on Wi-Fi loss. Row clicks go to the ViewClickCallback with the row's
 * current adapter position. Toggling the switch writes VIBRATE_FOR_WIFI and, only when the value
 * changes, cancels the ReconnectManager timer or restarts it from the local or edge connection's
 * timer. Rows past index 1 get only their title.
 */
package com.siemens.notifier.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.callback.ViewClickCallback;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ReconnectManager;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.List;

public class WifiSettingsAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{
    private List<ReconnectionItem> items;
    private ViewClickCallback itemClickListener;
    private Context context;
    /**
     * Singleton whose running timer and remaining time feed the reconnect timer restart.
     */
    private LocalConnectionManager connectionManager;
    private LayoutInflater inflater;

    public WifiSettingsAdapter(Context mContext, List<ReconnectionItem> mItems, ViewClickCallback listener) {
        items = mItems;
        context = mContext;
        itemClickListener = listener;
        inflater = LayoutInflater.from(mContext);
        connectionManager = LocalConnectionManager.getInstance(mContext);
    }

    /**
     * Only position 1 reacts; a null switch gets no listener. bindVibrateRow sets the checked
     * state after this is attached, and the resulting write stores the same value, so no timer
     * changes.
     */
    private void setVibrateSwitchListener(Switch mDozeSwitch, final Context mContext, final int mPos, final NotifierPreferences prefs){
        if (mDozeSwitch != null) {
            mDozeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mPos == 1) {
                        setVibrateForWifi(prefs, mContext, isChecked);
                    }
                }
            });
        }
    }

    private void restartWifiLossTimer(NotifierPreferences prefs, Context mContext){
        EdgeConnectionManager edgeManager = EdgeConnectionManager.getInstance(mContext);
        Logger.log("wifi_log", "setListener restartWiFiLossVibrationTimer:  ");
        // A stored radio id of 0 means the full reconnect interval is used; any other id uses the
        // connection's remaining time.
        int selectedReconnectionWiFiId = prefs.getReconnectionTimeout("RECONNECT_SELECTED_RADIO_BUTTON_ID");
        long wiFiLossTimeout = 0;
        ReconnectManager reconnectManager = ReconnectManager.getInstance(mContext);

        // The local connection is checked first and the edge connection second; if both timers
        // run, the reconnect timer is started twice and the edge value is applied last.
        if (connectionManager.isTimerRunning()) {
            if(selectedReconnectionWiFiId == 0){
                wiFiLossTimeout = reconnectManager.getReconnectIntervalMs();
            }else{
                wiFiLossTimeout = connectionManager.getRemainingTime();
            }
            // A zero remaining time or disabled vibration starts nothing.
            if (wiFiLossTimeout > 0L && reconnectManager.shouldVibrateForWifi()) {
                reconnectManager.startReconnectTimer(wiFiLossTimeout);
            }
        }

        if (edgeManager.isTimerRunning()) {
            if(selectedReconnectionWiFiId == 0){
                wiFiLossTimeout = reconnectManager.getReconnectIntervalMs();
            }else{
                wiFiLossTimeout = edgeManager.getRemainingTime();
            }
            if (wiFiLossTimeout > 0L && reconnectManager.shouldVibrateForWifi()) {
                reconnectManager.startReconnectTimer(wiFiLossTimeout);
            }
        }
    }

    private void setVibrateForWifi(NotifierPreferences prefs, final Context mContext, boolean isChecked) {
        boolean hasChanged = false;
        // The old value is read before the new one is written, so the comparison below sees the
        // real change.
        boolean mCurrent = prefs.getBoolean("VIBRATE_FOR_WIFI");

        ReconnectManager reconnectManager = ReconnectManager.getInstance(mContext);
        prefs.setBoolean("VIBRATE_FOR_WIFI", Boolean.valueOf(isChecked));
        if (mCurrent != isChecked) {
            hasChanged = true;
        }
        if (hasChanged) {
            // Turning vibration off cancels at once; turning it on restarts only when no reconnect
            // timer is already running.
            if (!isChecked) {
                reconnectManager.cancelTimer();
            } else if (!reconnectManager.isTimerRunning()) {
                restartWifiLossTimer(prefs,mContext);
            }
        }
    }



    private void bindReconnectRow(NotifierPreferences prefs, WifiSettingsViewHolder holder){
        // The reconnect row shows icon and title and hides the switch.
        setRowVisibility(holder.dozeSwitch, View.GONE, holder.submenuIcon, View.VISIBLE, holder.submenuTitle, View.VISIBLE);

        holder.submenuIcon.setImageDrawable(context.getResources().getDrawable(com.siemens.notifier.R.drawable.ic_reconnect_24_petrol, null));

        if(prefs != null) {
            int reconnectionWiFiId = prefs.getReconnectionTimeout("RECONNECT_SELECTED_RADIO_BUTTON_ID");
            // The stored id indexes the timeout string array, so it must lie within that array; an
            // empty entry falls back to the min2 string.
            String reconnectionText = context.getResources().getStringArray(com.siemens.notifier.R.array.reconnect_timeout_array)[reconnectionWiFiId];
            if (reconnectionText.isEmpty()) {
                reconnectionText = context.getString(com.siemens.notifier.R.string.min2);
            }
            holder.submenuTitle.setText(reconnectionText);
        }
    }

    private void bindVibrateRow(NotifierPreferences prefs,WifiSettingsViewHolder holder, int pos){
        if(holder.dozeSwitch != null) {
            setRowVisibility(holder.dozeSwitch, View.VISIBLE, holder.submenuIcon, View.GONE, holder.submenuTitle, View.GONE);
            setVibrateSwitchListener(holder.dozeSwitch, context, pos, prefs);

            // Null preferences leave the switch unchecked.
            if (prefs != null && prefs.getBoolean("VIBRATE_FOR_WIFI")) {
                holder.dozeSwitch.setChecked(true);
            } else {
                holder.dozeSwitch.setChecked(false);
            }
        }
    }

    //Setting visibility of the switch, icon and title of a row
    void setRowVisibility(Switch dozeSwitch,int switchVisibility, ImageView submenuIcon,int imageVisibility, TextView submenuTitle, int textVisibility){
        // All three views must be non-null.
        dozeSwitch.setVisibility(switchVisibility);
        submenuIcon.setVisibility(imageVisibility);
        submenuTitle.setVisibility(textVisibility);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only WifiSettingsViewHolder.
        WifiSettingsViewHolder WSholder = (WifiSettingsViewHolder) holder;
        Logger.log("wifi_log", "onBindViewHolder ");
        WSholder.submenuHolder.setVisibility(View.VISIBLE);
        ReconnectionItem item = items.get(position);
        WSholder.keepConnectionText.setText(item.getTitle());
        // Preferences are created anew on each bind, so each row reads current stored values.
        NotifierPreferences prefs = new NotifierPreferences(context);
        // Any position other than 0 or 1 keeps only the title set above.
        switch (position){
            case 0:
                WSholder.submenuIcon.setImageDrawable(context.getResources().getDrawable(com.siemens.notifier.R.drawable.ic_reconnect_24_petrol, null));

                bindReconnectRow(prefs,WSholder);

                break;
            case 1:
                bindVibrateRow(prefs,WSholder,position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(com.siemens.notifier.R.layout.wearable_watch_settings_item_layout, parent, false);
        WifiSettingsViewHolder holder = new WifiSettingsViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows moved rows; RecyclerView
                // reports NO_POSITION (-1) for a holder no longer bound.
                itemClickListener.onViewClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }


    /**
     * Row views are looked up once; the switch may be absent from the layout, which bindVibrateRow
     * checks.
     */
    private static class WifiSettingsViewHolder extends RecyclerView.ViewHolder{
        private TextView keepConnectionText;
        private LinearLayout submenuHolder;
        private ImageView submenuIcon;
        private TextView submenuTitle;
        private Switch dozeSwitch;

        public WifiSettingsViewHolder(View itemView) {
            super(itemView);

            keepConnectionText = itemView.findViewById(R.id.keep_connection_text);
            dozeSwitch = itemView.findViewById(R.id.doze_mode_switch);
            submenuTitle = itemView.findViewById(R.id.submenu_title);
            submenuHolder = itemView.findViewById(R.id.submenu_item_holder);
            submenuIcon = itemView.findViewById(R.id.submenu_icon);
        }
    }
}
