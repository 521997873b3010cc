/*
 * Lists users in one of two relations to a target user, chosen by the mode extra, with
 * pull-to-refresh and paged loading. onCreate decides whether the target is the signed-in user and
 * sets the title. loadFans fetches a page on a background thread, and appendUsers merges the items
 * into the users list that UserAdapter displays. page, refreshing and users are shared between
 * these steps and decide which page is requested next and whether the list is replaced.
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
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.adapters.UserAdapter;
import com.ralbetor.edu.android.beans.UserBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FansActivity extends BaseActivity {

    /**
     * Used both as the perpage request value and as the threshold in appendUsers, where a batch
     * shorter than this is taken as the last page.
     */
    private static int pageSize = 20;
    private MyRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private UserAdapter userAdapter;
    /**
     * A value of 1 selects the fan titles and empty texts, and any other value selects the follow
     * ones; it is also sent as the type argument.
     */
    private int mode;
    private String targetUid;
    private AccountManager accountManager;
    private boolean isSelf = false;

    private int page = 1;
    private List<UserBean> users = new ArrayList<>();
    protected boolean refreshing = false;
    /**
     * Counts refresh loads; a response from a load started before the latest refresh is dropped.
     */
    private int refreshCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans);
        mode = getIntent().getIntExtra("mode", 1);
        targetUid = getIntent().getStringExtra("uid");
        accountManager = AccountManager.getInstance(this);
        Account account = accountManager.getAccount();
        // The target counts as self only when someone is signed in and the uid extra equals their
        // uid; a missing uid extra makes this false.
        if (account.isLoggedIn() && account.getUid().equals(targetUid)) {
            isSelf = true;
            if (mode == 1) {
                setTitleRes(R.string.title_fans);
            } else {
                setTitleRes(R.string.title_follow);
            }
        } else {
            if (mode == 1) {
                setTitleRes(R.string.title_his_fans);
            } else {
                setTitleRes(R.string.title_his_follow);
            }
        }
        initViews();
        loadFans();
    }

    private void initViews() {
        refreshLayout = findViewById(R.id.srl_refresher);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(() -> startRefresh());

        recyclerView = findViewById(R.id.rv_list);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        recyclerView.setOnLoadMore(() -> loadFans());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds roughly 1 dp of gap below each row, with the cast truncating after adding
                // 0.5: density 2.0 gives 2 px, and density 2.75 gives 3.25, truncated to 3 px.
                outRect.bottom = (int) (getResources().getDisplayMetrics().density + 0.5);
            }
        });
        userAdapter = new UserAdapter(this, users);
        userAdapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(this));
        recyclerView.setAdapter(userAdapter);
    }

    private void startRefresh() {
        refreshLayout.setRefreshing(true);
        refresh();
    }

    @Override
    protected void refresh() {
        refreshing = true;
        // The load starts 10 ms later on a Handler bound to the calling thread's looper, after
        // refreshing is set so the request asks for page 1.
        new Handler().postDelayed(() -> refreshDelayed(), 10);
    }

    private void refreshDelayed() {
        loadFans();
    }

    private void loadFans() {
        // The HTTP call runs on the thread-pool executor, and its result is handled on the main
        // thread in onPostExecute.
        new AsyncTask<String, Void, String>() {
            // The refresh count this load belongs to; a refresh load starts a new one.
            private final int round = refreshing ? ++refreshCount : refreshCount;

            @Override
            protected String doInBackground(String... strings) {
                return requestFans(strings);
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
                // The spinner and the list's loading state are cleared before parsing, so a parse
                // failure does not leave them active.
                refreshLayout.setRefreshing(false);
                recyclerView.resetLoading();
                try {
                    JSONObject resObj = new JSONObject(s);
                    int ret = resObj.getInt("ret");
                    if (ret == NetUtil.SUCCESS_CODE) {
                        JSONObject dataObj = resObj.getJSONObject("data");
                        appendUsers(dataObj.optJSONArray("items"));

                    } else {
                        String msg = resObj.getString("msg");
                        showToast(msg);
                    }
                    // Runs for both success and a server error, so an error on an empty list still
                    // shows the empty view.
                    showEmptyView(users.size() == 0);
                } catch (Exception e) {
                    // A response that is not valid JSON, lacks ret, or lacks the data object on
                    // success lands here and shows the network failure message.
                    e.printStackTrace();
                    showToastRes(R.string.error_network_fail);
                }
            }

            protected String requestFans(String... params) {
                Map<String, String> args = new HashMap<>();
                if (!isSelf) {
                    args.put("hisuid", targetUid);
                }
                args.put("type", String.valueOf(mode));
                // A refresh always asks for page 1; otherwise page holds the next page to fetch,
                // which appendUsers advances.
                args.put("page", refreshing ? "1" : String.valueOf(page));
                args.put("perpage", String.valueOf(pageSize));
                return NetUtil.httpPost(FansActivity.this, "App.Fans.FocusList", args);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void appendUsers(JSONArray arr) {
        // During a refresh the old list is dropped before the new batch is added, so the refreshed
        // page replaces the list instead of extending it.
        if (refreshing) {
            page = 1;
            users.clear();
            userAdapter.notifyDataSetChanged();
            refreshing = false;
        }
        // A missing or empty items array ends paging: the footer is hidden and the list stops
        // asking for more.
        if (arr == null || arr.length() == 0) {
            userAdapter.hideFooter();
            recyclerView.setLoadComplete(true);
        } else {
            int oldSize = users.size();
            for (int i = 0; i < arr.length(); i++) {
                UserBean user = new UserBean(arr.optJSONObject(i));
                users.add(user);
            }
            if (oldSize == 0) {
                userAdapter.notifyDataSetChanged();
            } else {
                // New rows start after any header and after the rows already present. With no
                // header and 20 users loaded, the 20 new rows go in at positions 20 to 39.
                userAdapter.notifyItemRangeInserted(userAdapter.getHeaderCount() + oldSize, arr.length());
            }
            // A full batch means more may exist. With pageSize 20, a batch of 20 keeps the footer
            // and advances page from 1 to 2, while a batch of 7 hides the footer and marks loading
            // complete.
            if (arr.length() < pageSize) {
                userAdapter.hideFooter();
                recyclerView.setLoadComplete(true);
            } else {
                recyclerView.setLoadComplete(false);
                userAdapter.showFooter();
                page++;
            }
        }
    }

    @Override
    public void showEmptyView(boolean isEmpty) {
        super.showEmptyView(isEmpty);
        if (isEmpty) {
            // Adjusts the inherited empty state: the refresh text and image are hidden, and the
            // message is chosen by isSelf and mode.
            refreshText.setVisibility(View.GONE);
            if (isSelf) {
                if (mode == 1) {
                    noDataText.setText("您还没有粉丝~");
                } else {
                    noDataText.setText("您还没有关注的人~");
                }
            } else {
                if (mode == 1) {
                    noDataText.setText("他还没有粉丝~");
                } else {
                    noDataText.setText("他还没有关注的人~");
                }
            }
            noDataImage.setVisibility(View.GONE);
        }
    }
}
