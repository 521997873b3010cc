/*
 * Shows a paged, pull-to-refresh list of news-style items for one academy, whose id arrives as the
 * "id" intent extra. onCreate builds the views and starts the first load. A swipe goes through
 * refresh(), which sets the refreshing flag and posts loadData(); reaching the end of the list
 * calls loadMore(), which loads the next page directly. Each load runs requestData on a pool
 * thread and handleResult on the main thread. The refreshing flag and the page counter are the
 * shared state that decides which page is requested and whether the list is replaced or extended.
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
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.adapters.NewsAdapter;
import com.ralbetor.edu.android.beans.NewsBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolEventActivity extends BaseActivity {

    protected MyRecyclerView recyclerView;

    protected SwipeRefreshLayout refreshLayout;
    /**
     * Backing list handed to NewsAdapter at construction; it is only cleared or appended to in
     * place, and the adapter is then notified.
     */
    private List<NewsBean> items = new ArrayList<>();
    private String academyId;
    protected NewsAdapter adapter;
    /**
     * Set by refresh() and cleared in addItems; while it is true, requestData asks for page 1 and
     * the next addItems call empties the list first.
     */
    private boolean refreshing = false;
    /**
     * Counts refresh loads; a response from a load started before the latest refresh is dropped.
     */
    private int refreshCount = 0;

    /**
     * Next page to request when appending; it is advanced only after a full page comes back.
     */
    private int page = 1;
    /**
     * Also the threshold: a response with at least this many rows is taken to mean more pages may
     * exist.
     */
    private int pageSize = 20;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_event);
        setTitleRes(R.string.title_school_event);
        academyId = getIntent().getStringExtra("id");
        initViews();
        loadData();
    }

    private void initViews() {
        refreshLayout = findViewById(R.id.srl_refresher);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
            refreshLayout.setOnRefreshListener(() -> refreshData());
        }

        recyclerView = findViewById(R.id.rv_list);
        if (recyclerView != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
            recyclerView.setOnLoadMore(() -> loadMore());
            // Adds a 1dp gap above every row; the +0.5 rounds to pixels, e.g. density 2.75 gives
            // (int)3.25 = 3px.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.top = (int) (1 * getResources().getDisplayMetrics().density + 0.5);
                }
            });
        }
        adapter = new NewsAdapter(this, items);
        // The footer is shown or hidden by addItems depending on whether another page may follow.
        adapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(this));
        recyclerView.setAdapter(adapter);
    }

    private void refreshData() {
        // Turns the spinner on explicitly; handleResult turns it off for every outcome.
        refreshLayout.setRefreshing(true);
        refresh();
    }

    /**
     * Appending path: refreshing stays false, so requestData sends the current page value.
     */
    private void loadMore() {
        loadData();
    }

    @Override
    public void refresh() {
        refreshing = true;
        // The load starts about 10 ms later on the main looper, and the flag is already set when
        // requestData reads it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 10);
    }

    private void loadData() {
        new AsyncTask<String, Void, String>() {
            // The refresh count this load belongs to; a refresh load starts a new one.
            private final int round = refreshing ? ++refreshCount : refreshCount;

            @Override
            protected String doInBackground(String... strings) {
                return requestData(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            // Drops a load older than the latest refresh, then resets the loading dialog, the
            // spinner and the list's loading state, so success, server error and failure all
            // leave the UI idle. When ret equals
            // NetUtil.SUCCESS_CODE, the "itemss" array under data goes to addItems; any other ret
            // shows the server's msg.
            protected void handleResult(String s) {
                if (round != refreshCount) {
                    return;
                }
                hideLoading();
                refreshLayout.setRefreshing(false);
                recyclerView.resetLoading();
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject data = json.getJSONObject("data");
                            addItems(data.optJSONArray("itemss"));
                        } else {
                            showToast(json.getString("msg"));
                        }
                        // The empty view follows the list size even after a server error. The
                        // return skips the network-failure toast, which is reached only on an
                        // empty body or a parse exception.
                        showEmptyView(items.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }

            protected String requestData(String... strings) {
                Map<String, String> params = new HashMap<>();
                params.put("academyId", academyId);
                // A refresh always asks for page 1: after three full pages page is 4, but a
                // pull-to-refresh still sends 1.
                params.put("page", refreshing ? "1" : String.valueOf(page));
                params.put("perpage", String.valueOf(pageSize));
                return NetUtil.httpPost(SchoolEventActivity.this, "App.Academy.Activity", params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void showEmptyView(boolean show) {
        View emptyView = findViewById(R.id.ll_no_data);
        if (emptyView != null)
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        refreshLayout.setEnabled(!show);
    }

    /**
     * When the response came from a refresh, the old rows are dropped and paging restarts at 1
     * before the new rows are added.
     */
    private void addItems(JSONArray data) {
        if (refreshing) {
            items.clear();
            adapter.notifyDataSetChanged();
            page = 1;
            refreshing = false;
        }

        // No rows: the footer is hidden and load-more is stopped; a refresh that returns nothing
        // leaves the list empty.
        if (data == null || data.length() == 0) {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        } else {
            int size = items.size();
            for (int i = 0; i < data.length(); i++) {
                NewsBean bean = new NewsBean(data.optJSONObject(i));
                items.add(bean);
            }
            // The size before appending chooses the notification: from empty,
            // notifyDataSetChanged; otherwise a range offset by the header count, e.g. one header,
            // 20 old rows and 20 new ones pass 21 and 20 to notifyItemRangeInserted.
            if (size == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + size, data.length());
            }
        }

        // A full page (e.g. 20 rows when pageSize is 20) keeps load-more on, shows the footer and
        // advances page; a short page such as 7 rows ends paging. After a refresh reset page to 1,
        // a full first page moves it to 2.
        if (data != null && data.length() >= pageSize) {
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            page++;
        } else {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }
    }
}
