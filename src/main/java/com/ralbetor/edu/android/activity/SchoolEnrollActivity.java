/*
 * Shows a paged list of enrollment items for the academy id passed in the intent, with
 * pull-to-refresh and load-more. loadEnrollList runs an AsyncTask that posts academyId, an
 * optional course id, the page number and a page size of 20. appendEnrolls then adds the returned
 * items to enrollList, which the adapter displays. A refresh sets firstPage, so the next load asks
 * for page 1 and clears the list before appending. A full page advances page and keeps load-more
 * on; a short page hides the footer and marks loading complete. refreshCount tags each load so
 * that responses older than the latest refresh are dropped.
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
import com.ralbetor.edu.android.adapters.EnrollAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.EnrollBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolEnrollActivity extends BaseActivity {
    private List<EnrollBean> enrollList = new ArrayList<>();
    protected EnrollAdapter adapter;
    protected SwipeRefreshLayout refreshLayout;
    protected MyRecyclerView recyclerView;

    private String academyId;
    private String courseId;
    /**
     * Set by refresh and cleared by appendEnrolls once that page-one response is applied; while it
     * is set, requests ask for page 1 and the next append clears the list.
     */
    private boolean firstPage = false;
    /**
     * Counts refresh loads; a response from a load started before the latest refresh is dropped.
     */
    private int refreshCount = 0;

    /**
     * page is the next page to request, and it advances only after a response with at least
     * pageSize items.
     */
    private int page = 1, pageSize = 20;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_school_event);
        setTitleRes(R.string.title_school_enroll);
        academyId = getIntent().getStringExtra("id");
        initViews();
        // The first load runs with firstPage false and page 1, so it fetches page one without
        // clearing anything.
        loadEnrollList();
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_refresher);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
            refreshLayout.setOnRefreshListener(this::startRefresh);
        }
        recyclerView = (MyRecyclerView) findViewById(R.id.rv_list);
        if (recyclerView != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
            recyclerView.setOnLoadMore(this::loadNextPage);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Each item gets a top gap of one dp rounded to whole pixels: density 3.0
                    // gives 3 px, and 1.5 gives 2 px.
                    outRect.top = (int) (1 * getResources().getDisplayMetrics().density + 0.5);
                }
            });
        }
        adapter = new EnrollAdapter(this, enrollList, academyId);
        adapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(this));
        recyclerView.setAdapter(adapter);
    }

    private void startRefresh() {
        // The spinner is turned off in handleListResult when the matching response arrives.
        refreshLayout.setRefreshing(true);
        refresh();
    }

    private void loadNextPage() {
        loadEnrollList();
    }

    @Override
    public void refresh() {
        firstPage = true;
        // 延时0.01秒执行
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadEnrollList();
            }
        }, 10);
    }


    private void loadEnrollList() {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            // The refresh count this load belongs to; a refresh load starts a new one.
            private final int round = firstPage ? ++refreshCount : refreshCount;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                return requestEnrollList(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleListResult(result);
            }

            protected void handleListResult(String result) {
                // A response from before the latest refresh returns here without touching the
                // loading state; the newer load resets that when it finishes.
                if (round != refreshCount) {
                    return;
                }
                hideLoading();
                refreshLayout.setRefreshing(false);
                recyclerView.resetLoading();
                boolean parsed = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray enrolls = data.optJSONArray("itemss");
                            appendEnrolls(enrolls);
                        } else {
                            showToast(jsonObject.getString("msg"));
                        }
                        // Runs after both a success and a server error, so an empty list after
                        // either one shows the no-data view.
                        showEmptyView(enrollList.size() == 0);
                        parsed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!parsed) {
                    showToastRes(R.string.error_network_fail);
                }
            }

            protected String requestEnrollList(String... params) {
                Map<String, String> paras = new HashMap<>();
                paras.put("academyId", academyId);
                if (!TextUtils.isEmpty(courseId)) {
                    paras.put("coursesId", courseId);
                }
                // A refresh always requests page 1; otherwise the stored page is sent.
                paras.put("page", firstPage ? "1" : String.valueOf(page));
                paras.put("perpage", String.valueOf(pageSize));
                String uri = "App.Academy.RecruitStudent";
                return NetUtil.httpPost(SchoolEnrollActivity.this, uri, paras);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void showEmptyView(boolean show) {
        View emptyView = findViewById(R.id.ll_no_data);
        if (emptyView != null) {
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // Pull-to-refresh is disabled while the empty view is shown.
        refreshLayout.setEnabled(!show);
    }


    private void appendEnrolls(JSONArray enrolls) {
        // The first page of a refresh replaces the list: it is cleared, and page goes back to 1,
        // before the new items are added.
        if (firstPage) {
            enrollList.clear();
            adapter.notifyDataSetChanged();
            page = 1;
            firstPage = false;
        }
        if (enrolls != null && enrolls.length() != 0) {
            int oldCount = enrollList.size();
            for (int i = 0; i < enrolls.length(); i++) {
                JSONObject enroll = enrolls.optJSONObject(i);
                enrollList.add(new EnrollBean(enroll));
            }
            // An empty list before the append needs a full redraw; otherwise only the new range is
            // inserted, offset by the header count. With one header, 20 old items and 20 new,
            // positions 21 to 40 are inserted.
            if (oldCount == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + oldCount, enrolls.length());
            }
        } else {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }

        // A page shorter than pageSize, such as 7 items, is the last one: the footer hides and
        // load-more stops. A page of 20 or more moves page forward for the next request.
        if (enrolls != null && enrolls.length() >= pageSize) {
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            page++;
        } else {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }
    }

}
