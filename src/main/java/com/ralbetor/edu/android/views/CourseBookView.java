/*
 * Lists course entries in one column, fetched from the App.User.Live endpoint with type 1 at 20
 * per page. loadData sends the request on the thread pool, and handleResult parses the reply on
 * the main thread. appendItems then adds CourseBean entries to the items list given to
 * CourseBookAdapter and advances page after each full page. It relies on BaseView's refreshing
 * and page fields and calls activate after every successful parse, which ends a refresh.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.CourseBookAdapter;
import com.ralbetor.edu.android.beans.CourseBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseBookView extends BaseView {
    private List<CourseBean> items = new ArrayList<>();
    private CourseBookAdapter adapter;

    public CourseBookView(Context context, String title) {
        super(context);
        setTitle(title);
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        initLayout(R.layout.base_list, 1);
        adapter = new CourseBookAdapter(getContext(), items);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds about one density-independent pixel below every item, rounded to whole
                // pixels: a density of 3.0 gives (int)3.5 = 3.
                double d = getContext().getResources().getDisplayMetrics().density;
                outRect.bottom = (int) (d + 0.5);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        // Unlike CircleView, this skips super.loadData, so no loadData log line is written.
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
                if (!selected) showLoadingMessage(R.string.loading);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                // Hides the loading message under the same unselected condition that showed it in
                // onPreExecute.
                if (!selected) dismissLoading();
                refresher.setRefreshing(false);
                // Refresh and load-more state are reset before parsing, so failures leave neither
                // one stuck.
                recyclerView.resetLoading();
                // An empty reply, malformed JSON or a missing data object all end at the
                // network-failure toast below.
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
                        // Shown after success and after a server error, so an empty list always
                        // shows the placeholder.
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

                // type 1 sets this request apart from CourseView, which calls the same endpoint
                // with type 0.
                args.put("type", "1");
                // A refresh always asks for page 1, while paging continues from page.
                args.put("page", refreshing ? "1" : String.valueOf(page));
                args.put("perpage", String.valueOf(20));
                return NetUtil.httpPost(getContext(), "App.User.Live", args);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void appendItems(JSONArray items) {
        // A refresh replaces the list, and page starts again from 1.
        if (refreshing) {
            this.items.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        // An empty page ends paging. This list has no footer to hide.
        if (items == null || items.length() == 0) {
            recyclerView.setLoadComplete(true);
        } else {
            int start = this.items.size();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                this.items.add(new CourseBean(item));
            }
            // A start of 0 means a first load or a refresh, so the whole adapter is reset;
            // otherwise only the appended range is notified.
            if (start == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(start, items.length());
            }
            // A short page (under 20) stops load-more. A full page of 20 moves page forward, for
            // example from 3 to 4.
            if (items.length() < 20) {
                recyclerView.setLoadComplete(true);
            } else {
                recyclerView.setLoadComplete(false);
                page++;
            }
        }
        activate();
    }
}
