/*
 * Shows an order confirmation screen for the cart items passed in the "items" extra, loads a
 * shipping address, and submits the order. onCreate reads the items, binds views, starts the
 * asynchronous address load and renders the item rows with a running total. The address field is
 * shared state: the background load fills it, the AddressListActivity result replaces it, and the
 * buy click refuses to send anything while it is null. The activity result stays RESULT_CANCELED
 * unless a submit succeeds, which opens PayActivity with the returned price and order id, sets
 * RESULT_OK and finishes.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.AddressBean;
import com.ralbetor.edu.android.beans.CartBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity {

    private TextView tvPhone;
    private TextView tvName;
    private TextView tvAddress;
    private TextView tvBuy;
    private TextView tvTotalPrice;

    private AddressBean address = null;
    private ArrayList<CartBean> items;

    private float totalPrice = 0.0f;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        setTitleRes(R.string.title_order);

        // Must be non-null: showItems and every join helper iterate it without a check.
        items = getIntent().getParcelableArrayListExtra("items");

        initViews();

        // The load finishes later on a pool thread, so address stays null until then and a buy tap
        // in that window only shows the missing-address toast.
        loadAddress();

        showItems();

        // The default result, so leaving by back or failure reports a cancel; only a successful
        // submit switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    private void initViews() {
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvBuy = (TextView) findViewById(R.id.tv_buy);
        tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        tvBuy.setOnClickListener(buyClickListener);
    }

    View.OnClickListener buyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Guard against submitting before any address is known; the toast says no shipping
            // address has been chosen yet.
            if (address == null) {
                showToast("您还没有选择收货地址");
                return;
            }
            new AsyncTask<String, Void, String>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The loading indicator shown here is hidden at the start of handleResult on
                    // every outcome.
                    showLoadingRes(R.string.commiting);
                }

                @Override
                protected String doInBackground(String... params) {
                    Map<String, String> reqParams = new HashMap<>();
                    String cartIds = getCartIds();
                    // cartID is left out entirely when no item carries a cart id, while the three
                    // lists below are always sent.
                    if (!TextUtils.isEmpty(cartIds)) {
                        reqParams.put("cartID", cartIds);
                    }
                    // The three lists are positional: element i of each describes items.get(i), so
                    // two items with goods ids 12 and 15 give goodsId "12,15" alongside, say,
                    // productNum "3,1".
                    reqParams.put("goodsId", getGoodsIds());
                    reqParams.put("type", getItemTypes());
                    reqParams.put("productNum", getProductNums());
                    // Read on the pool thread; it was set on the main thread before this task
                    // started.
                    reqParams.put("addressId", address.getId());
                    return NetUtil.httpPost(OrderActivity.this, "App.Shop.Indent", reqParams);
                }

                @Override
                protected void onPostExecute(String result) {
                    handleResult(result);
                }

                // Success opens PayActivity and finishes; a non-success ret shows the server's
                // msg; an empty body or any parse exception falls through to the generic
                // network-failure toast, which the return inside try skips for handled responses.
                protected void handleResult(String result) {
                    super.onPostExecute(result);
                    hideLoading();
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            int ret = json.getInt("ret");
                            if (ret == NetUtil.SUCCESS_CODE) {
                                JSONObject dataJson = json.getJSONObject("data");
                                Intent intent = new Intent(OrderActivity.this, PayActivity.class);
                                intent.putExtra("payprice", dataJson.getString("payprice"));
                                intent.putExtra("orderid", dataJson.getString("orderid"));
                                startActivity(intent);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                String msg = json.getString("msg");
                                showToast(msg);
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    showToastRes(R.string.error_network_fail);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Puts a comma before every element except the first, so one item yields just its value and an
     * empty list yields "".
     */
    private String getItemTypes() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(items.get(i).getType());
        }
        return builder.toString();
    }

    private String getProductNums() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(items.get(i).getNum());
        }
        return builder.toString();
    }

    private String getGoodsIds() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(items.get(i).getGoodsId());
        }
        return builder.toString();
    }

    /**
     * Unlike the other joins this skips items with an empty cart id, so each kept id gets a
     * leading comma and the first comma is stripped afterwards: ids "", "7", "9" build ",7,9" and
     * return "7,9"; no ids return "".
     */
    private String getCartIds() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.isEmpty(items.get(i).getCartId())) {
                builder.append(",");
                builder.append(items.get(i).getCartId());
            }
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(0);
        }
        return builder.toString();
    }

    private void showItems() {
        LayoutInflater inflater = LayoutInflater.from(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 138 dp converted to pixels, adding 0.5 before truncation to round: at density 2.0 this
        // is 276.5, giving 276; at 2.75 it is 380.
        int height = (int) (138 * dm.density + .5f);
        LinearLayout llItems = (LinearLayout) findViewById(R.id.ll_items);
        for (int i = 0; i < items.size(); i++) {
            // Inflated without a parent, so the row's size comes only from the LayoutParams passed
            // to addView below.
            View itemView = inflater.inflate(R.layout.good_item, null);
            CartBean bean = items.get(i);
            TextView tvTitle = (TextView) itemView.findViewById(R.id.tv_goods_title);
            tvTitle.setText(bean.getTitle());
            TextView tvPrice = (TextView) itemView.findViewById(R.id.tv_goods_price);
            // Shows the line total, not the unit price: 12.5 × 3 formats as "37.50".
            tvPrice.setText(String.format("%.2f", bean.getPrice() * bean.getNum()));
            TextView tvNum = (TextView) itemView.findViewById(R.id.tv_goods_num);
            tvNum.setText("x" + bean.getNum());
            ImageView ivImg = (ImageView) itemView.findViewById(R.id.iv_goods_img);
            Glide.with(this).load(bean.getPic()).into(ivImg);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , height);
            // A 1 dp gap between rows, rounded the same way as the height.
            params.bottomMargin = (int) (1 * dm.density + .5f);
            llItems.addView(itemView, params);

            // totalPrice is never reset, which holds only because showItems runs once, from
            // onCreate.
            totalPrice += bean.getPrice() * bean.getNum();
        }
        tvTotalPrice.setText(String.format("%.2f", totalPrice));
    }

    private void loadAddress() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                // The address list request sends no parameters.
                return NetUtil.httpPost(OrderActivity.this, "App.Shop.Adress", null);
            }

            @Override
            protected void onPostExecute(String result) {
                handleAddresses(result);
            }

            protected void handleAddresses(String result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int ret = json.getInt("ret");
                        if (ret == NetUtil.SUCCESS_CODE) {
                            JSONObject dataJson = json.getJSONObject("data");
                            JSONArray jsonArray = dataJson.optJSONArray("items");
                            // Keeps the first address flagged default; if none is flagged the loop
                            // ends holding the last one, and an empty array leaves address as it
                            // was.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject o = jsonArray.optJSONObject(i);
                                address = new AddressBean(o);
                                if (address.isDefault()) {
                                    break;
                                }
                            }
                            // Reached only on success; any other outcome leaves the address views
                            // and the row's click listener untouched.
                            updateAddressView();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the tv_add prompt when there is no address, otherwise fills the three fields; a null
     * street is dropped rather than printed as "null".
     */
    private void updateAddressView() {
        if (address == null) {
            findViewById(R.id.tv_add).setVisibility(View.VISIBLE);
            tvAddress.setText("");
            tvName.setText("");
            tvPhone.setText("");
        } else {
            findViewById(R.id.tv_add).setVisibility(View.GONE);
            tvAddress.setText("收货地址：" + address.getProvince() + " " + address.getCity()
                    + " " + address.getCounty() + (address.getStreet() == null ? "" : address.getStreet()) + address.getAddress());
            tvName.setText("收货人：" + address.getUsername());
            tvPhone.setText(address.getPhone());
        }
        // The address row becomes clickable only once this method has run.
        findViewById(R.id.rl_address).setOnClickListener(addressClickListener);
    }

    View.OnClickListener addressClickListener = this::onAddressClick;

    /**
     * Opens the address list in choose mode, passing the current address so it can be preselected;
     * the result comes back through onActivityResult.
     */
    private void onAddressClick(View view) {
        Intent intent = new Intent(this, AddressListActivity.class);
        intent.putExtra("choose", true);
        intent.putExtra("address", address);
        startActivityForResult(intent, 888);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode are not checked. A "total" of 0 clears the address; a
        // non-zero total with no returned address keeps the current one.
        int count = data.getIntExtra("total", 0);
        AddressBean addressBean = data.getParcelableExtra("address");
        if (count == 0) {
            address = null;
        } else {
            if (addressBean != null) {
                address = addressBean;
            }
        }
        updateAddressView();
    }
}
