/*
 * Shows a paged two-column grid of exchange records fetched from the
 * "App.Standings.ForGoodsRecord" endpoint. onCreate builds the views and starts the first
 * loadData. Swipe-to-refresh goes through refresh, which raises the reloading flag, and reaching
 * the end of the list calls loadData again through the load-more listener. loadData posts page and
 * perpage on a pool thread and passes the JSON to addItems on the main thread. addItems empties
 * the list on a reload, appends new beans, updates the adapter and moves page forward. The items
 * list is shared with the adapter and the item decoration, and only addItems changes it.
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
import com.ralbetor.edu.android.adapters.MallHisAdapter;
import com.ralbetor.edu.android.beans.MallHisBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallHisActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private MyRecyclerView recyclerView;
    /**
     * Page size sent as perpage, and also the end marker: a response shorter than this means there
     * is nothing more to load.
     */
    private static int perPage = 10;
    /**
     * Next 1-based page to request. It goes up only after a full page arrives and is reset to 1
     * when a reload response is applied.
     */
    private int page = 1;
    /**
     * While true, loadData asks for page 1 and addItems clears the list before appending. Only
     * addItems clears it, so a non-success or unparsable response leaves it set and the next load
     * still asks for page 1.
     */
    private boolean reloading = false;
    /**
     * Counts refresh loads; a response from a load started before the latest refresh is dropped.
     */
    private int refreshCount = 0;
    private List<MallHisBean> items = new ArrayList<>();
    private MallHisAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_his);
        setTitleRes(R.string.title_mall_his);
        initViews();
        loadData();
    }

    private void initViews() {
        refreshLayout = findViewById(R.id.srl_refresher);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                refresh();
            }
        });

        // The adapter is built on this same items list, so what addItems puts into items is what
        // the grid shows.
        adapter = new MallHisAdapter(this, items);
        recyclerView = findViewById(R.id.rv_list);
        // Two vertical columns; the parity checks in the decoration below assume exactly this span
        // count.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Spacing for the two-column grid, with extra bottom space under the last row
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                float density = getResources().getDisplayMetrics().density;
                // The first two positions form the top row and get a smaller top gap. At density
                // 2.0, 12dp gives (int) 24.5 = 24px, and the other rows get 17dp = 34px; the +0.5
                // rounds to the nearest pixel.
                if (position < 2) {
                    outRect.top = (int) (12 * density + 0.5f);
                } else {
                    outRect.top = (int) (17 * density + 0.5f);
                }
                // Even positions are the left column, with a wide outer margin and a narrow inner
                // one. Odd positions mirror that, so two neighbours leave 9dp between them.
                if ((position % 2) == 0) {
                    outRect.left = (int) (24 * density + 0.5f);
                    outRect.right = (int) (4.5 * density + 0.5);
                }
                if ((position % 2) == 1) {
                    outRect.left = (int) (4.5 * density + 0.5);
                    outRect.right = (int) (24 * density + 0.5f);
                }
                // Bottom space goes under the last row. That is always the last item, plus the one
                // before it when the count is even and both share a row. With 7 items only index 6
                // gets it; with 8 items, indexes 6 and 7 do.
                if (position == items.size() - 1) {
                    outRect.bottom = (int) (24 * density + 0.5f);
                }
                if (position == items.size() - 2 && items.size() % 2 == 0) {
                    outRect.bottom = (int) (24 * density + 0.5f);
                }
            }
        };
        recyclerView.addItemDecoration(itemDecoration);

        // Load-more reuses loadData with the current page field, so it depends on addItems having
        // advanced page after the previous full page.
        recyclerView.setOnLoadMore(new MyRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadData();
            }
        });
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    public void refresh() {
        // The flag must be set before the delayed call runs, because doInBackground reads it to
        // decide whether to send page 1.
        reloading = true;
        new Handler().postDelayed(() -> {
            reloadData();
        }, 10);

    }

    private void reloadData() {
        loadData();
    }

    private void loadData() {
        new AsyncTask<String, Void, String>() {
            // The refresh count this load belongs to; a refresh load starts a new one.
            private final int round = reloading ? ++refreshCount : refreshCount;

            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new HashMap<>();
                // A reload always asks for page 1 whatever page currently holds; otherwise the
                // next page is sent.
                params.put("page", reloading ? "1" : String.valueOf(page));
                params.put("perpage", String.valueOf(perPage));
                return NetUtil.httpPost(MallHisActivity.this,
                        "App.Standings.ForGoodsRecord",
                        params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                if (round != refreshCount) {
                    return;
                }
                // The spinner and the load-more state are reset before parsing, so they are
                // cleared even when the response fails to parse.
                refreshLayout.setRefreshing(false);
                recyclerView.resetLoading();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A missing ret or data throws and ends in the network-failure toast. A
                    // missing items array reaches addItems as null and is treated as end of data.
                    if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        addItems(data.optJSONArray("items"));
                    } else {
                        showToast(jsonObject.getString("msg"));
                    }
                    // Runs for success and server-error responses alike, but not when parsing
                    // throws.
                    showEmptyView(items.size() == 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastRes(R.string.error_network_fail);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void addItems(JSONArray jsonArray) {
        // Resetting here, only once the response has arrived, means the old list stays visible
        // until page 1 replaces it.
        if (reloading) {
            reloading = false;
            page = 1;
            items.clear();
            adapter.notifyDataSetChanged();
        }
        // An empty or absent page stops further loads. After a reload the list is already cleared,
        // so the empty view then appears.
        if (jsonArray == null || jsonArray.length() == 0) {
            recyclerView.setLoadComplete(true);
        } else {
            // start is the count before appending. The first branch covers a list that was empty
            // (first page or reload); the other passes start offset by the header count together
            // with the number of new entries.
            int start = items.size();
            for (int i = 0; i < jsonArray.length(); i++) {
                MallHisBean item = new MallHisBean(jsonArray.optJSONObject(i));
                items.add(item);
            }
            if (start == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(start + adapter.getHeaderCount(), jsonArray.length());
            }

            // Worked example: 10 entries on page 1 set page to 2 and keep loading enabled, while 4
            // entries mark the list complete and page stays put.
            if (jsonArray.length() < perPage) {
                recyclerView.setLoadComplete(true);
            } else {
                recyclerView.setLoadComplete(false);
                page++;
            }
        }
    }

    @Override
    public void showEmptyView(boolean isEmpty) {
        super.showEmptyView(isEmpty);
        // The empty-state text and image are only overridden when the list is empty, and the
        // refresh prompt from BaseActivity is hidden.
        if (isEmpty) {
            refreshText.setVisibility(View.GONE);
            noDataText.setText("还没有兑换记录哦~");
            noDataImage.setImageResource(R.drawable.no_mall_his);
        }

    }
}
