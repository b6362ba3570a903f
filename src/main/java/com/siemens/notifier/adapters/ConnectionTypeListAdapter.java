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
 * Connection type rows with an icon, a name and a description; a tap reports the row's position.
 */
public class ConnectionTypeListAdapter extends RecyclerView.Adapter<ConnectionTypeListAdapter.TypeViewHolder> {
    private final List<ConnectionTypeItem> items;
    private final ViewClickCallback itemClickListener;
    private final LayoutInflater inflater;

    public ConnectionTypeListAdapter(Context context, List<ConnectionTypeItem> items, ViewClickCallback listener) {
        this.items = items;
        this.itemClickListener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.wearable_watch_settings_item_layout, parent, false);
        final TypeViewHolder holder = new TypeViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onViewClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {
        ConnectionTypeItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.icon.setImageResource(item.getIcon());
        holder.description.setText(item.getDescription());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TypeViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView icon;
        private final TextView description;

        TypeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.keep_connection_text);
            icon = itemView.findViewById(R.id.submenu_icon);
            itemView.findViewById(R.id.doze_mode_switch).setVisibility(View.GONE);
            description = itemView.findViewById(R.id.submenu_title);
        }
    }
}
