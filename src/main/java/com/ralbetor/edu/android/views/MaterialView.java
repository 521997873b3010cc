/*
 * Shows one navigation entry's list, loaded page by page from "App.Nav.GetList" with the entry's
 * id, type, sort order and class filter as parameters. The constructor fixes navType and navId.
 * setupView then inflates the layout, binds the sort and filter buttons and picks an adapter for
 * navType over the shared dataList. Sort taps and filter picks change sortType, currentNavId or
 * classId and call the inherited refreshData. Replies are parsed on the main thread, and addItems
 * appends to dataList, shows or hides the adapter's footer and advances the inherited page counter
 * after a full page of 20.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.EnrollAdapter;
import com.ralbetor.edu.android.adapters.ExamAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.adapters.MaterialAdapter;
import com.ralbetor.edu.android.adapters.MenuAdapter;
import com.ralbetor.edu.android.adapters.OnlineAdapter;
import com.ralbetor.edu.android.beans.DataBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List for one navigation entry; navType picks the adapter ("1" to "4", "6") and toggles sorting
 * ("6") and filtering ("4").
 */
public class MaterialView extends BaseView {

    protected LoadMoreAdapter adapter;
    /**
     * navId is fixed at construction. currentNavId starts equal to it and is replaced by filter
     * picks, and only currentNavId goes into each request.
     */
    private String navId, navType;
    private TextView filterText, priceSortText, saleSortText;
    private View filterLayout;

    /**
     * Stays 0 until a sort button is tapped; price sort sets 2 and sales sort sets 1.
     */
    private int sortType = 0;
    private List<DataBean> dataList = new ArrayList<>();
    private FilterView filterView;
    private String currentNavId;
    /**
     * Stays null until the filter panel reports a pick, and the null goes into the request map as
     * it is.
     */
    private String classId;

