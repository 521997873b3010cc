/*
 * Shows the user's shopping cart as a paged, pull-to-refresh list where items can be checked one
 * by one or all at once, deleted, or sent to checkout. loadCart posts a page request on a
 * background thread, and appendItems turns the returned array into CartBean rows, restoring each
 * row's checked state from the static checkedIds set so selections survive reloads. Every adapter
 * change reaches the registered data observer, which runs refreshSelectAll to sync checkedIds, the
 * check-all icon and the count and total labels. Deleting items and returning successfully from
 * OrderActivity both go through refresh, which makes the next load restart at page one and replace
 * the list.
 */
package com.ralbetor.edu.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.CartAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.CartBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartActivity extends BaseActivity {

    private TextView buyText;

    private TextView totalPriceText;

    private ImageView checkAllIcon;

    private TextView checkAllText;

    private TextView deleteAllText;

    private MyRecyclerView recyclerView;

    /**
     * Number of the next page asked for by a normal load. It starts at 1 and only goes up after a
     * full page arrives.
     */
    private int page = 1;

    private SwipeRefreshLayout refresher;

    private CartAdapter cartAdapter;

    /**
     * Backing list given to the adapter in initViews. It is changed in place so the adapter keeps
     * seeing the same instance.
     */
    private List<CartBean> cartBeans = new ArrayList<>();

    /**
     * Static, so selections outlive reloads and new instances of this screen. Keyed by CartBean
     * id, rewritten by refreshSelectAll and read by appendItems.
     */
    public static Set<String> checkedIds = new HashSet<>();

    /**
     * Items asked for per request. A page shorter than this is taken as the last one.
     */
    private static int pageSize = 10;

    /**
     * While true, the request asks for page 1 and appendItems clears the list before adding. Only
     * appendItems resets it, so a failed response leaves it set for the next load.
     */
    private boolean refreshing = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        setTitleRes(R.string.my_cart);
        initViews();
        // The first load runs with page 1 and refreshing false, so it simply appends.
        loadCart();
    }

    /**
     * Builds two parallel comma-separated lists over the checked rows, the ids and one "0" per id.
     * For example, checked ids 7 and 9 give "7,9" and "0,0", which are sent to updateCart only
     * after the user confirms.
     */
    private void deleteSelected(final View view) {
        StringBuilder cartIdsBuilder = new StringBuilder();
        String proNum = "";
        for (int i = 0; i < cartBeans.size(); i++) {
            if (cartBeans.get(i).isChecked()) {
                // Every entry gets a leading comma, and the first one is removed once after the
                // loop, so the first item needs no special case.
                cartIdsBuilder.append(",");
                cartIdsBuilder.append(cartBeans.get(i).getId());
                proNum = proNum + "," + "0";
            }
        }

        if (cartIdsBuilder.length() > 0) {
            cartIdsBuilder.deleteCharAt(0);
        }

        final String cartIds = cartIdsBuilder.toString();

        // This check must come before the substring below, because with nothing checked proNum is
        // empty and substring(1) would throw.
        if (TextUtils.isEmpty(cartIds)) {
            showToast("您没有选择任何商品");
            return;
        }

        final String productNums = proNum.substring(1);

        new AlertDialog.Builder(CartActivity.this)
                .setMessage("是否要删除选中的商品")
                /**
                 * 添加取消按钮
                 */
                .setNegativeButton("取消", null)
                /**
                 * 添加确定按钮
                 */
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCart(cartIds, productNums);
                    }
                }).create().show();  //创建对话框对象并显示

    }

    /**
     * Posts ids with matching quantities to the update endpoint. deleteSelected passes 0 for each
     * id. Success reloads the list through refresh, and a server error shows its msg.
     */
    public void updateCart(final String cartIds, final String productNums) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                // The task is started with an empty String array, so params go unused and the body
                // comes from the captured arguments.
                return request(strings);
            }

            @Override
            protected void onPostExecute(String response) {
                handleResult(response);
            }

            protected String request(String... params) {
                Map<String, String> body = new HashMap<>();
                body.put("ids", cartIds);
                body.put("productNum", productNums);
                return NetUtil.httpPost(CartActivity.this, "App.Shop.UpToCart", body);
            }

            protected void handleResult(String response) {
                super.onPostExecute(response);
                // An empty response or a parse failure falls through to the network-failure toast.
                // The return inside try keeps that toast from also showing after a parsed reply.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            refresh();
                        } else {
                            showToast(jsonObject.getString("msg"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    View.OnClickListener deleteAllListener = v -> deleteSelected(v);

    View.OnClickListener checkAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the selection: if every row is checked, all are unchecked; otherwise all are
            // checked. For example, 3 of 5 checked leads to all 5 checked. An empty cart takes the
            // uncheck branch because 0 equals 0.
            int checkCount = 0;
            for (int i = 0; i < cartBeans.size(); i++) {
                if (cartBeans.get(i).isChecked()) {
                    checkCount++;
                }
            }

            if (checkCount == cartBeans.size()) {
                for (int i = 0; i < cartBeans.size(); i++) {
                    cartBeans.get(i).setChecked(false);
                }
                checkAllIcon.setSelected(false);
            } else {
                for (int i = 0; i < cartBeans.size(); i++) {
                    cartBeans.get(i).setChecked(true);
                }
                checkAllIcon.setSelected(true);
            }
            cartAdapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener buyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only checked rows are passed on, as the "items" extra. An empty selection stops here
            // with a toast.
            ArrayList<CartBean> selectCartBeans = new ArrayList<>();
            for (int i = 0; i < cartBeans.size(); i++) {
                if (cartBeans.get(i).isChecked()) {
                    selectCartBeans.add(cartBeans.get(i));
                }
            }

            if (selectCartBeans.size() == 0) {
                showToast("您还没有选择商品");
                return;
            }

            Intent intent = new Intent();
            intent.setClass(CartActivity.this, OrderActivity.class);
            intent.putExtra("items", selectCartBeans);
            // This request code is matched in onActivityResult so that a finished order reloads
            // the cart.
            startActivityForResult(intent, 696);
        }
    };

    private void initViews() {
        buyText = findViewById(R.id.tv_buy);
        buyText.setOnClickListener(buyListener);
        totalPriceText = findViewById(R.id.tv_total_price);
        checkAllIcon = findViewById(R.id.iv_check_all);
        checkAllText = findViewById(R.id.tv_check_all);
        deleteAllText = findViewById(R.id.tv_delete_all);
        deleteAllText.setOnClickListener(deleteAllListener);
        checkAllText.setOnClickListener(checkAllListener);
        // The icon and its label share one listener, so tapping either toggles the selection.
        checkAllIcon.setOnClickListener(checkAllListener);

        refresher = findViewById(R.id.srl_refresher);
        refresher.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresher.setRefreshing(true);
                refresh();
            }
        });

        cartAdapter = new CartAdapter(this, cartBeans);
        cartAdapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(this));

        // Every callback forwards to the no-argument onChanged(), which runs refreshSelectAll. Any
        // change to the list therefore recomputes the selection state and totals.
        cartAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshSelectAll();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                onChanged();
            }
        });

        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(cartAdapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int itemPosition = parent.getChildAdapterPosition(view);
                // The first position gets no gap. Every later row gets a top offset of density
                // plus 0.5, truncated, which is one dp rounded to pixels; for example, density
                // 2.75 gives 3.
                if (itemPosition > 0) {
                    outRect.top = (int) (CartActivity.this.getResources().getDisplayMetrics().density + 0.5F);
                }
            }
        });

        // Reaching the end of the list asks for the next page, using the current page value.
        recyclerView.setOnLoadMore(() -> loadMore());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    private void loadMore() {
        loadCart();
    }

    /**
     * Brings checkedIds in line with the loaded rows, adding checked ids and removing unchecked
     * ones. Ids of rows not currently loaded stay untouched. The icon is selected only when the
     * list is non-empty and fully checked.
     */
    private void refreshSelectAll() {
        int checkCount = 0;
        for (int i = 0; i < cartBeans.size(); i++) {
            if (cartBeans.get(i).isChecked()) {
                checkCount++;
                checkedIds.add(cartBeans.get(i).getId());
            } else {
                checkedIds.remove(cartBeans.get(i).getId());
            }
        }
        if (checkCount == cartBeans.size() && checkCount > 0) {
            checkAllIcon.setSelected(true);
        } else {
            checkAllIcon.setSelected(false);
        }
        refreshTotal();
    }

    /**
     * Sums price times count over the checked rows as a float. The label counts rows, not units;
     * for example, 12.5 x2 plus 3 x1 gives a count of 2 and a total of 28.00.
     */
    private void refreshTotal() {
        int count = 0;
        float total = 0;
        for (int i = 0; i < cartBeans.size(); i++) {
            CartBean bean = cartBeans.get(i);
            if (bean.isChecked()) {
                count++;
                total += bean.getPrice() * bean.getCount();
            }
        }

        buyText.setText("结算(" + count + ")");
        totalPriceText.setText("￥" + String.format("%.2f", total));
    }

    @Override
    public void refresh() {
        // The flag is set before the delayed load so that its request asks for page 1 and
        // appendItems replaces the list.
        refreshing = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCart();
            }
        }, 10);
    }

    /**
     * Requests either page 1 (on refresh) or the current page, then updates the title, the rows
     * and the empty view from the reply.
     */
    private void loadCart() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return request(strings);
            }

            @Override
            protected void onPostExecute(String response) {
                handleResponse(response);
            }

            protected void handleResponse(String response) {
                super.onPostExecute(response);
                // Both resets run before parsing, whatever the outcome, so the spinner stops and
                // load-more can fire again even after an error.
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        JSONObject obj = jsonObject.getJSONObject("data");
                        TextView textView = findViewById(R.id.toolbar_center_title);
                        // The count in the title comes from the server's total, not from the
                        // number of rows loaded so far.
                        textView.setText(getResources().getString(R.string.my_cart) + "(" + obj.getInt("total") + ")");
                        appendItems(obj.optJSONArray("items"));
                    } else {
                        showToast(jsonObject.getString("msg"));
                    }

                    // Runs after both branches, so an error reply on an empty cart still shows the
                    // empty view.
                    showEmptyView(cartBeans.size() == 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unparsable reply still brings the selection, icon and totals up to date
                    // with whatever rows remain.
                    refreshSelectAll();
                    showToastRes(R.string.error_network_fail);
                }
            }

            protected String request(String... params) {
                Map<String, String> body = new HashMap<>();
                // A refresh asks for page 1 without changing page; appendItems resets it once the
                // reply arrives.
                body.put("page", refreshing ? "1" : String.valueOf(page));
                body.put("perpage", String.valueOf(pageSize));
                return NetUtil.httpPost(CartActivity.this, "App.Shop.ShoppingCart", body);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void appendItems(JSONArray jsonArray) {
        // The list is cleared only here, after the reply arrives, so the old rows stay visible
        // while a reload is in flight.
        if (refreshing) {
            page = 1;
            cartBeans.clear();
            cartAdapter.notifyDataSetChanged();
            refreshing = false;
        }
        // An empty page marks the end. refreshSelectAll is called directly here, and after a
        // refresh this leaves the list cleared.
        if (jsonArray == null || jsonArray.length() == 0) {
            cartAdapter.hideFooter();
            recyclerView.setLoadComplete(true);
            refreshSelectAll();
            return;
        }

        int oldSize = cartBeans.size();
        for (int i = 0; i < jsonArray.length(); i++) {
            CartBean bean = new CartBean(jsonArray.optJSONObject(i));
            // Restores each row's check from ids kept across earlier loads.
            bean.setChecked(checkedIds.contains(bean.getId()));
            cartBeans.add(bean);
        }

        // The first batch, including the one right after a refresh clears the list, takes one
        // call. Later batches pass the start of the inserted range, offset by the header count,
        // and its length; for example, 1 header, 10 old rows and 10 new rows give 11 and 10.
        if (oldSize == 0) {
            cartAdapter.notifyDataSetChanged();
        } else {
            cartAdapter.notifyItemRangeInserted(cartAdapter.getHeaderCount() + oldSize, jsonArray.length());
        }

        // A short page, such as 7 of 10, ends paging. A full page keeps loading enabled and moves
        // page forward by one.
        if (jsonArray.length() < pageSize) {
            cartAdapter.hideFooter();
            recyclerView.setLoadComplete(true);
        } else {
            recyclerView.setLoadComplete(false);
            cartAdapter.showFooter();
            page++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the order screen reloads the cart. Cancelling leaves the list and
        // selections as they were.
        if (requestCode == 696 && resultCode == RESULT_OK) {
            refresh();
        }
    }
}
