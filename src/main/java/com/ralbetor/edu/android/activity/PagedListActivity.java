/*
 * A screen that lists one server list page by page, in the way the app's list screens do: a pull
 * reloads from page 1, reaching the end of the list loads the next page, a short page ends it.
 * The main API pages by page/perpage and answers ret 200 with data.items; the OA system pages by
 * pageindex/pagesize and answers ret 100000 with a data array. Subclasses give the layout, the
 * title, the adapter, the request and how a row is read.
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
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PagedListActivity<B> extends BaseActivity {
    /**
     * A reply of 20 or more rows counts as full, so another page is asked for; fewer rows end the
     * list.
     */
    protected static final int PAGE_SIZE = 20;
    /**
     * Subclasses pass this same list into their adapter, so bindData's changes reach the screen
     * through the adapter's notify calls.
     */
    protected List<B> items = new ArrayList<>();
    /**
     * Set once by the subclass; it picks the paging field names, the success code and where the
     * rows sit in the reply.
     */
    private final boolean oa;
    private SwipeRefreshLayout refresher;
    private MyRecyclerView recyclerView;
    private LoadMoreAdapter adapter;
    /**
     * The next page to ask for, starting at 1. It goes up only after a full page, so a short or
     * failed page asks for the same number again.
     */
    private int page = 1;
    /**
     * Set by refresh, and cleared only when a successful reply is bound. After a failed reload it
     * stays set, so the next load also asks for page 1.
     */
    private boolean refreshing = false;

    protected PagedListActivity(boolean oa) {
        this.oa = oa;
    }

    protected abstract int getLayoutRes();

    protected abstract String getListTitle();

    protected abstract LoadMoreAdapter createAdapter();

    /**
     * Asks the server for one page; runs off the main thread. params holds the paging fields.
     */
    protected abstract String requestPage(Map<String, String> params);

    protected abstract B parseItem(JSONObject item);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first, because BaseActivity looks up the toolbar and empty
        // views there and initToolbar uses them.
        setContentView(getLayoutRes());
        initToolbar(getListTitle());
        refresher = findViewById(R.id.srl_refresher);
        refresher.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refresher.setOnRefreshListener(() -> {
            refresher.setRefreshing(true);
            refresh();
        });
        adapter = createAdapter();
        // The footer is the load-more row; bindData shows it only while more pages may follow.
        adapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(this));

        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // 8dp rounded to whole pixels: at density 2.75, 8 × 2.75 + 0.5 = 22.5, which
                // truncates to 22px.
                int margin = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                outRect.left = margin;
                outRect.right = margin;
                outRect.top = margin;
            }
        });
        // Scrolling to the end loads the page held in page, without a reload.
        recyclerView.setOnLoadMore(() -> loadData());
        loadData();
    }

    private void loadData() {
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading dialog is modal and shows for every page, including later pages and
                // pulls.
                showLoading();
            }

            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new HashMap<>();
                // Example: the third page asks page=3&perpage=20 on the main API, or
                // pageindex=3&pagesize=20 on OA. A pending refresh asks for page 1 whatever page
                // holds.
                params.put(oa ? "pageindex" : "page", refreshing ? "1" : String.valueOf(page));
                params.put(oa ? "pagesize" : "perpage", String.valueOf(PAGE_SIZE));
                return requestPage(params);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                hideLoading();
                refresher.setRefreshing(false);
                // Loading is reset before the reply is read, so the next scroll to the end can
                // start another load.
                recyclerView.resetLoading();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // An error reply shows the server's message, leaves the rows and the
                        // load-more state as they were, and still updates the empty view.
                        if (json.getInt("ret") == (oa ? 100000 : NetUtil.SUCCESS_CODE)) {
                            bindData(oa ? json.optJSONArray("data") : json.getJSONObject("data").optJSONArray("items"));
                        } else {
                            showToast(json.getString("msg"));
                        }
                        showEmptyView(items.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // For an empty or unreadable reply, load-more is switched off, so scrolling stops
                // asking for pages until a pull reloads.
                adapter.hideFooter();
                recyclerView.setLoadComplete(true);
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void bindData(JSONArray data) {
        // The old rows are dropped only now, after a successful reply, so a failed pull keeps the
        // list on screen.
        if (refreshing) {
            refreshing = false;
            page = 1;
            items.clear();
            adapter.notifyDataSetChanged();
        }
        if (data != null && data.length() != 0) {
            int oldSize = items.size();
            for (int i = 0; i < data.length(); i++) {
                // A non-object element gives null from optJSONObject, and that null is passed to
                // parseItem as it is.
                items.add(parseItem(data.optJSONObject(i)));
            }
            // Rows added to an empty list trigger a full redraw; later pages insert only their new
            // range.
            if (oldSize == 0) {
                adapter.notifyDataSetChanged();
            } else {
                // The range starts after the header rows. Example: 1 header and 20 rows, plus 20
                // more, inserts 20 rows starting at position 21.
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + oldSize, data.length());
            }
        }
        if (data != null && data.length() >= PAGE_SIZE) {
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            // Example: a refresh that returns 20 rows sets page to 1 above, and this makes it 2
            // for the next scroll.
            page++;
        } else {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }
    }

    @Override
    protected void refresh() {
        refreshing = true;
        // loadData runs 10 ms later on the calling thread's looper; by then refreshing is set, so
        // the request asks for page 1.
        new Handler().postDelayed(() -> loadData(), 10);
    }
}
