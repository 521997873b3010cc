/*
 * Shows a feed of circle posts: it inflates its layout, wires a publish button, and loads posts
 * page by page from a configurable API. loadData sends the request on the thread pool executor.
 * handleResult runs on the main thread, stops the spinners, parses the reply and hands the items
 * array to showFollowList. showFollowList appends to or replaces the circles list and updates the
 * adapter, the footer and the load-complete flag. Paging uses page and refreshing inherited from
 * BaseView, and showFollowList ends with activate, which clears refreshing.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.activity.PublishActivity;
import com.ralbetor.edu.android.adapters.CircleAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.CircleBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleView extends BaseView {
    protected List<CircleBean> circles = new ArrayList<>();
    protected CircleAdapter adapter;
    /**
     * Read every time a page is fetched, so setApiName takes effect from the next loadData call.
     */
    private String apiName = "App.Circle.GetList";

    public CircleView(Context context) {
        super(context);
        setTitle("圈子动态");
        setupRecyclerView();
    }

    public void setApiName(String name) {
        apiName = name;
    }

    private void setupRecyclerView() {
        initLayout(R.layout.layout_circle, 1);

        // The layout must contain iv_publish, because the result of findViewById is used without a
        // null check.
        getRootView().findViewById(R.id.iv_publish).setOnClickListener(view -> onPublishClick(view));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // one-pixel (density) gap above every item except the first
                if (parent.getChildAdapterPosition(view) > 0) {
                    // Rounds density to whole pixels: a density of 2.625 gives (int)(2.625 + 0.5)
                    // = 3.
                    double d = getContext().getResources().getDisplayMetrics().density;
                    outRect.top = (int) (d + 0.5);
                }
            }
        });

        adapter = new CircleAdapter(getContext(), circles);
        adapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void onPublishClick(View view) {
        // Posting needs a logged-in account; otherwise the button opens the login screen instead.
        if (AccountManager.getInstance(getContext()).getAccount().isLoggedIn()) {
            getContext().startActivity(new Intent(getContext(), PublishActivity.class));
        } else {
            getContext().startActivity(new Intent(getContext(), LoginActivity.class));
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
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
                // Only an unselected view shows the activity's loading message; a selected view
                // shows none here.
                if (!selected) showLoadingMessage(R.string.loading);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                if (!selected) dismissLoading();
                // The spinner and load-more state are reset before parsing, so they are also
                // cleared on every error path.
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                // Empty responses, unparsable JSON and a missing data object all fall through to
                // the network-failure toast. A server error code shows the server's msg instead.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject data = new JSONObject(result);
                        int ret = data.getInt("ret");
                        if (ret == NetUtil.SUCCESS_CODE) {
                            JSONObject json = data.getJSONObject("data");
                            JSONArray jsonArray = json.optJSONArray("items");
                            showFollowList(jsonArray);
                        } else {
                            showToast(data.getString("msg"));
                        }
                        // Runs after both success and a server error, and shows the empty
                        // placeholder whenever no posts are held.
                        showEmpty(circles.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }

            protected String fetchPage(String... params) {
                Map<String, String> args = new HashMap<>();

                // While refreshing, page 1 is requested whatever page holds. perpage 20 is the
                // full-page size that showFollowList tests against.
                args.put("page", refreshing ? "1" : String.valueOf(page));
                args.put("perpage", String.valueOf(20));
                return NetUtil.httpPost(getContext(), apiName, args);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showFollowList(JSONArray items) {
        // A refresh replaces the list, so page restarts at 1 before the increment below.
        if (refreshing) {
            circles.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if (items == null || items.length() == 0) {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        } else {
            int start = circles.size();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                circles.add(new CircleBean(item));
            }
            // start is 0 after a refresh or the first load, so the adapter is fully reset. Later
            // pages notify only the appended range, for example start 20 with 20 new items.
            if (start == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(start, items.length());
            }
            // Fewer than 20 items marks the last page, so the footer is hidden and load-more is
            // disabled. Example: with page at 1, 20 items arrive and page becomes 2; the next
            // call gets 7 items and paging stops.
            if (items.length() < 20) {
                adapter.hideFooter();
                recyclerView.setLoadComplete(true);
            } else {
                recyclerView.setLoadComplete(false);
                adapter.showFooter();
                page++;
            }
        }
        // Clears refreshing and selected. This is reached only for a success code, so after a
        // server error refreshing stays set and the next load again asks for page 1.
        activate();
    }
}
