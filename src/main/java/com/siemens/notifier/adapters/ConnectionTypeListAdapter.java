/*
 * Binds connection type rows by letting MenuAdapter fill the menu row first, then showing its
 * submenu_title view with the type's description.
 */
package com.siemens.notifier.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.siemens.notifier.R;
import com.siemens.notifier.callback.ViewClickCallback;

import java.util.List;

/**
 * Connection type rows: the menu row with the type's description under it.
 */
public class ConnectionTypeListAdapter extends MenuAdapter {
    private final List<ConnectionTypeItem> types;

    public ConnectionTypeListAdapter(Context context, List<ConnectionTypeItem> types, ViewClickCallback listener) {
        super(context, types, listener);
        // Holds its own typed reference to the same list given to MenuAdapter, so descriptions are
        // read at the same position the base adapter binds.
        this.types = types;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        TextView description = holder.itemView.findViewById(R.id.submenu_title);
        // Set visible on every bind rather than relying on the layout's or a recycled row's
        // earlier state.
        description.setVisibility(View.VISIBLE);
        description.setText(types.get(position).getDescription());
    }
}
