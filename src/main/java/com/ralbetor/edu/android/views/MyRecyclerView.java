/*
 * Adds load-more to a RecyclerView. Each scroll checks whether the last rows are visible and, if
 * so, calls the listener once. It then waits until resetLoading before it can fire again.
 * setLoadComplete turns the check off when pages run out and on while more remain.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class MyRecyclerView extends RecyclerView {

    private LoadMoreListener loadMoreListener;
    /**
     * loading blocks repeat calls until resetLoading. hasMore stays false until
     * setLoadComplete(false), so nothing fires before a page reports that more exist.
     */
    private boolean loading = false, hasMore = false;
    public MyRecyclerView(Context context) {
        super(context);
        init();
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(!hasMore) return;
        // Requires a LinearLayoutManager or a subclass of it; any other manager fails this cast.
        LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
        boolean canScroll = canScrollVertically(1);
        System.out.println(canScroll + " " + lm.getItemCount() + " " + getChildCount() + " " + lm.findFirstVisibleItemPosition());
        int height = getHeight();
        int totalH = computeVerticalScrollRange();
        if(height == 0 || totalH == 0) return;
        // Content no taller than the view cannot scroll, so no load starts from it.
        if(totalH <= getHeight()) return;
        int children = lm.getItemCount();
        if(children == 0) return;

        // start loading when one of the last three items is visible
        int lastVisible = lm.findLastVisibleItemPosition();
        // With 20 items, positions 17, 18 and 19 count as the end.
        if (lastVisible >= children - 3) {
            System.out.println("load more");
            synchronized (this) {
                if (loadMoreListener != null && !loading) {
                    loading = true;
                    loadMoreListener.onLoadMore();
                }
            }
        }
    }

    public void setLoadComplete(boolean complete) {
        hasMore = !complete;
    }

    public void resetLoading() {
        loading = false;
    }

    public void setOnLoadMore(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
