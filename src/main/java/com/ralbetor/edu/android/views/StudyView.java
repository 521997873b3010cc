/*
 * Shows a paged exam list from the App.User.Examine endpoint. The same type value goes both into
 * the request and into ExamAdapter.setMode. loadData fetches one page in the background.
 * handleResult parses the reply on the UI thread and passes its top-level data array to
 * appendItems. appendItems fills exams with ExamBean rows, notifies the adapter and advances the
 * page counter shared with BaseView, unless the page is short.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.ExamAdapter;
import com.ralbetor.edu.android.beans.DataBean;
import com.ralbetor.edu.android.beans.ExamBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 考试列表
 */
public class StudyView extends BaseView {
    /**
     * Typed as DataBean to match ExamAdapter; every entry added is an ExamBean, which the compiler
     * allows only because ExamBean is assignable to DataBean.
     */
    private List<DataBean> exams = new ArrayList<>();
    private ExamAdapter adapter;
    private int type;

    public StudyView(Context context, String title, int type) {
        super(context);
        setTitle(title);
        this.type = type;
        initView();
    }

    private void initView() {
        initLayout(R.layout.base_list, 1);
        adapter = new ExamAdapter(getContext(), exams);
        // Set before the adapter is attached, so the mode is in place when the first rows bind.
        adapter.setMode(type);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each row gets a 1dp bottom gap. At density 1.5, 1.5+0.5 = 2.0 gives 2 px; at
                // 0.75, 1.25 gives 1 px, so the gap stays non-zero for any density of at least
                // 0.5.
                double scale = getContext().getResources().getDisplayMetrics().density;
                outRect.bottom = (int) (scale + 0.5);
            }
        });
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
                // Dismissed under the same selected condition that showed the spinner in
                // onPreExecute.
                if (!selected) dismissLoading();
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            // The rows are the top-level data array itself, with no nested items
                            // key.
                            appendItems(json.optJSONArray("data"));
                        } else {
                            if (!selected) showToast(json.getString("msg"));
                        }
                        showEmpty(exams.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached for an empty reply, an unparsable one, or one missing ret or msg.
                showToastRes(R.string.error_network_fail);
            }

            protected String fetchPage(String... strings) {
                Map<String, String> params = new HashMap<>();
                params.put("type", String.valueOf(type));
                // A refresh sends page 1 regardless of the stored counter; appendItems resets page
                // to 1 when the reply arrives.
                params.put("page", refreshing ? "1" : String.valueOf(page));
                params.put("perpage", String.valueOf(20));
                return NetUtil.httpPost(getContext(), "App.User.Examine", params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void appendItems(JSONArray data) {
        if (refreshing) {
            exams.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if(data == null || data.length() == 0){
            recyclerView.setLoadComplete(true);
        }else{
            int size = exams.size();
            for (int i = 0; i < data.length(); i++)
                exams.add(new ExamBean(data.optJSONObject(i)));
            // A full notify is used when the list was empty; otherwise only the new tail is
            // inserted, starting at the old size.
            if(size == 0){
                adapter.notifyDataSetChanged();
            }else{
                adapter.notifyItemRangeInserted(size, data.length());
            }
            // 20 rows means more may follow, so page goes up by one; fewer, or none, ends loading.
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
