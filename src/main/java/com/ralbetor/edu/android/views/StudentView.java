/*
 * Serves three record lists from one class, chosen by type: 0, 1, or any other value. Each gets
 * its own OA endpoint and its own key for the name filter. fetchPage builds pageindex, pagesize
 * and optional filters from the fields that setFilter stores, then posts with httpPostOA.
 * handleResult reads the rows from the top-level data array and passes them to appendItems.
 * appendItems merges them into students and keeps the footer, the load-complete state and the page
 * counter in step.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.adapters.StudentAdapter;
import com.ralbetor.edu.android.beans.StudentBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 潜在客户／学员／报名缴费列表
 */
public class StudentView extends BaseView {
    /**
     * Chooses the endpoint and the name key in fetchPage and is also passed to StudentAdapter. Any
     * value other than 0 or 1 falls into the studentregisterfee branch.
     */
    private int type;
    private List<StudentBean> students = new ArrayList<>();
    private StudentAdapter adapter;
    /**
     * Both are null until setFilter runs; a null or empty value is left out of the request.
     */
    private String name, mobile;

    public StudentView(Context context, int type) {
        super(context);
        this.type = type;
        initView();
    }

    private void initView() {
        initLayout(R.layout.base_list, 1);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only adapter position 0 gets a 20dp top inset; every card gets 8dp on each side
                // and 20dp below. At density 3.0, 20*3+0.5 = 60.5 truncates to 60 px.
                if(parent.getChildAdapterPosition(view) == 0){
                    outRect.top = (int) (20 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                }
                outRect.left = (int) (8 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                outRect.right = (int) (8 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                outRect.bottom = (int) (20 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            }
        });
        adapter = new StudentAdapter(getContext(), students, type);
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
                if (!selected) showLoadingMessage(R.string.loading);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                if (!selected) dismissLoading();
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Success here is the literal code 100000, and the rows come from the
                        // top-level data array.
                        if (json.getInt("ret") == 100000) {
                            appendItems(json.optJSONArray("data"));
                        } else {
                            if (!selected) showToast(json.getString("msg"));
                        }
                        showEmpty(students.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }

            protected String fetchPage(String... strings) {
                String api;
                Map<String, String> params = new HashMap<>();
                params.put("pageindex", refreshing ? "1" : String.valueOf(page));
                params.put("pagesize", String.valueOf(20));
                // mobile is sent under the same key for all three types; only the name key changes
                // with type.
                if(!TextUtils.isEmpty(mobile)) params.put("mobile", mobile);

                if(type == 0){
                    if(!TextUtils.isEmpty(name)) params.put("name", name);
                    api = NetUtil.getOaUrl("studentpotential/list.do");
                }else if(type == 1){
                    if(!TextUtils.isEmpty(name)) params.put("qianzainame", name);
                    api = NetUtil.getOaUrl("student/list.do");
                }else{
                    if(!TextUtils.isEmpty(name)) params.put("studentname", name);
                    api = NetUtil.getOaUrl("studentregisterfee/list.do");
                }

                return NetUtil.httpPostOA(getContext(), api, params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void appendItems(JSONArray data) {
        if (refreshing) {
            students.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if(data == null || data.length() == 0){
            // For an empty or null batch, the footer is hidden and loading is stopped here, and
            // the block below repeats both.
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }else{
            int size = students.size();
            for (int i = 0; i < data.length(); i++)
                students.add(new StudentBean(data.optJSONObject(i)));
            if(size == 0){
                adapter.notifyDataSetChanged();
            }else{
                // Adapter positions count header rows first, so the insert start is offset by
                // getHeaderCount. For example, 1 header and 20 existing rows places 20 new rows at
                // 21 to 40.
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + size, data.length());
            }
        }

        // Runs for every reply. A null or short page hides the footer and stops loading; a full
        // 20-row page shows the footer, re-enables loading and moves page from n to n+1.
        if(data == null || data.length() < 20){
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }else{
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            page++;

        }
        activate();
    }

    /**
     * Only stores the filters; they apply on the next fetchPage. If that fetch is a refresh, it
     * sends pageindex 1 and appendItems clears students, so the filtered results start from the
     * first page.
     */
    public void setFilter(String name, String mobile){
        this.name = name;
        this.mobile = mobile;
    }
}
