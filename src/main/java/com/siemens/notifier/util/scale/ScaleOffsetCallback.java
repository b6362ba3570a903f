/*
 * Shrinks each laid-out child of a wearable list by its distance from the list's vertical centre.
 */
package com.siemens.notifier.util.scale;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;

/**
 * Scale animation callback for RecyclerView
 * Scales items based on their distance to vertical center.
 */
public class ScaleOffsetCallback extends WearableLinearLayoutManager.LayoutCallback {
    private float offset;

    @Override
    public void onLayoutFinished(View child, RecyclerView rv) {
        float centerOffset = ((float) child.getHeight() / 2.0f) / (float) rv.getHeight();
        float yRelativeToCenterOffset = (child.getY() / (float) rv.getHeight()) + centerOffset;
        // Example: a list 400 high and a child 100 high at y 0 give 0.125 + 0.125 - 0.5, so offset
        // 0.375 and scale 0.625. The clamp keeps scale at least 0.35.
        offset = yRelativeToCenterOffset - 0.5f;
        offset = Math.abs(offset);
        offset = Math.min(offset, 0.65f);
        float scale = 1.0f - offset;
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
