/*
 * A RecyclerView whose PagerSnapHelper makes each fling or drag settle on one item; when scrolling
 * stops, it hands the settled position and the notification list to PopupPresenter. bindAdapter
 * must run before paging works, since it sets the activity, the list and the snap helper.
 * setListView only swaps the list that later popups read.
 */
package com.siemens.notifier.util.viewpager;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.siemens.notifier.connectivity.PopupPresenter;
import com.siemens.notifier.model.notification.Notification;

import java.util.List;

/**
 * A list that snaps to one notification per page. When a swipe settles on a page, the popup for
 * that page is re-checked, as rotary scrolling does in the overview.
 */
public class RecyclerViewPager extends RecyclerView {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private List<Notification> notifications;
    private Activity activity;

    public RecyclerViewPager(Context context) {
        super(context);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindAdapter(Adapter adapter, List<Notification> notifications, Activity activity) {
        this.notifications = notifications;
        this.activity = activity;
        setAdapter(adapter);
        // The snap helper installs itself as the fling listener and fails if another is already
        // set, so any earlier one is cleared first.
        setOnFlingListener(null);
        snapHelper.attachToRecyclerView(this);
    }

    public void setListView(List<Notification> notifications) {
        this.notifications = notifications;
    }

    /**
     * The page shown, or -1 when no page is laid out.
     */
    public int getCurrentPosition() {
        LayoutManager layoutManager = getLayoutManager();
        // findSnapView picks the child nearest the snap point; with no layout manager or no
        // children, the result is -1.
        View page = layoutManager != null ? snapHelper.findSnapView(layoutManager) : null;
        return page != null ? getChildAdapterPosition(page) : -1;
    }

    public void scrollToPage(int position) {
        scrollToPosition(position);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        int position = getCurrentPosition();
        // Only the idle state triggers a popup, so a swipe still in motion never does, and the -1
        // of an unsettled pager is skipped.
        if (state == SCROLL_STATE_IDLE && activity != null && notifications != null && position >= 0) {
            new PopupPresenter(activity, notifications, position).showPopupIfNeeded();
        }
    }
}
