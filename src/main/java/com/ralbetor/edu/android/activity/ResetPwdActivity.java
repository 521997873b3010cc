/*
 * Password reset screen that takes a phone number, an SMS verification code and a new password
 * typed twice, and posts them to the server. The get-code button checks the phone and runs
 * CodeTask. A successful send sets countdown to 60 and starts a Timer whose CountTask disables the
 * button and counts down once a second until a resend is allowed. The reset button, or the done
 * action on the confirm field, runs validateInput and then ResetTask. ResetTask sends the MD5 of
 * the new password and closes the screen on success. The input fields are captured on the UI
 * thread before a task starts and read by its background request.
 */
package com.ralbetor.edu.android.activity;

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
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.MD5Transfer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity {
    private EditText phoneEdit, newPasswordEdit, confirmPasswordEdit, codeEdit;
    private TextView getCodeButton, resetButton;

    /**
     * Seconds remaining in the resend countdown; CountTask changes it only on the main thread,
     * together with the label update.
     */
    private int countdown = 0;

    private Timer timer;
    /**
     * Trimmed copies of the inputs, set by validateInput or onSend on the UI thread and read by
     * the task requests.
     */
    private String phone, smsCode, newPassword, confirmPassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);

        initToolbar("忘记密码");
        initViews();
    }

    private void initViews() {
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        codeEdit = (EditText) findViewById(R.id.et_code);
        newPasswordEdit = (EditText) findViewById(R.id.et_new_pwd);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_confirm_pwd);

        getCodeButton = (TextView) findViewById(R.id.tv_get_code);
        getCodeButton.setOnClickListener(this::onSend);

        resetButton = (TextView) findViewById(R.id.tv_reset);
        resetButton.setOnClickListener(this::onResetClick);
        // The done action on the confirm field goes through resetButton, so it gets the same
        // validation as a tap.
        confirmPasswordEdit.setOnEditorActionListener(this::onPasswordEditorAction);
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            resetButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * Only emptiness and a length of exactly 11 are checked before a code is requested.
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

    @Override
    protected void onPause() {
        super.onPause();
        // Cancel only when finishing, so the countdown survives a temporary pause.
        if (isFinishing() && timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Checks run in the order phone, code, new password, confirmation, then equality, and the
     * first failure shows its toast and returns false. Both passwords are trimmed before
     * comparison, so "abc " and "abc" count as equal.
     */
    private boolean validateInput() {
        phone = phoneEdit.getText().toString().trim();
        newPassword = newPasswordEdit.getText().toString().trim();
        smsCode = codeEdit.getText().toString().trim();
        confirmPassword = confirmPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToastRes(R.string.error_need_phone);
            return false;
        }
        if (TextUtils.isEmpty(smsCode)) {
            showToastRes(R.string.error_need_code);
            return false;
        }
        if (TextUtils.isEmpty(newPassword)) {
            showToastRes(R.string.error_new_confirm);
            return false;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            showToastRes(R.string.error_need_confirm);
            return false;
        }
        if (!newPassword.equals(confirmPassword)) {
            showToastRes(R.string.error_pwd_diff);
            return false;
        }
        return true;
    }

    private void onResetClick(View v) {
        if (!validateInput()) {
            return;
        }
        // Runs only after every check passed, so all four captured fields are non-empty and both
        // passwords match.
        new ResetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class ResetTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... para) {
            return requestReset(para);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResetResult(result);
        }

        /**
         * A success ret shows the toast and closes the screen, and any other ret shows the
         * server's msg. An empty body or a JSON error leaves parsed false and shows the
         * network-failure toast.
         */
        protected void handleResetResult(String result) {
            super.onPostExecute(result);
            boolean parsed = false;
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        showToastRes(R.string.modify_succ);
                        finish();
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

        protected String requestReset(String... para) {
            Map<String, String> paras = new HashMap<>();
            paras.put("phone", phone);
            paras.put("smsCode", smsCode);
            // Only the MD5 digest of the new password is sent; the confirmation is used only for
            // the local equality check.
            paras.put("newPassword", MD5Transfer.md5(newPassword));
            String uri = "App.User.ModificationPassword";
            return NetUtil.httpPost(ResetPwdActivity.this, uri, paras);
        }
    }

    class CountTask extends TimerTask {
        @Override
        public void run() {
            // The update and the decrement both run on the main thread, in that order. Starting at
            // 60 the label reads 60 S, 59 S and so on down to 1 S, and the next tick, at 0,
            // re-enables the button.
            runOnUiThread(() -> {
                updateCountdown();
                ResetPwdActivity.this.countdown--;
            });
        }

        private void updateCountdown() {
            if (ResetPwdActivity.this.countdown <= 0) {
                ResetPwdActivity.this.getCodeButton.setEnabled(true);
                ResetPwdActivity.this.getCodeButton.setText(R.string.label_resend);
                // Cancelling the timer ends the ticks; a later successful send creates a fresh
                // Timer.
                ResetPwdActivity.this.timer.cancel();
            } else {
                ResetPwdActivity.this.getCodeButton.setEnabled(false);
                ResetPwdActivity.this.getCodeButton.setText(""
                        + ResetPwdActivity.this.countdown + " S");
            }
        }
    }

    class CodeTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays visible until handleCodeResult hides it, on success and failure alike.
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
            return NetUtil.httpPost(ResetPwdActivity.this, uri, paras);
        }

        protected void handleCodeResult(String result) {
            super.onPostExecute(result);
            hideLoading();
            boolean parsed = false;
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        showToastRes(R.string.send_code_succ);
                        // 验证码发送成功
                        ResetPwdActivity.this.countdown = 60;
                        // Any earlier timer is cancelled before the new one starts, so two
                        // CountTasks never decrement the same counter.
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = new Timer();
                        // No initial delay and a one-second period, so the button shows 60 S right
                        // away.
                        timer.scheduleAtFixedRate(new CountTask(), 0, 1000);

                        // Focus moves to the code field so the received code can be typed next.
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
}
