/*
 * Shows one order fetched from App.Shop.OrderShow using the "id" extra, and offers pay, delete and
 * contact actions depending on the order's status. loadOrder fetches in the background and hands
 * the data object to showOrder, which fills the views and records orderNumber and payPrice for the
 * pay click, so paying depends on a completed load. Delete asks for confirmation, posts
 * App.Shop.DelOrder and, on success, broadcasts the order-changed action that OrderListActivity
 * listens for before finishing.
 */
package com.ralbetor.edu.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

    private String orderNumber;
    private String orderId;
    private String payPrice;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        setTitleRes(R.string.title_order_detail);

        // The same id is the key for both the load and the delete request.
        orderId = getIntent().getStringExtra("id");

        // The toolbar's right-hand title becomes a contact button that dials a fixed number.
        TextView tvContact = (TextView) findViewById(R.id.toolbar_right_title);
        tvContact.setVisibility(View.VISIBLE);
        tvContact.setText("联系客服");
        tvContact.setOnClickListener(this::onContactClick);

        loadOrder();
    }

    private void onContactClick(View view) {
        SystemUtil.dialPhone(this, "4000000000");
    }

    /**
     * Maps both null and empty to "", so the result is never null.
     */
    private String nullToEmpty(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return text;
    }

    /**
     * The value is seconds since the epoch and is multiplied by 1000 for Date's milliseconds ("60"
     * becomes 60000 ms); an empty or non-numeric value throws, which stops showOrder part-way and
     * ends in handleOrder's network-failure toast.
     */
    private String formatTime(String createtime) {
        long time = Long.parseLong(createtime);
        Date date = new Date(1000 * time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    private void showOrder(JSONObject jsonObject) {
        ((TextView) findViewById(R.id.tv_phone)).setText(jsonObject.optString("phone"));
        ((TextView) findViewById(R.id.tv_name)).setText("收货人：" + jsonObject.optString("username"));
        ((TextView) findViewById(R.id.tv_address)).setText("收货地址：" + jsonObject.optString("province")
                + jsonObject.optString("city") + jsonObject.optString("county") + nullToEmpty(jsonObject.optString("street")
                + jsonObject.optString("address")));
        // Kept for the pay click, which sends this response value rather than the id used for the
        // request.
        orderNumber = jsonObject.optString("orderid");
        ((TextView) findViewById(R.id.tv_order_no)).setText("订单编号：" + orderNumber);
        ((TextView) findViewById(R.id.tv_order_time)).setText("创建时间：" + formatTime(jsonObject.optString("createtime")));
        ImageView ivImg = (ImageView) findViewById(R.id.iv_order_img);
        String url = jsonObject.optString("pic");
        RequestOptions options = new RequestOptions()
                .error(R.drawable.placeholder).placeholder(R.drawable.placeholder);
        Glide.with(this).load(url).apply(options).into(ivImg);
        ((TextView) findViewById(R.id.tv_order_name)).setText(jsonObject.optString("name"));
        ((TextView) findViewById(R.id.tv_order_summary)).setText("共" + jsonObject.optString("num") + "件商品合计：￥");
        ((TextView) findViewById(R.id.tv_order_price)).setText(payPrice = jsonObject.optString("payprice"));
        // Branches on the status string: "0" hides both times, "1" shows only the pay time, "4"
        // hides both, and every other value such as "2" or "3" shows both pay and ship times.
        String status = jsonObject.optString("status");
        TextView tvPayTime = (TextView) findViewById(R.id.tv_pay_time);
        TextView tvShipTime = (TextView) findViewById(R.id.tv_ship_time);
        TextView tvStatus = (TextView) findViewById(R.id.tv_order_status);
        if (status.equals("0")) {
            tvPayTime.setVisibility(View.GONE);
            tvShipTime.setVisibility(View.GONE);
        } else if (status.equals("1")) {
            tvPayTime.setVisibility(View.VISIBLE);
            tvShipTime.setVisibility(View.GONE);
            tvPayTime.setText("付款时间：" + formatTime(jsonObject.optString("paytime")));
        } else if (status.equals("4")) {
            tvPayTime.setVisibility(View.GONE);
            tvShipTime.setVisibility(View.GONE);
        } else {
            tvPayTime.setVisibility(View.VISIBLE);
            tvShipTime.setVisibility(View.VISIBLE);
            tvPayTime.setText("付款时间：" + formatTime(jsonObject.optString("paytime")));
            tvShipTime.setText("发货时间：" + formatTime(jsonObject.optString("dlytime")));
        }
        tvStatus.setBackgroundResource(R.drawable.pay_status);
        // The status label is hidden for "4", reads unpaid in the label colour for "0", and reads
        // paid in red for every other status.
        if (status.equals("4")) {
            tvStatus.setVisibility(View.GONE);
        } else {
            tvStatus.setVisibility(View.VISIBLE);
            if (status.equals("0")) {
                tvStatus.setText("未支付");
                tvStatus.setTextColor(getResources().getColor(R.color.label_color));
            } else {
                tvStatus.setText("已支付");
                tvStatus.setTextColor(getResources().getColor(R.color.red));
            }
        }
        TextView tvPay = (TextView) findViewById(R.id.tv_order_pay);
        TextView tvDelete = (TextView) findViewById(R.id.tv_order_delete);
        View rlUnPaid = findViewById(R.id.rl_unpaid);
        TextView tvExpress = (TextView) findViewById(R.id.tv_order_express);
        // The action bar is hidden for "1" and "3"; otherwise it always has delete, plus the pay
        // button for "0" or the express view for anything else.
        if (status.equals("1") || status.equals("3")) {
            rlUnPaid.setVisibility(View.GONE);
        } else {
            rlUnPaid.setVisibility(View.VISIBLE);
            if (status.equals("0")) {
                tvPay.setVisibility(View.VISIBLE);
                tvExpress.setVisibility(View.GONE);
                tvPay.setOnClickListener(this::onPayClick);
            } else {
                tvPay.setVisibility(View.GONE);
                tvExpress.setVisibility(View.VISIBLE);
            }
            tvDelete.setOnClickListener(deleteClickListener);
        }
    }

    /**
     * Sends orderNumber and payPrice, both still null if showOrder has not run.
     */
    private void onPayClick(View view) {
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("orderid", orderNumber);
        intent.putExtra("payprice", payPrice);
        startActivity(intent);
    }

    /**
     * Success passes the data object to showOrder, a non-success ret shows the server's msg, and
     * an empty body or any exception thrown during parsing or rendering shows the network-failure
     * toast.
     */
    private void loadOrder() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                Map<String, String> reqData = new HashMap<>();
                reqData.put("id", orderId);
                return NetUtil.httpPost(OrderDetailActivity.this, "App.Shop.OrderShow", reqData);
            }

            @Override
            protected void onPostExecute(String result) {
                handleOrder(result);
            }

            protected void handleOrder(String result) {
                super.onPostExecute(result);
                hideLoading();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int ret = json.getInt("ret");
                        if (ret == NetUtil.SUCCESS_CODE) {
                            JSONObject jsonObject = json.getJSONObject("data");
                            showOrder(jsonObject);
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

    /**
     * Attached in showOrder only when the action bar is visible.
     */
    View.OnClickListener deleteClickListener = this::onDeleteClick;

    /**
     * The negative button has no listener, so it only dismisses the dialog; the delete request
     * shows no loading indicator.
     */
    private void onDeleteClick(View view) {
        new AlertDialog.Builder(this).setMessage("确定要删除该订单吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTask<String, Void, String>() {
                            @Override
                            protected String doInBackground(String... params) {
                                Map<String, String> reqData = new HashMap<>();
                                reqData.put("id", orderId);
                                return NetUtil.httpPost(OrderDetailActivity.this, "App.Shop.DelOrder", reqData);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                handleDelete(result);
                            }

                            protected void handleDelete(String result) {
                                super.onPostExecute(result);
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        int ret = json.getInt("ret");
                                        if (ret == NetUtil.SUCCESS_CODE) {
                                            showToast("订单删除成功！");
                                            // This action string must match the filter registered
                                            // by OrderListActivity so the list refreshes after a
                                            // delete.
                                            sendBroadcast(new Intent("com.ralbetor.edu.android.order_changed"));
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
                }).setNegativeButton("取消", null).create().show();
    }
}
