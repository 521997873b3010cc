/*
 * Lists the signed-in member's tuition fees from App.User.Tuition, page by page. Paying a fee asks
 * App.Shop.TuitionOrder for an order and hands its id and price to PayActivity.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.AsyncTask;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.FeeAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.FeeBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeeActivity extends PagedListActivity<FeeBean> {

    public FeeActivity() {
        // false selects the main API's paging: page/perpage, SUCCESS_CODE, rows under data.items.
        super(false);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_fee;
    }

    @Override
    protected String getListTitle() {
        return "待缴学费";
    }

    @Override
    protected LoadMoreAdapter createAdapter() {
        FeeAdapter adapter = new FeeAdapter(this, items);
        // Tapping a row's pay action runs charge with that row's fee, so each tap asks for a new
        // order.
        adapter.setListener(fee -> charge(fee));
        return adapter;
    }

    @Override
    protected String requestPage(Map<String, String> params) {
        // Only the paging fields are sent; the request names no member.
        return NetUtil.httpPost(this, "App.User.Tuition", params);
    }

    @Override
    protected FeeBean parseItem(JSONObject item) {
        return new FeeBean(item);
    }

    /**
     * Turns the fee into an order on the main server and opens the payment screen for it.
     */
    private void charge(FeeBean fee) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A modal dialog blocks further taps while the order is being created.
                showLoadingRes(R.string.please_wait);
            }

            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new HashMap<>();
                // The fee's id is the only field sent to create the order.
                params.put("id", fee.getId());
                return NetUtil.httpPost(FeeActivity.this, "App.Shop.TuitionOrder", params);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                hideLoading();
                try {
                    // An empty or non-JSON reply throws here and lands in the catch, which shows
                    // the network-failure toast.
                    JSONObject json = new JSONObject(s);
                    if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        JSONObject data = json.getJSONObject("data");
                        Intent intent = new Intent(FeeActivity.this, PayActivity.class);
                        // orderid and payprice are read as strings and passed on under the same
                        // extra names. If either is missing, getString throws, so PayActivity does
                        // not open and the network-failure toast shows.
                        intent.putExtra("orderid", data.getString("orderid"));
                        intent.putExtra("payprice", data.getString("payprice"));
                        // startActivity is used with no result, so this screen stays underneath
                        // without hearing how the payment went.
                        startActivity(intent);
                    } else {
                        showToast(json.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastRes(R.string.error_network_fail);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
