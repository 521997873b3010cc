/*
 * Registration screen that collects a phone number, an SMS verification code and a password, and
 * posts them to the server. The get-code button checks the phone and runs CodeTask. A successful
 * send starts a Timer whose CountTask counts the button down from 60 and keeps it disabled until
 * the count reaches zero. The register button, or the done key on the password field, runs
 * validateInput and then RegTask. RegTask sends the MD5 of the password, saves the returned
 * account, broadcasts a login intent and finishes with RESULT_OK. The phone, smsCode and password
 * fields are filled on the UI thread before each task starts, and the task reads them in the
 * background.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.MD5Transfer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

public class RegActivity extends BaseActivity {
    private EditText phoneEdit, passwordEdit, codeEdit;
    private TextView regButton, getCodeButton;
    private Timer timer;
    /**
     * Seconds left before another code may be requested; set to 60 by a successful send and
     * decremented by CountTask on each tick.
     */
    private int countdown = 0;

    /**
     * Trimmed input captured by validateInput or onSend just before a task starts; the background
     * request methods read these fields, not the views.
     */
    private String phone, smsCode, password;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default result is cancelled, and only a successful registration in RegTask replaces
        // it with RESULT_OK, so closing or backing out reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_reg);

        setTransparentStatusBar();
        setLightStatusBar(getResources().getColor(R.color.colorPrimary));

        initViews();
    }

    private void initViews() {
        getCodeButton = (TextView) findViewById(R.id.tv_get_code);
        getCodeButton.setOnClickListener(this::onSend);

        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
        regButton = (TextView) findViewById(R.id.tv_reg);
        regButton.setOnClickListener(this::onRegClick);

        phoneEdit = (EditText) findViewById(R.id.et_user_phone);
        passwordEdit = (EditText) findViewById(R.id.et_user_pwd);
        codeEdit = (EditText) findViewById(R.id.et_code);

        // The password field is the last input, so its done key submits the form through
        // onPasswordEditorAction.
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setOnEditorActionListener(this::onPasswordEditorAction);

        findViewById(R.id.label1).setOnClickListener(this::onUserAgreementClick);
        findViewById(R.id.label2).setOnClickListener(this::onPrivacyPolicyClick);
    }

    private void onCloseClick(View v) {
        exitPage();
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Going through performClick reuses onRegClick, so the same validation runs as for a
            // tap.
            regButton.performClick();
            // Returning true consumes the done action; any other action returns false and keeps
            // its default handling.
            return true;
        }
        return false;
    }

    private void onUserAgreementClick(View v) {
        WebActivity.start(this, "https://www.agreement.example/ad2/html2/Agreement.html?from=groupmessage&isappinstalled=0");
    }

    private void onPrivacyPolicyClick(View v) {
        WebActivity.start(this, "https://www.agreement.example/ad2/html2/Agreement.html?from=groupmessage&isappinstalled=0");
    }

    private void onRegClick(View v) {
        if (!validateInput()) {
            return;
        }
        // The thread pool executor lets the task run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        new RegTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks run in the order phone, code, password, and only the first empty one is reported: an
     * empty phone with an empty code shows only the phone message. Fields are trimmed first, so a
     * password of only spaces counts as empty.
     */
    private boolean validateInput() {
        phone = phoneEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        smsCode = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToastRes(R.string.error_need_phone);
            return false;
        }
        if (TextUtils.isEmpty(smsCode)) {
            showToastRes(R.string.error_need_code);
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            showToastRes(R.string.error_need_password);
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is stopped only when the activity is really finishing; a pause for any other
        // reason keeps the countdown running.
        if (isFinishing() && timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Only emptiness and length are checked, so any trimmed value of exactly 11 characters is
     * accepted, and a 10-digit number shows the invalid-phone message.
     */
    public void onSend(View v) {
        phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToastRes(R.string.error_need_phone);
        } else if (phone.length() != 11) {
            showToastRes(R.string.invalid_phone);
        } else {
            new CodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void exitPage() {
        hideKeyboard();
        finish();
    }

    class CodeTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator stays up until handleCodeResult hides it, whatever the
            // outcome.
            showLoadingRes(R.string.please_wait);
        }

        @Override
        protected String doInBackground(String... para) {
            return requestCode(para);
        }

        @Override
        protected void onPostExecute(String result) {
            handleCodeResult(result);
        }

        protected String requestCode(String... para) {
            Map<String, String> paras = new TreeMap<String, String>();
            paras.put("phone", phone);
            String uri = "App.Message.VerificationCode";
            return NetUtil.httpPost(RegActivity.this, uri, paras);
        }

        protected void handleCodeResult(String result) {
            super.onPostExecute(result);
            hideLoading();
            // parsed stays false when the body is empty or null, or when the JSON lacks a readable
            // ret, so those cases end in the network-failure toast. A non-success ret shows the
            // server's msg instead.
            boolean parsed = false;
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        showToastRes(R.string.send_code_succ);
                        // 验证码发送成功
                        RegActivity.this.countdown = 60;
                        if (timer != null) {
                            timer.purge();
                        }
                        timer = new Timer();
                        timer.scheduleAtFixedRate(new CountTask(), 0, 1000);

                        // Focus moves to the code field so the user can type the received code.
                        codeEdit.requestFocus();
                    } else {
                        showToast(jsonObject.getString("msg"));
                    }
                    parsed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!parsed) {
                showToastRes(R.string.error_network_fail);
            }
        }
    }

    class RegTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... para) {
            return requestRegister(para);
        }

        @Override
        protected void onPostExecute(String result) {
            handleRegResult(result);
        }

        protected void handleRegResult(String result) {
            // On success, the response's data object builds an Account, which is saved to
            // preferences before the login broadcast is sent.
            super.onPostExecute(result);
            boolean parsed = false;
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        Account account = new Account(data);
                        account.saveToPreferences(RegActivity.this);
                        // 通知登录成功
                        sendBroadcast(new Intent("com.ralbetor.edu.android.user_login"));
                        // setResult must run before exitPage calls finish, or the caller would not
                        // receive RESULT_OK.
                        setResult(RESULT_OK);
                        showToastRes(R.string.succ_reg);
                        exitPage();
                    } else {
                        showToast(jsonObject.getString("msg"));
                    }
                    parsed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!parsed) {
                showToastRes(R.string.error_network_fail);
            }
        }

        protected String requestRegister(String... para) {
            Map<String, String> paras = new HashMap<>();
            paras.put("phone", phone);
            paras.put("smsCode", smsCode);
            // Only the MD5 digest of the password is sent, not the typed text.
            paras.put("password", MD5Transfer.md5(password));
            String uri = "App.User.UserSignIn";
            return NetUtil.httpPost(RegActivity.this, uri, paras);
        }
    }

    /**
     * Runs on the Timer's thread once a second. The button update is posted to the main thread,
     * while the decrement runs here on the Timer thread.
     */
    class CountTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() -> updateCountdown());
            RegActivity.this.countdown--;
        }

        private void updateCountdown() {
            // At zero or below the countdown is over: the button is enabled again, labelled for
            // resend, and this timer is cancelled so the ticks stop.
            if (RegActivity.this.countdown <= 0) {
                RegActivity.this.getCodeButton.setEnabled(true);
                RegActivity.this.getCodeButton.setText(R.string.label_resend);
                RegActivity.this.timer.cancel();
            } else {
                RegActivity.this.getCodeButton.setEnabled(false);
                RegActivity.this.getCodeButton.setText("" + RegActivity.this.countdown + " S");
            }
        }
    }
}
