/*
 * Binds menu entries to rows of the shared settings-item layout, showing each entry's icon and
 * title and hiding that layout's switch and secondary text. Each row gets one click listener when
 * its holder is created. The listener reports the clicked view and the holder's current adapter
 * position to the ViewClickCallback, and the caller maps that position back to its own list.
 * refresh redraws every row after the caller changes the list in place.
 */
package com.siemens.notifier.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.callback.ViewClickCallback;

import java.util.List;

/**
 * Menu rows with an icon and a title; a tap reports the row's position.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    /**
     * Read on every bind and count call; the adapter itself never changes it.
     */
    private final List<? extends MenuItem> items;
    private final ViewClickCallback itemClickListener;
    private final LayoutInflater inflater;

    public MenuAdapter(Context context, List<? extends MenuItem> items, ViewClickCallback listener) {
        this.items = items;
        this.itemClickListener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.wearable_watch_settings_item_layout, parent, false);
        final MenuViewHolder holder = new MenuViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at creation, so a recycled
                // holder reports the row it now shows. It can be RecyclerView.NO_POSITION while an
                // adapter change is pending.
                itemClickListener.onViewClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        MenuItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.icon.setImageResource(item.getIcon());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MenuViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView icon;

        MenuViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.keep_connection_text);
            icon = itemView.findViewById(R.id.submenu_icon);
            itemView.findViewById(R.id.doze_mode_switch).setVisibility(View.GONE);
            itemView.findViewById(R.id.submenu_title).setVisibility(View.GONE);
        }
    }
}
