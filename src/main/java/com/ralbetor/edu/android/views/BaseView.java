/*
 * Manages list pages that are plain objects, not Android views: each one inflates a layout, wires
 * an optional pull-to-refresh wrapper and an optional list, and keeps the paging state that
 * subclasses read in loadData. Selection changes, pull-to-refresh and load-more all end in
 * loadData, which subclasses override to fetch a page. The activated, selected and refreshing
 * flags act as a small state machine. refreshData sets refreshing, and a subclass calls activate
 * after a successful load to clear it, so page 1 is requested until then.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.BaseActivity;

public class BaseView {
    private Context context;
    protected String title;
    private View rootView;
    protected MyRecyclerView recyclerView;
    protected SwipeRefreshLayout refresher;
    protected boolean selected;
    /**
     * Next page number to request. Subclasses advance it after a full page and reset it to 1 on
     * refresh.
     */
    protected int page = 1;
    /**
     * Set from refreshData until activate or deactivate runs. While it is true, subclasses request
     * page 1 and clear their lists before appending.
     */
    protected boolean refreshing = false;
    /**
     * Read by the views before they show or hide the loading message; nothing sets it.
     */
    protected boolean destroyed = false;
    private int loadedCount = 0;
    private boolean activated = false;

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(@IdRes int id) {
        // Returns null before initLayout has inflated the root. The cast is unchecked, so a wrong
        // type parameter fails only where the caller assigns the result.
        if (rootView == null) {
            return null;
        } else {
            return (T)rootView.findViewById(id);
        }
    }

    protected void initLayout(@LayoutRes int id,int gridWidth) {
        // Inflated without a parent, so the caller must attach getRootView to a container, and the
        // root's own layout params are not applied here.
        rootView = LayoutInflater.from(context).inflate(id, null);
        refresher = rootView.findViewById(R.id.srl_refresher);
        if (refresher != null) {
            refresher.setColorSchemeColors(getContext().getResources().getColor(R.color.colorPrimary));
            refresher.setOnRefreshListener(() -> onPullRefresh());
        }

        recyclerView = rootView.findViewById(R.id.rv_list);
        if (recyclerView != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            // gridWidth is the span count: 1 gives a plain vertical list and 2 gives a two-column
            // grid.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), gridWidth, GridLayoutManager.VERTICAL, false));
            recyclerView.setOnLoadMore(() -> onLoadMore());
        }
    }

    private void onPullRefresh() {
        // Passes false, so subclasses treat a pull-to-refresh as an unselected load and also show
        // the activity's loading message.
        refresher.setRefreshing(true);
        refreshData(false);
    }

    private void onLoadMore() {
        loadData();
    }

    public BaseView(Context context) {
        this.context = context;
    }

    protected void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    protected void showToastRes(int text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    protected void log(String info) {
        Log.i(getClass().getName(), info);
    }

    public Context getContext() {
        return context;
    }

    public String getTitle() {
        return title;
    }

    public View getRootView() {
        return rootView;
    }

    public void onSelectedChanged(boolean selected) {
        log("onSelected " + selected);
        this.selected = selected;
        // The first selection before any successful load does a plain load, unless a refresh is
        // already under way. Once activated, it refreshes only when loadedCount is positive and
        // otherwise only records the selection.
        if (!activated && !refreshing) {
            loadData();
        } else if (loadedCount > 0) {
            refreshData(selected);
        }
    }

    public void refreshData(boolean selected) {
        log("refresh");
        this.selected = selected;
        refreshing = true;
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread. loadData then runs about 10 ms later on that thread,
        // not synchronously.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 10);
    }

    protected void loadData() {
        log("loadData");
    }

    public void activate() {
        activated = true;
        selected = false;
        refreshing = false;
    }

    protected void dismissLoading() {
        // instanceof is already false for null. The loading dialog is shown or hidden only when
        // the Context is a BaseActivity; otherwise these calls do nothing.
        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity)context).hideLoading();
        }
    }

    protected void showLoadingMessage(int msgId) {
        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity)context).showLoading(context.getString(msgId));
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Toggles the empty-list placeholder and disables pull-to-refresh while it is shown
    public void showEmpty(boolean show) {
        View noData = rootView.findViewById(R.id.ll_no_data);
        if (noData != null) {
            noData.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // refresher is used here without the null check done in initLayout, so only layouts that
        // contain srl_refresher may call this.
        refresher.setEnabled(!show);
    }

    public void deactivate() {
        // Unlike activate, this clears activated, so the next onSelectedChanged call does a plain
        // load again.
        activated = false;
        selected = false;
        refreshing = false;
    }
}
