/*
 * Shows a paged list of ShowPicBean rows, requested with type "0" from the same endpoint that
 * ShowVideoView calls with type "1". loadData posts a request for one page on a background thread.
 * Back on the UI thread, it parses the reply and passes the data.items array to appendItems, which
 * grows the items list and notifies the adapter. The page counter and the refreshing and selected
 * flags are shared with BaseView. They are read both when the request is built and when the rows
 * are merged, so a refresh starts again from page 1 and drops the earlier rows.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.adapters.ShowPicAdapter;
import com.ralbetor.edu.android.beans.ShowPicBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片列表
 */
public class ShowPicView extends BaseView {
    /**
     * Built once in initView directly over the items list, so each change to items has to be
     * followed by an adapter notify call.
     */
    protected ShowPicAdapter adapter;
    private List<ShowPicBean> items = new ArrayList<>();

    public ShowPicView(Context context, String title) {
        super(context);
        setTitle(title);
        initView();
    }

    private void initView() {
        initLayout(R.layout.mall_list, 1);
        adapter = new ShowPicAdapter(getContext(), items);
        // The load-more footer is attached once here, and appendItems never hides or shows it
        // again.
        adapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return fetchPage(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The spinner is shown only while selected is false, and handleResult dismisses it
                // under the same condition, so the two stay paired.
                if (!selected) showLoadingMessage(R.string.loading);
            }

            // The refresh indicator and the list's loading state are reset before parsing, so they
            // clear on every outcome. A success ret appends rows; any other ret shows the server
            // msg. Both paths then update the empty view and return. A null, empty or unparsable
            // reply, or a missing key that makes getInt or getJSONObject throw, falls through to
            // the network-failure toast.
            protected void handleResult(String result) {
                super.onPostExecute(result);
                if (!selected) dismissLoading();
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject data = json.getJSONObject("data");
                            appendItems(data.optJSONArray("items"));
                        } else {
                            if (!selected) showToast(json.getString("msg"));
                        }
                        showEmpty(items.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }

            protected String fetchPage(String... strings) {
                Map<String, String> params = new HashMap<>();
                params.put("type", "0");
                // A refresh always asks for page 1 whatever page holds, and appendItems then sets
                // page back to 1.
                params.put("page", refreshing ? "1" : String.valueOf(page));
                params.put("perpage", String.valueOf(20));
                return NetUtil.httpPost(getContext(), "App.Index.DeLiStyle", params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void appendItems(JSONArray data) {
        if (refreshing) {
            items.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if(data == null || data.length() == 0){
            recyclerView.setLoadComplete(true);
        }else{
            int size = items.size();
            for (int i = 0; i < data.length(); i++)
                items.add(new ShowPicBean(data.optJSONObject(i)));
            // If the list was empty before this batch, the whole adapter is notified; otherwise
            // only the new range is. For example, 20 existing rows plus 20 new ones inserts
            // positions 20 to 39.
            if(size == 0){
                adapter.notifyDataSetChanged();
            }else{
                adapter.notifyItemRangeInserted(size, data.length());
            }
            // A short page marks the end. For example, page 3 returns 20 rows, so page becomes 4
            // and loading stays enabled; page 4 returns 7 rows, so loading is marked complete and
            // page stays 4.
            if(data.length() < 20){
                recyclerView.setLoadComplete(true);
            }else{
                recyclerView.setLoadComplete(false);
                page++;
            }
        }
        activate();
    }
}
