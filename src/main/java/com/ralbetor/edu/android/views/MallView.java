/*
 * Shows store items in two columns, fetched page by page from the "App.Standings.IntegralStore"
 * call. The constructor sets the title and builds the list once. loadData posts the page request
 * off the main thread and hands the reply to addItems on the main thread. addItems appends to
 * beans, which both the adapter and the spacing decoration read. It advances the inherited page
 * counter only after a full page of 20, so the next request asks for the page after it.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.MallAdapter;
import com.ralbetor.edu.android.beans.MallBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallView extends BaseView {

    /**
     * Shared by the adapter, which draws it, and by the spacing decoration, which reads its size
     * to find the last row.
     */
    private List<MallBean> beans = new ArrayList<>();
    protected MallAdapter adapter;

    public MallView(Context context, String navName) {
        super(context);
        setTitle(navName);
        initViews();
    }

    private void initViews() {
        initLayout(R.layout.mall_list, 2);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int pos = parent.getChildAdapterPosition(view);
                float density = getContext().getResources().getDisplayMetrics().density;
                // Positions 0 and 1 are the first row of two columns. At density 2.0, 12dp gives
                // (int) 24.5 = 24 px and 17dp gives 34 px. A position of -1 also takes this branch
                // and neither column branch below, since -1 % 2 is -1 in Java.
                if (pos < 2) {
                    outRect.top = (int) (12 * density + 0.5f);
                } else {
                    outRect.top = (int) (17 * density + 0.5f);
                }
                // Even positions are the left column, with a wide outer margin on the left and a
                // narrow 4.5dp gap toward the middle; odd positions mirror this. At density 2.0,
                // 4.5dp rounds down to 9 px.
                if (pos % 2 == 0) {
                    outRect.left = (int) (24 * density + 0.5f);
                    outRect.right = (int) (4.5 * density + 0.5);
                }
                if (pos % 2 == 1) {
                    outRect.left = (int) (4.5 * density + 0.5);
                    outRect.right = (int) (24 * density + 0.5f);
                }
                // Gives the whole last row a bottom margin. With 5 items only position 4 gets it.
                // With 6 items positions 4 and 5 both do, because the even count puts position
                // size - 2 in the last row.
                if(pos == beans.size() - 1) {
                    outRect.bottom = (int) (24 * density + 0.5f);
                }
                if(pos == beans.size() - 2 && beans.size() % 2 == 0) {
                    outRect.bottom = (int) (24 * density + 0.5f);
                }
            }
        });
        adapter = new MallAdapter(getContext(), beans);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {

                Map<String, String> data = new HashMap<String, String>();
                // A refresh always asks for page 1; otherwise the inherited page counter, which
                // addItems advances, picks the next page.
                data.put("page", refreshing ? "1" : String.valueOf(page));
                data.put("perpage", String.valueOf(20));
                return NetUtil.httpPost(getContext(), "App.Standings.IntegralStore", data);
            }

            @Override
            protected void onPostExecute(String jsonStr) {
                handleResult(jsonStr);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!destroyed) {
                    showLoadingMessage(R.string.loading);
                }
            }

            protected void handleResult(String jsonStr) {
                super.onPostExecute(jsonStr);
                if (!destroyed) {
                    dismissLoading();
                }
                // These two run before parsing, so they happen on every reply, whether it is
                // empty, fails or succeeds.
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject jObj = json.getJSONObject("data");
                            addItems(jObj.optJSONArray("items"));
                        } else {
                            if (!destroyed) {
                                showToast(json.getString("msg"));
                            }
                        }
                        // Reached after a success and after a server error message; only an empty
                        // reply or a parse failure falls through to the network-failure toast.
                        showEmpty(beans.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void addItems(JSONArray jsonArray) {
        // A refresh replaces the list instead of appending and resets page to 1 before the page++
        // below. After a full first page, the next load therefore asks for page 2.
        if (refreshing) {
            beans.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if (jsonArray == null || jsonArray.length() == 0) {
            recyclerView.setLoadComplete(true);
        } else {
            int start = beans.size();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                MallBean bean = new MallBean(json);
                beans.add(bean);
            }
            // The first batch redraws everything; later batches notify only the inserted range.
            // For example, 20 existing beans plus 20 new ones notify positions 20 to 39.
            if (start == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(start, jsonArray.length());
            }

            // A batch shorter than the 20 requested is taken as the last page, so loading more is
            // switched off. A full batch keeps it on and moves page forward.
            if (jsonArray.length() < 20) {
                recyclerView.setLoadComplete(true);
            } else {
                recyclerView.setLoadComplete(false);
                page++;
            }
        }
        activate();
    }
}