    /**
     * Toggles between the filter panel and the two sort buttons. While the filter is selected the
     * sort buttons are hidden; deselecting it brings them back and hides the panel.
     */
    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (filterText.isSelected()) {
                filterText.setSelected(false);
                priceSortText.setVisibility(View.VISIBLE);
                saleSortText.setVisibility(View.VISIBLE);
                hideFilter();
            } else {
                priceSortText.setVisibility(View.GONE);
                saleSortText.setVisibility(View.GONE);
                filterText.setSelected(true);
                showFilter();
            }
        }
    };

    public MaterialView(Context context, String navId, String navTitle, String navType) {
        super(context);
        setTitle(navTitle);
        this.navType = navType;
        this.navId = navId;
        currentNavId = navId;
        setupView();
    }


    private void bindViews(View layout) {
        filterText = layout.findViewById(R.id.tv_filter);
        priceSortText = layout.findViewById(R.id.tv_sort_price);
        saleSortText = layout.findViewById(R.id.tv_sort_sale);
        // Type "6" gets no sorting: its buttons are disabled and blanked, so its sortType stays 0.
        if (!navType.equals("6")) {
            priceSortText.setOnClickListener(v -> onPriceSortClick(v));
            saleSortText.setOnClickListener(v -> onSaleSortClick(v));
        } else {
            priceSortText.setEnabled(false);
            saleSortText.setEnabled(false);
            priceSortText.setText("");
            saleSortText.setText("");
        }
        filterText.setOnClickListener(filterClickListener);
    }

    /**
     * Selecting price clears the other two selections, so only one of the three header buttons
     * shows as active.
     */
    private void onPriceSortClick(View layout) {
        filterText.setSelected(false);
        saleSortText.setSelected(false);
        priceSortText.setSelected(true);
        setSortType(2);
    }

    private void onSaleSortClick(View layout) {
        filterText.setSelected(false);
        saleSortText.setSelected(true);
        priceSortText.setSelected(false);
        setSortType(1);
    }

    private void setupView() {
        // getRootView is read after initLayout has inflated it, and the sort and filter buttons
        // come from that view.
        initLayout(R.layout.material_list, 1);
        bindViews(getRootView());

        filterLayout = findView(R.id.rl_filter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                float density = getContext().getResources().getDisplayMetrics().density;
                outRect.top = (int) (1 * density + 0.5);
            }
        });

        // Any navType other than "1" to "4" and "6" leaves adapter null, and the footer call below
        // then throws.
        switch (navType) {
            case "1":
                adapter = new MaterialAdapter(getContext(), dataList);
                break;
            case "2":
                adapter = new OnlineAdapter(getContext(), dataList);
                break;
            case "3":
                adapter = new ExamAdapter(getContext(), dataList);
                break;
            case "4":
                adapter = new MenuAdapter(getContext(), dataList);
                break;
            case "6":
                adapter = new EnrollAdapter(getContext(), (List) dataList, navId);
                break;

        }
        adapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(getContext()));
        // Every type except "4" gets the filter panel, wired to this view's reset and selection
        // handlers and given navId. Type "4" hides the whole filter row and leaves filterView
        // null.
        if (!navType.equals("4")) {
            filterView = findView(R.id.fv_filter);
            filterView.setMode(navType);
            filterView.setOnClickListener(v -> resetFilter(v));
            filterView.setDataCallBack((navID, nav, isClick) -> onFilterSelected(navID, nav, isClick));
            filterView.setNavID(navId);

        } else {
            filterLayout.setVisibility(View.GONE);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Tapping the panel closes it and restores the sort buttons, the same end state as deselecting
     * the filter button.
     */
    private void resetFilter(View layout) {

        filterView.setVisibility(View.GONE);
        filterText.setSelected(false);
        priceSortText.setVisibility(View.VISIBLE);
        saleSortText.setVisibility(View.VISIBLE);
    }

    private void onFilterSelected(String navID, List<String> nav, boolean isClick) {



        System.out.println("navID = [" + navID + "], ids = [" + nav + "]");
        // The last entry of nav is the class id. Of the entries before it, the last non-empty one
        // becomes the nav id sent next. For nav = ["a", "", "b", "c"], classId is "c" and
        // currentNavId is "b"; if every earlier entry is empty, currentNavId is "".
        classId = nav.get(nav.size() - 1);
        currentNavId = "";
        for (int i = 0; i < nav.size() - 1; i++) {
            if (!nav.get(i).isEmpty()) {
                currentNavId = nav.get(i);
            }
        }
        // Only a report caused by a tag pick reloads here; the panel is shown again in every case.
        if (isClick) {
            refreshData(false);
        }
        filterView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadData() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {

                Map<String, String> data = new HashMap<String, String>();
                data.put("navId", currentNavId);
                // A refresh asks for page 1; otherwise the inherited page, which addItems advances
                // after a full page.
                data.put("page", refreshing ? "1" : String.valueOf(page));
                data.put("perpage", String.valueOf(20));
                data.put("navType", navType);
                data.put("sort", String.valueOf(sortType));
                data.put("classId", classId);
                System.out.println("thedata:" + data.toString());
                return NetUtil.httpPost(getContext(), "App.Nav.GetList", data);
            }

            @Override
            protected void onPostExecute(String jsonStr) {
                handleResult(jsonStr);
            }

            protected void handleResult(String jsonStr) {
                super.onPostExecute(jsonStr);
                // These run before parsing, so every reply clears the refresh spinner and the
                // list's loading state.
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
                        // Reached after both a success and a server-side error; only an empty
                        // reply or a parse failure reaches showToastRes.
                        showEmpty(dataList.size() == 0);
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
        // A refresh empties the list and sets page to 1 before the new items arrive, so a full
        // first page leaves page at 2.
        if (refreshing) {
            dataList.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        // No items ends paging and hides the load-more footer. After a refresh this leaves
        // dataList empty, which showEmpty then sees.
        if (jsonArray == null || jsonArray.length() == 0) {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        } else {
            int start = dataList.size();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                DataBean bean = DataBean.create(json, navType);
                dataList.add(bean);
            }
            // From an empty list, redraw everything; otherwise notify only the new range. For
            // example, 20 existing items plus 20 new ones notify positions 20 to 39.
            if (start == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(start, jsonArray.length());
            }

            // Fewer than the 20 requested means the last page, so the footer goes and loading more
            // stops. A full page keeps the footer and moves page forward.
            if (jsonArray.length() < 20) {
                adapter.hideFooter();
                recyclerView.setLoadComplete(true);
            } else {
                recyclerView.setLoadComplete(false);
                adapter.showFooter();
                page++;
            }
        }
        activate();
    }

    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * This call does not change the panel's visibility itself; onFilterSelected is where the panel
     * is set visible.
     */
    public void showFilter() {
        filterView.loadFilters(false);
    }

    public void setSortType(int sortType) {
        // Tapping the sort that is already active does nothing, so repeated taps do not reload.
        if (this.sortType == sortType) return;
        this.sortType = sortType;
        refreshData(false);
    }

    public void hideFilter() {
        filterView.setVisibility(View.GONE);
    }
}
