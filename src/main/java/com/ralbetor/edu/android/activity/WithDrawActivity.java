/*
 * Lets the user submit a withdrawal request. onCreate binds four input fields and starts
 * loadBalance, which fetches the balance in the background and keeps it in balance. Tapping the
 * confirm view runs onSubmitClick, which validates the input locally and posts the four
 * values on a pool thread. Back on the main thread, a JSON reply whose ret equals
 * NetUtil.SUCCESS_CODE counts as success. The over-balance check works only after the balance
 * request has succeeded.
 */
package com.ralbetor.edu.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WithDrawActivity extends BaseActivity {
    private EditText amountField;
    private EditText accountField;
    private EditText nameField;
    private EditText bankField;
    /**
     * Null until loadBalance succeeds, and while it is null the over-balance check is off.
     */
    private String balance;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by back, or by any failed path, reports a cancel; only a
        // successful submission turns it into RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_withdraw);

        initToolbar("提现");
        amountField = findViewById(R.id.et_money);
        accountField = findViewById(R.id.et_no);
        nameField = findViewById(R.id.et_name);
        bankField = findViewById(R.id.et_bank);
        loadBalance();
        findViewById(R.id.tv_ok).setOnClickListener(this::onSubmitClick);
    }

    /**
     * Compares both strings as doubles, e.g. balance "100" and money "150.5" gives true. With no
     * balance loaded, or money that is no number such as ".", it returns false, so the server
     * judges the amount.
     */
    private boolean isAmountOverBalance(String money) {
        if (TextUtils.isEmpty(balance))
            return false;
        try {
            return Double.parseDouble(money) > Double.parseDouble(balance);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void onSubmitClick(View view) {
        String amount = amountField.getText().toString().trim();
        String account = accountField.getText().toString().trim();
        String name = nameField.getText().toString().trim();
        String bank = bankField.getText().toString().trim();
        // The checks stop at the first failure; name and bank are not checked and are sent even
        // when empty.
        if (TextUtils.isEmpty(amount)) {
            showToast("请输入提现金额");
            return;
        }
        if (isAmountOverBalance(amount)) {
            showToast("可用余额不足");
            return;
        }
        if (TextUtils.isEmpty(account)) {
            showToast("请输入支付宝账户");
            return;
        }
        new AsyncTask<String, Integer, String>() {


            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> args = new HashMap<>();
                args.put("money", amount);
                args.put("debitCard", account);
                args.put("bankName", bank);
                args.put("name", name);
                return NetUtil.httpPost(WithDrawActivity.this, "App.User.Withdrawal", args);
            }

            @Override
            protected void onPostExecute(String s) {
                handleWithdrawResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingRes(R.string.commiting);
            }

            // Hides the loading view shown in onPreExecute, then either closes with RESULT_OK or
            // shows the server's msg. A reply that is not JSON, or that lacks these keys, shows
            // the network-failure text instead.
            protected void handleWithdrawResult(String result) {
                super.onPostExecute(result);
                hideLoading();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        showToast("申请成功");
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                    showToast(json.getString("msg"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToastRes(R.string.error_network_fail);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadBalance() {
        AsyncTask<String, Integer, String> loadTask = new AsyncTask<String, Integer, String>() {


            @Override
            protected String doInBackground(String... strings) {
                return NetUtil.httpPost(WithDrawActivity.this, "App.User.DeLiAccount", null);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                handleBalanceResult(s);
            }

            protected void handleBalanceResult(String result) {
                super.onPostExecute(result);
                try {
                    JSONObject json = new JSONObject(result);
                    // On any other ret, or on any exception, the balance stays unset and the label
                    // is not updated; errors are only printed.
                    if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        JSONObject info = json.getJSONObject("data");
                        balance = info.optString("balance");
                        ((TextView) findViewById(R.id.tv_balance)).setText("账户余额￥" + balance);
                        findViewById(R.id.tv_balance).setVisibility(View.VISIBLE);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The pool executor lets this request and a submission run at the same time instead of
        // queueing on AsyncTask's serial default.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
