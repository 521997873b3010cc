/*
 * Shows a paged news list for one navigation id, optionally narrowed by a search keyword. loadData
 * posts a request on the AsyncTask thread pool, and its callback on the main thread parses the
 * JSON reply and passes the "items" array to addNews. addNews appends NewsBean objects to
 * newsList, the same list the NewsAdapter renders, then updates the adapter, the page counter and
 * the load-more footer. The page, refreshing and destroyed state used here is inherited from
 * BaseView.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.adapters.NewsAdapter;
import com.ralbetor.edu.android.beans.NewsBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsView extends BaseView {
    private String navId;
    /**
     * Null until setKeyword is called, so initView hands null to the adapter at construction time.
     */
    private String keyword;
    protected NewsAdapter adapter;
    /**
     * Shared by reference with the adapter, so every change to it must be followed by an adapter
     * notification.
     */
    private List<NewsBean> newsList = new ArrayList<>();

    public NewsView(Context context, String navId, String title) {
        super(context);
        setTitle(title);
        this.navId = navId;
        initView();
    }

    private void initView(){
        initLayout(R.layout.news_list, 1);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // 每一项上方留出约1dp的间隔
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                // Rounds the density to the nearest whole pixel: density 2.0 gives (int)2.5 = 2 px
                // and density 1.5 gives 2 px.
                outRect.top = (int)(metrics.density + 0.5);
            }
        });
        // The adapter is created once and keeps rendering newsList; later loads only mutate the
        // list.
        adapter = new NewsAdapter(getContext(), newsList);
        adapter.setKeyword(keyword);
        adapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadData(){
        new AsyncTask<String, String, String>(){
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
                if(!destroyed) {
                    showLoadingMessage(R.string.loading);
                }
            }

            protected void handleResult(String s){
                super.onPostExecute(s);
                // The destroyed checks keep dialog and toast calls from running after the view has
                // been torn down while the request was in flight.
                if(!destroyed) {
                    dismissLoading();
                }
                // The pull-to-refresh spinner and the load-more state are reset on every reply,
                // failures included, so neither stays stuck.
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                if(!TextUtils.isEmpty(s)){
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if(jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE){
                            JSONObject data = jsonObject.getJSONObject("data");
                            addNews(data.optJSONArray("items"));
                        }else{
                            if(!destroyed)
                                showToast(jsonObject.getString("msg"));
                        }
                        // Reached for both success and server-error replies, and the return skips
                        // the network-failure toast below; that toast shows only for an empty
                        // reply or a parse exception.
                        showEmpty(newsList.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 数据出错
                showToastRes(R.string.error_network_fail);
            }

            protected String requestData(String... strings){
                Map<String, String> params = new HashMap<>();
                if(!TextUtils.isEmpty(keyword)) {
                    params.put("keyword", keyword);
                }
                params.put("navId", navId);
                // A refresh always asks for page 1; otherwise page holds the next page to fetch,
                // which addNews advances.
                params.put("page", refreshing ? "1" : String.valueOf(page));
                // The page size of 20 must match the >= 20 test in addNews, or paging stops early
                // or never ends.
                params.put("perpage", String.valueOf(20));
                // An empty keyword selects the plain list endpoint; a non-empty one selects the
                // search endpoint and is also sent as the "keyword" parameter.
                if (TextUtils.isEmpty(keyword)) {
                    return NetUtil.httpPost(getContext(), "App.News.NewsList", params);
                } else {
                    return NetUtil.httpPost(getContext(), "App.News.SeekNews", params);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void addNews(JSONArray array){
        // On refresh the old items are dropped and the adapter told before new items arrive, so
        // notifications below start from an empty list.
        if(refreshing) {
            newsList.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if(array != null && array.length() != 0){
            int originSize = newsList.size();
            for(int i = 0; i < array.length(); i++){
                newsList.add(new NewsBean(array.optJSONObject(i)));
            }
            if(originSize == 0){
                adapter.notifyDataSetChanged();
            }else{
                // Positions are offset by the adapter's header count because the adapter puts its
                // header rows ahead of the list items.
                adapter.notifyItemRangeInserted(originSize + adapter.getHeaderCount(), array.length());
            }
        }else{
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }
        // A full page of 20 implies more may exist. Example: a refresh returns 20 items, so page
        // goes 1 to 2 and the footer stays; the next load asks for page 2, gets 7, and the footer
        // hides and loading is marked complete.
        if(array != null && array.length() >= 20){
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            page++;
        }else{
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }
        activate();
    }

    /**
     * Replaces the search keyword, updates the adapter if it already exists, empties the list and
     * triggers a new load through BaseView.refreshData.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
        if(adapter != null) {
            adapter.setKeyword(keyword);
        }
        newsList.clear();
        refreshData(false);
    }
}
