/*
 * Shows a paged list of orders filtered by one status tab. loadData posts the request on the
 * AsyncTask thread pool with the page, a page size of 20 and the status code picked from
 * statusValues; the main-thread callback parses the JSON and hands "items" to addOrders. addOrders
 * appends OrderBean objects to the list the OrderAdapter renders and decides whether the load-more
 * footer stays. showEmpty is overridden so the empty state shows order-specific text and image
 * instead of a refresh button.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.adapters.OrderAdapter;
import com.ralbetor.edu.android.beans.OrderBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderView extends BaseView {
    /**
     * Used as an index into statusValues, so it must lie in 0..4 or requestData throws
     * ArrayIndexOutOfBoundsException on the worker thread.
     */
    private int status;
    private OrderAdapter adapter;
    /**
     * Indexed by status: status 0 sends "5", status 1 sends "0", status 4 sends "3".
     */
    private static final String[] statusValues = new String[]{
            "5", "0", "1", "2", "3"
    };
    /**
     * Shared by reference with the adapter; each change is followed by an adapter notification.
     */
    private List<OrderBean> orders = new ArrayList<>();

    public OrderView(Context context, int status) {
        super(context);
        this.status = status;
        initView();
    }

    private void initView(){
        initLayout(R.layout.order_list, 1);
        adapter = new OrderAdapter(getContext(), orders);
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

            protected void handleResult(String s){
                super.onPostExecute(s);
                // No loading dialog is shown for this list; only the refresh spinner and the
                // load-more state are reset, on every reply.
                refresher.setRefreshing(false);
                recyclerView.resetLoading();
                if(!TextUtils.isEmpty(s)){
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if(jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE){
                            JSONObject data = jsonObject.getJSONObject("data");
                            addOrders(data.optJSONArray("items"));
                        }else{
                            if(!destroyed)
                                showToast(jsonObject.getString("msg"));
                        }
                        // Runs for both success and server-error replies; the return then skips
                        // the network-failure toast, which appears only for an empty reply or a
                        // parse exception.
                        showEmpty(orders.size() == 0);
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
                // A refresh always requests page 1; otherwise page is the next page, advanced in
                // addOrders.
                params.put("page", refreshing ? "1" : String.valueOf(page));
                params.put("perpage", String.valueOf(20));
                params.put("status", statusValues[status]);
                return NetUtil.httpPost(getContext(), "App.Shop.OrderForm", params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void addOrders(JSONArray array){
        // On refresh the old orders are cleared and page reset before appending, so the range
        // notifications below count from an empty list.
        if(refreshing) {
            orders.clear();
            adapter.notifyDataSetChanged();
            page = 1;
        }
        if(array != null && array.length() != 0){
            int originSize = orders.size();
            for(int i = 0; i < array.length(); i++){
                orders.add(new OrderBean(array.optJSONObject(i)));
            }
            if(originSize == 0){
                adapter.notifyDataSetChanged();
            }else{
                // The inserted range starts at originSize with no header offset.
                adapter.notifyItemRangeInserted(originSize, array.length());
            }

            // Fewer than 20 items means the last page. Example: page 3 returns 12 orders, so the
            // footer hides and loading is marked complete; 20 orders would advance page to 4 and
            // keep the footer.
            if(array.length() < 20){
                adapter.hideFooter();
                recyclerView.setLoadComplete(true);
            }else{
                recyclerView.setLoadComplete(false);
                adapter.showFooter();
                page++;
            }
        }else{
            // An empty or missing array also ends paging.
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        }

        activate();
    }

    @Override
    public void showEmpty(boolean empty) {
        super.showEmpty(empty);
        TextView textView = getRootView().findViewById(R.id.tv_nodata);
        if(textView != null) {
            textView.setText("您还没有相关的订单");
        }
        textView = getRootView().findViewById(R.id.tv_refresh);
        if(textView != null) {
            textView.setVisibility(View.GONE);
        }
        ImageView imageView = getRootView().findViewById(R.id.iv_nodata);
        if(imageView != null) {
            imageView.setImageResource(R.drawable.no_order);
        }
    }
}
