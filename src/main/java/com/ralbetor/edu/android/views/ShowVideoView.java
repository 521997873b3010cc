/*
 * Loads a paged list of ShowVideoBean rows by posting type "1" to the endpoint that ShowPicView
 * uses with type "0". There is no load-more footer, and an item decoration spaces the cells. Each
 * loadData call fetches one page off the UI thread. handleResult then parses the reply on the UI
 * thread and gives data.items to appendItems. appendItems merges the rows into videos, notifies
 * the adapter and moves the page counter it shares with BaseView.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.ShowVideoAdapter;
import com.ralbetor.edu.android.beans.ShowVideoBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频列表
 */
public class ShowVideoView extends BaseView {
    protected ShowVideoAdapter adapter;
    /**
     * The adapter reads this same list object, so it must only be changed on the UI thread and
     * each change must be followed by a notify call.
     */
    private List<ShowVideoBean> videos = new ArrayList<>();

    public ShowVideoView(Context context, String title) {
        super(context);
        setTitle(title);
        initView();
    }

    private void initView() {
        initLayout(R.layout.base_list, 2);
        // Insets are scaled from dp: even adapter positions get a 3dp right inset, odd ones a 3dp
        // left inset, and every cell a 6dp bottom inset. At density 2.0, 3*2+0.5 = 6.5 truncates
        // to 6 px and the bottom inset to 12 px. The added 0.5 rounds to the nearest pixel instead
        // of flooring.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                float scale = getContext().getResources().getDisplayMetrics().density;
                // getChildAdapterPosition gives -1 for a view with no adapter position, and -1 % 2
                // is -1 in Java, so such a view takes the left-inset branch.
                if(position % 2 == 0){
                    outRect.right = (int) (3 * scale + 0.5f);
                }else{
                    outRect.left = (int) (3 * scale + 0.5f);
                }
                outRect.bottom = (int) (6 * scale + 0.5f);
            }
        });
        adapter = new ShowVideoAdapter(getContext(), videos);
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
                // The loading dialog appears only when selected is false, matching the dismiss in
                // handleResult.
                if (!selected) showLoadingMessage(R.string.loading);
            }

            // The refresh and loading states are cleared first, so a failed request does not leave
            // them stuck. A parse error or a missing ret or data key is caught and ends in the
            // network-failure toast, as an empty reply does.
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
                        showEmpty(videos.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }

            protected String fetchPage(String... strings) {
                Map<String, String> params = new HashMap<>();
                params.put("type", "1");
                // During a refresh the request asks for page 1 even though page still holds the
                // old count.
                params.put("page", refreshing ? "1" : String.valueOf(page));
                params.put("perpage", String.valueOf(20));
                return NetUtil.httpPost(getContext(), "App.Index.DeLiStyle", params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void appendItems(JSONArray data) {
        if (refreshing) {
            videos.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if(data == null || data.length() == 0){
            recyclerView.setLoadComplete(true);
        }else{
            int size = videos.size();
            for (int i = 0; i < data.length(); i++)
                videos.add(new ShowVideoBean(data.optJSONObject(i)));
            // A batch into an empty list uses a full notify; otherwise the inserted range starts
            // at the old size, e.g. positions 40 to 59 after 40 rows.
            if(size == 0){
                adapter.notifyDataSetChanged();
            }else{
                adapter.notifyItemRangeInserted(size, data.length());
            }
            // Any page shorter than 20 stops further loading; a full page re-enables it and
            // advances page by one.
            if(data.length() < 20){
                recyclerView.setLoadComplete(true);
            }else{
                recyclerView.setLoadComplete(false);
                page++;
            }
        }
        // Called after every merge, including an empty or short page.
        activate();
    }
}
