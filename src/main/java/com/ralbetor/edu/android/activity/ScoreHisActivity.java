/*
 * Lists the user's score task records in a pull-to-refresh list with a no-data view. onCreate
 * builds the views and issues the first load. A swipe sets refreshing and posts loadData, which
 * sends the request on a pool thread and passes the body to handleResult on the main thread.
 * addItems appends parsed TaskHisBean rows to the list shared with TaskHisAdapter, clearing it
 * first when the load came from a refresh.
 */
package com.ralbetor.edu.android.activity;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.TaskHisAdapter;
import com.ralbetor.edu.android.beans.TaskHisBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreHisActivity extends BaseActivity {

    private View emptyView;
    private SwipeRefreshLayout refreshLayout;
    private MyRecyclerView recyclerView;
    private TaskHisAdapter adapter;

    /**
     * Set by refresh() so that the next addItems call replaces the list instead of appending to
     * it.
     */
    private boolean refreshing = false;
    /**
     * Shared with TaskHisAdapter from construction; it is changed in place and the adapter is then
     * notified.
     */
    private List<TaskHisBean> items = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_his);
        setTitleRes(R.string.title_score_his);
        initViews();
        loadData();
    }

    private void initViews() {
        emptyView = findViewById(R.id.ll_no_data);

        refreshLayout = findViewById(R.id.srl_refresher);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                refresh();
            }
        });

        adapter = new TaskHisAdapter(this, items);
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // the first item gets a larger top gap than the dividers between items
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.top = (int) (1 * getResources().getDisplayMetrics().density + 0.5f);
                } else {
                    // At density 3 this gives (int)36.5 = 36px, against (int)3.5 = 3px for the
                    // rows after it.
                    outRect.top = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
                }
            }
        });
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    public void refresh() {
        refreshing = true;
        // Defers loadData by about 10 ms on the main looper; refreshing is already true by the
        // time the response reaches addItems.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 10);
    }

    private void loadData() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return requestData(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            // Stops the spinner and the list's loading state before parsing. When ret equals
            // NetUtil.SUCCESS_CODE, the top-level data array goes to addItems; any other ret shows
            // msg. A body that cannot be parsed throws inside the try and ends in the
            // network-failure toast.
            protected void handleResult(String s) {
                super.onPostExecute(s);
                refreshLayout.setRefreshing(false);
                recyclerView.resetLoading();
                try {
                    JSONObject json = new JSONObject(s);
                    if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        addItems(json.optJSONArray("data"));
                    } else {
                        showToast(json.getString("msg"));
                    }
                    // The empty view is updated after both a success and a server error.
                    showEmptyView(items.size() == 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastRes(R.string.error_network_fail);
                }
            }

            protected String requestData(String... strings) {
                Map<String, String> params = new HashMap<>();
                // Every load sends the same empty parameter map; unlike the paged lists, there is
                // no page counter here.
                return NetUtil.httpPost(ScoreHisActivity.this, "App.Standings.TaskRecord", params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void addItems(JSONArray data) {
        if (refreshing) {
            items.clear();
            adapter.notifyDataSetChanged();
        }

        // With no rows nothing is added and this block's empty-view toggle is skipped;
        // showEmptyView in handleResult still covers that case.
        if (data != null && data.length() != 0) {
            int size = items.size();
            for (int i = 0; i < data.length(); i++) {
                TaskHisBean bean = new TaskHisBean(data.optJSONObject(i));
                items.add(bean);
            }
            // The size before appending picks the notification, e.g. no header, 10 existing rows
            // and 5 new ones pass 10 and 5 to notifyItemRangeInserted.
            if (size == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + size, data.length());
            }

            if (items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
