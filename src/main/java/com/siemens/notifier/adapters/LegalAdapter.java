/*
 * Feeds a RecyclerView with one row per string of a legal text, in list order, using the
 * platform's single-text list item layout with white text. The adapter keeps a reference to the
 * list it was given, so a change to that list shows only after its owner calls a notify method.
 */
package com.siemens.notifier.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows a legal text line by line.
 */
public class LegalAdapter extends RecyclerView.Adapter<LegalAdapter.LineViewHolder> {
    private final List<String> lines;
    private final LayoutInflater inflater;

    public LegalAdapter(List<String> lines, Context context) {
        this.lines = lines;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public LineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve.
        return new LineViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(LineViewHolder holder, int position) {
        holder.line.setText(lines.get(position));
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    static class LineViewHolder extends RecyclerView.ViewHolder {
        private final TextView line;

        LineViewHolder(View itemView) {
            super(itemView);
            line = itemView.findViewById(android.R.id.text1);
            // light on the watch's black screen
            line.setTextColor(Color.WHITE);
        }
    }
}
