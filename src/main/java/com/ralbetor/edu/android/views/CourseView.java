/*
 * Lays courses out in a two-column grid, fetched from App.User.Live with type 0 at 20 per page.
 * loadData sends the request on the thread pool, and handleResult runs on the main thread, resets
 * the spinners and parses the reply. appendItems fills the items list used by CourseAdapter. The
 * inherited refreshing and page fields decide which page is asked for. activate at the end of
 * appendItems closes a refresh, so a later load continues from page.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.CourseAdapter;
import com.ralbetor.edu.android.beans.CourseBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseView extends BaseView {
    private List<CourseBean> items = new ArrayList<>();
    private CourseAdapter adapter;

    public CourseView(Context context, String title) {
        super(context);
        setTitle(title);
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        // A span count of 2 places items two per row in the vertical grid.
        initLayout(R.layout.base_list, 2);
        adapter = new CourseAdapter(getContext(), items);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each item gets a bottom gap of density rounded to whole pixels, for example
                // (int)(1.5 + 0.5) = 2 on a 1.5 screen.
                double d = getContext().getResources().getDisplayMetrics().density;
                outRect.bottom = (int) (d + 0.5);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        // No super.loadData call here, so BaseView's loadData log is not written.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                return fetchPage(params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The activity-level loading message appears only when the view is not selected.
                if (!selected) showLoadingMessage(R.string.loading);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                if (!selected) dismissLoading();
                refresher.setRefreshing(false);
                // Both the refresh spinner and the load-more state are reset before any parsing,
                // so failures also clear them.
                recyclerView.resetLoading();
                // An empty reply, bad JSON or a missing data object falls through to the
                // network-failure toast.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject data = new JSONObject(result);
                        int ret = data.getInt("ret");
                        if (ret == NetUtil.SUCCESS_CODE) {
                            JSONObject json = data.getJSONObject("data");
                            JSONArray jsonArray = json.optJSONArray("items");
                            appendItems(jsonArray);
                        } else if (!selected) {
                            showToast(data.getString("msg"));
                        }
                        // Reached after success and after a server error, so an empty list shows
                        // the placeholder either way.
                        showEmpty(items.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }

            protected String fetchPage(String... params) {
                Map<String, String> args = new HashMap<>();

                // type 0 is what separates this grid's request from CourseBookView's, which uses
                // type 1 on the same endpoint.
                args.put("type", "0");
                args.put("page", refreshing ? "1" : String.valueOf(page));
                args.put("perpage", String.valueOf(20));
                return NetUtil.httpPost(getContext(), "App.User.Live", args);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void appendItems(JSONArray items) {
        // On refresh the old entries are dropped and counting restarts at page 1.
        if (refreshing) {
            this.items.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if (items == null || items.length() == 0) {
            recyclerView.setLoadComplete(true);
        } else {
            // The old size decides the adapter update: 0 means a full reset, and any other value
            // means an insert notification for the new range.
            int start = this.items.size();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                this.items.add(new CourseBean(item));
            }
            if (start == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(start, items.length());
            }
            // A page of fewer than 20 items ends load-more. Exactly 20 keeps it open and moves
            // page forward by one.
            if (items.length() < 20) {
                recyclerView.setLoadComplete(true);
            } else {
                recyclerView.setLoadComplete(false);
                page++;
            }
        }
        // Also reached with an empty page, so a refresh that returns nothing still clears
        // refreshing.
        activate();
    }
}
