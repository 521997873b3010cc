/*
 * Shows a paged, pull-to-refresh list of events for one admin id, using the recycler view,
 * refresher, paging flags and loading helpers it inherits. loadData fetches a page in the
 * background and handleResult parses the reply on the UI thread, passing the items to
 * appendEvents. That method grows or replaces the list and decides from the page size whether the
 * load-more footer stays.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.EventAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.EventBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventView extends BaseView {
    private List<EventBean> events = new ArrayList<>();
    protected EventAdapter adapter;
    private String keyword;
    private String adminId;

    public EventView(Context context, String adminId, String title) {
        super(context);
        setTitle(title);
        this.adminId = adminId;
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        initLayout(R.layout.news_list, 1);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
                // Converts 20 dp to pixels with rounding; at density 2.0 that is 40 px, used for
                // the left, right and bottom gaps.
                int margin = (int) (20 * getContext().getResources().getDisplayMetrics().density + 0.5);
                rect.right = margin;
                rect.left = margin;
                rect.bottom = margin;
                // The item at adapter position 0 also gets the same gap on top.
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    rect.top = rect.bottom;
                }
            }
        });

        adapter = new EventAdapter(getContext(), events);
        adapter.setKeyword(keyword);
        adapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading message is shown only while the view is not selected, and
                // handleResult dismisses it under the same condition.
                if (!selected) {
                    showLoadingMessage(R.string.loading);
                }
            }

            @Override
            protected String doInBackground(String... params) {
                return requestList(params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                if (!selected) {
                    dismissLoading();
                }
                // The refresh spinner and the load-more state are ended before parsing, so they
                // stop even when the reply is empty or invalid.
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jresp = new JSONObject(s);
                        if (jresp.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject jdata = jresp.getJSONObject("data");
                            appendEvents(jdata.optJSONArray("items"));
                        } else if (!selected) {
                            showToast(jresp.getString("msg"));
                        }

                        // After a parsed reply, the empty state shows only when no events are
                        // held. The return skips the failure toast, which is reached only on an
                        // empty reply or a parse error.
                        showEmpty(events.size() == 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                showToastRes(R.string.error_network_fail);
            }

            protected String requestList(String... arg0) {
                Map<String, String> argMap = new HashMap<String, String>();
                argMap.put("admin_id", adminId);
                // A refresh always asks for page 1; otherwise page is sent, which appendEvents
                // advances after each full page.
                argMap.put("page", refreshing ? "1" : String.valueOf(page));
                argMap.put("perpage", String.valueOf(20));
                return NetUtil.httpPost(getContext(), "App.Group.GetList", argMap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void appendEvents(JSONArray jevents) {
        // A refresh replaces the list and resets page to 1 before adding items; the increment
        // below then makes it 2 when the page is full.
        if (refreshing) {
            events.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if (jevents != null && jevents.length() != 0) {
            int oldcount = events.size();
            for (int i = 0; i < jevents.length(); ++i) {
                events.add(new EventBean(jevents.optJSONObject(i)));
            }
            // An empty list gets a full redraw; otherwise only the new range is announced, shifted
            // by the header rows. For example, 1 header and 20 held items put 20 new rows at
            // position 21.
            if (oldcount == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(adapter.getHeaderCount() + oldcount, jevents.length());
            }
        } else {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }

        // A page of at least 20 items means more may exist, so load-more is reopened and page
        // advances; a shorter page closes it.
        if (jevents != null && jevents.length() >= 20) {
            recyclerView.setLoadComplete(false);
            adapter.showFooter();
            ++page;
        } else {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }

        activate();
    }
}
