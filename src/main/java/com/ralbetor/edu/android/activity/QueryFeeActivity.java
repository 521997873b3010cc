/*
 * Shows a paged list of fee records from the OA service, optionally filtered by name and phone
 * extras. An instance without a filter offers a query button that opens OAQueryActivity and, on
 * its result, starts a new instance with the returned extras as its filter. Pull-to-refresh and
 * load-more both go through loadData. The refreshing flag makes the request ask for page 1 and
 * makes bindData clear the list, while refreshCount lets a stale response be dropped.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.adapters.QueryFeeAdapter;
import com.ralbetor.edu.android.beans.QueryFeeBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryFeeActivity extends BaseActivity {
    private SwipeRefreshLayout refresher;
    private MyRecyclerView recyclerView;
    private QueryFeeAdapter adapter;

    /**
     * Next page to request on load-more; bindData resets it to 1 on refresh and advances it after
     * each full page.
     */
    private int pageIndex = 1;
    /**
     * Also the full-page threshold: a page with fewer rows ends paging.
     */
    private int pageSize = 20;
    /**
     * Set by refresh and cleared in bindData once the refreshed page arrives.
     */
    private boolean refreshing = false;
    /**
     * Counts refresh loads; a response from a load started before the latest refresh is dropped.
     */
    private int refreshCount = 0;
    private List<QueryFeeBean> feedList = new ArrayList<>();
    /**
     * Filter values from the launching intent; either may be absent.
     */
    private String name, phone;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 677 comes from onQueryClick. The returned extras are copied into a new instance, whose
        // onCreate reads name and phone from them.
        if (requestCode == 677 && resultCode == RESULT_OK) {
            Intent it = new Intent(this, QueryFeeActivity.class);
            it.putExtras(data);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_fee);
        setTitleRes(R.string.title_query_fee);
        name = getIntent().getStringExtra("name");
        phone = getIntent().getStringExtra("phone");
        initViews();
        loadData();
    }


    private void initViews() {
        // Only an instance opened with neither filter shows the query button.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(phone)) {
            TextView textView = (TextView) findViewById(R.id.toolbar_right_title);
            textView.setVisibility(View.VISIBLE);
            textView.setText("查询");
            textView.setTextColor(Color.parseColor("#bbffffff"));
            textView.setOnClickListener(v -> onQueryClick(v));
        }
        refresher = (SwipeRefreshLayout) findViewById(R.id.srl_refresher);
        refresher.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refresher.setOnRefreshListener(() -> onRefresh());
        adapter = new QueryFeeAdapter(this, feedList);
        adapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(this));

        recyclerView = (MyRecyclerView) findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos == 0) {
                    // Adding 0.5f rounds the dp value to the nearest pixel: 20dp at density 2.625
                    // is 52.5 + 0.5, which becomes 53px. Only the first item gets top spacing.
                    outRect.top = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
                }
                outRect.left = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                outRect.right =  (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                outRect.bottom = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
            }
        });
        recyclerView.setOnLoadMore(() -> loadMore());
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    private void onQueryClick(View v) {
        Intent it = new Intent(this, OAQueryActivity.class);
        it.putExtra("title", getString(R.string.title_query_fee));
        startActivityForResult(it, 677);
    }

    private void onRefresh() {
        // The spinner is turned on here, so a refresh started from code looks the same as a pull.
        refresher.setRefreshing(true);
        refresh();
    }

    private void loadMore() {
        loadData();
    }

    /**
     * Starts one request on the thread pool. The refreshing flag decides which page is asked for
     * and, in bindData, how the result is merged.
     */
    private void loadData() {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            // The refresh count this load belongs to; a refresh load starts a new one.
            private final int round = refreshing ? ++refreshCount : refreshCount;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                // A response from an older refresh round returns before touching the loading
                // state, which the newer load will clear.
                if (round != refreshCount) {
                    return;
                }
                hideLoading();
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getInt("ret") == 100000) {
                            bindData(json.optJSONArray("data"));
                        } else {
                            showToast(json.getString("msg"));
                        }
                        // Runs after both a good and an error response, so the empty view always
                        // matches the list.
                        showEmptyView(feedList.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached on an empty result or a parse error: paging stops and a network error
                // toast is shown.
                adapter.hideFooter();
                recyclerView.setLoadComplete(true);
                showToastRes(R.string.error_network_fail);
            }

            protected String fetchPage(String...params){
                Map<String,String> map=new HashMap<>();
                if (!TextUtils.isEmpty(name)) {
                    map.put("studentname", name);
                }
                if (!TextUtils.isEmpty(phone)) {
                    map.put("mobile", phone);
                }
                // A refresh always asks for page 1, whatever pageIndex holds.
                map.put("pageindex", refreshing ? "1" : String.valueOf(pageIndex));
                map.put("pagesize", String.valueOf(pageSize));
                String url = NetUtil.getOaUrl("studentmoneyrecv/list.do");
                return NetUtil.httpPostOA(QueryFeeActivity.this, url, map);
            }

            @Override
            protected String doInBackground(String... params) {
                return fetchPage(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Merges one page into feedList. For example, a refresh that receives 20 rows clears the list,
     * adds 20, shows the footer and sets pageIndex to 2. A following load-more that receives 7
     * rows inserts them at header count + 20 and ends paging.
     */
    private void bindData(JSONArray data) {
        if (refreshing) {
            refreshing = false;
            pageIndex = 1;
            feedList.clear();
            adapter.notifyDataSetChanged();
        }
        if (data !=null && data.length()!=0) {
            int oldSize = feedList.size();
            for (int i = 0; i < data.length(); i++) {
                QueryFeeBean bean = new QueryFeeBean(data.optJSONObject(i));
                feedList.add(bean);
            }
            // Notifies the whole data set when the list started empty, which also covers the clear
            // done on refresh.
            if (oldSize == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + oldSize, data.length());
            }
        } else {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }
        if (data != null && data.length() >= pageSize) {
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            pageIndex++;
        } else {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }
    }

    @Override
    public void refresh() {
        refreshing = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 10);
    }
}
