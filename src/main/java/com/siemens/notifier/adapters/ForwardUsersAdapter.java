/*
 * Lists the watches a notification can be forwarded to in one-line rows showing each StringPair's
 * first value, and turns a tap into a callback with the row's position. The click listener is
 * attached once per holder and reads the holder's position at tap time, so it stays correct after
 * rows are recycled or moved. Taps are dropped while the public connected flag is false, and the
 * flag is read on each tap, so changing it takes effect without rebinding.
 */
package com.siemens.notifier.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.callback.ViewClickCallback;
import com.siemens.notifier.connectivity.StringPair;

import java.util.List;

/**
 * The watches a notification can be forwarded to, by nick name (the pair's first); a tap reports
 * the row's position.
 */
public class ForwardUsersAdapter extends RecyclerView.Adapter<ForwardUsersAdapter.UserViewHolder> {
    private final List<StringPair> users;
    private final ViewClickCallback itemClickListener;
    private final LayoutInflater inflater;
    // Kept in step with the connection by the list screen; a watch is picked only while connected.
    public boolean connected;

    public ForwardUsersAdapter(Context context, List<StringPair> users, ViewClickCallback listener) {
        this.users = users;
        this.itemClickListener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        final UserViewHolder holder = new UserViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is
                    // being removed or before layout, and that value reaches the callback
                    // unchanged.
                    itemClickListener.onViewClick(v, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // Only the pair's first string is shown; this adapter never reads the second.
        holder.name.setText(users.get(position).getFirst());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;

        UserViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
            // light on the watch's black screen
            name.setTextColor(Color.WHITE);
        }
    }
}
