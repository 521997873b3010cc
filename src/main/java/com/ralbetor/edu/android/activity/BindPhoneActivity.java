/*
 * Binds a phone number to the account named by the "id" intent extra, in two server steps: a
 * verification code is requested for the typed phone, then the phone, the typed code and that id
 * are posted to complete the binding. Both requests run as AsyncTasks on the thread pool. They
 * read the phone, smsCode and wxId fields, which the click handlers fill on the UI thread just
 * before each task starts. A successful code request starts a Timer whose ticks lock the send
 * button for a countdown, and onPause cancels it when the activity is finishing. A successful
 * binding stores the returned account, broadcasts a login event and closes with RESULT_OK.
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

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity {
  private EditText phoneInput;
  private EditText codeInput;
  private TextView sendCodeButton;
  private TextView bindButton;
  private String phone;
  private String wxId;
  private String smsCode;

  /**
   * Seconds left before the send button is enabled again; set to 60 by a successful code request
   * and lowered by one on each CountTask tick.
   */
  private int countdownSeconds = 0;
  private Timer countdownTimer;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bind_phone);
    initToolbar("绑定手机");
    wxId = getIntent().getStringExtra("id");
    // An empty or absent "id" extra ends the activity before any view is wired, so none of the
    // handlers below can run without it.
    if (TextUtils.isEmpty(wxId)) {
      finish();
    } else {
      initViews();
    }
  }

  private void initViews() {
    this.sendCodeButton = this.findViewById(R.id.tv_get_code);
    this.sendCodeButton.setOnClickListener(this::onSend);
    this.bindButton = this.findViewById(R.id.tv_bind);
    this.bindButton.setOnClickListener(this::onBindClick);
    this.phoneInput = this.findViewById(R.id.et_user_phone);
    this.codeInput = this.findViewById(R.id.et_code);
    this.codeInput.setOnEditorActionListener(this::onCodeEditorAction);
  }

  /**
   * Pressing the keyboard's Done key on the code field takes the same path as tapping bind,
   * validation included. Returning true consumes only that action; any other action falls back to
   * default handling.
   */
  private boolean onCodeEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      this.bindButton.performClick();
      return true;
    }
    return false;
  }

  public void onSend(View view) {
    phone = this.phoneInput.getText().toString().trim();
    if (TextUtils.isEmpty(phone)) {
      showToastRes(R.string.error_need_phone);
    } else if (phone.length() != 11) {
      showToastRes(R.string.invalid_phone);
    } else {
      new CodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Reads both fields into the shared phone and smsCode fields that BindTask sends. It checks only
   * that neither is empty and shows a toast for the first one that is missing.
   */
  private boolean validateInput() {
    phone = this.phoneInput.getText().toString().trim();
    this.smsCode = this.codeInput.getText().toString().trim();
    boolean ret = false;
    if (TextUtils.isEmpty(phone)) {
      showToastRes(R.string.error_need_phone);
    } else if (TextUtils.isEmpty(smsCode)) {
      showToastRes(R.string.error_need_code);
    } else {
      ret = true;
    }
    return ret;
  }

  private void onBindClick(View view) {
    if (!validateInput()) return;
    new BindTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void finishBinding() {
    hideKeyboard();
    finish();
  }

  class BindTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
      return requestBinding(params);
    }

    @Override
    protected void onPostExecute(String s) {
      handleResult(s);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    protected void handleResult(String s) {
      super.onPostExecute(s);
      // An empty response, unparsable JSON, or a missing "ret" or "data" all end in the
      // network-failure toast below; a parsed response with any other ret shows the server's "msg"
      // and returns early.
      if (!TextUtils.isEmpty(s)) {
        try {
          JSONObject resp = new JSONObject(s);
          int ret = resp.getInt("ret");
          if (ret == NetUtil.SUCCESS_CODE) {
            JSONObject data = resp.getJSONObject("data");
            Account account = new Account(data);
            // Saving the account, broadcasting the login action and setting RESULT_OK all happen
            // before finishBinding closes the screen.
            account.saveToPreferences(BindPhoneActivity.this);
            sendBroadcast(new Intent("com.ralbetor.edu.android.user_login"));
            setResult(RESULT_OK);
            showToastRes(R.string.succ_reg);
            finishBinding();
          } else {
            showToast(resp.getString("msg"));
          }
          return;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      showToastRes(R.string.error_network_fail);
    }

    protected String requestBinding(String... args) {
      Map<String, String> params = new HashMap<>();
      params.put("phone", phone);
      params.put("smsCode", smsCode);
      params.put("wxId", wxId);
      return NetUtil.httpPost(
          BindPhoneActivity.this,
          "App.User.BindingPhone",
          params
      );
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The timer is stopped only when the activity is really going away; otherwise its thread would
    // keep posting countdown updates to the finished screen through runOnUiThread.
    if (isFinishing()) {
      if (this.countdownTimer != null) {
        this.countdownTimer.cancel();
        this.countdownTimer.purge();
      }
    }
  }

  /**
   * Fires once per second. The UI update and the decrement after it both run on the UI thread, so
   * each tick shows the value before it is decremented.
   */
  class CountTask extends TimerTask {
    @Override
    public void run() {
      runOnUiThread(() -> {
        updateCountdown();
        --countdownSeconds;
      });
    }

    /**
     * Traced from 60: the first tick at 0 ms shows "60 S", later ticks show 59 down to 1, and
     * about 60 seconds in a tick sees 0, enables the button with the resend label and cancels the
     * timer.
     */
    private void updateCountdown() {
      if (countdownSeconds <= 0) {
        sendCodeButton.setEnabled(true);
        sendCodeButton.setText(R.string.label_resend);
        countdownTimer.cancel();
      } else {
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText(String.valueOf(countdownSeconds) + " S");
      }
    }
  }

  class CodeTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
      return requestCode(params);
    }

    @Override
    protected void onPostExecute(String s) {
      handleCodeResponse(s);
    }

    protected String requestCode(String... args) {
      Map<String, String> params = new TreeMap<>();
      params.put("phone", phone);
      return NetUtil.httpPost(
          BindPhoneActivity.this,
          "App.Message.VerificationCode",
          params
      );
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showLoadingRes(R.string.please_wait);
    }

    /**
     * On success the button is locked for a 60-second countdown starting immediately, with one
     * tick every 1000 ms. A previous timer is cancelled before being replaced.
     */
    protected void handleCodeResponse(String s) {
      super.onPostExecute(s);
      hideLoading();
      if (!TextUtils.isEmpty(s)) {
        try {
          JSONObject resp = new JSONObject(s);
          int ret = resp.getInt("ret");
          if (ret == NetUtil.SUCCESS_CODE) {
            showToastRes(R.string.send_code_succ);
            countdownSeconds = 60;
            if (countdownTimer != null) {
              countdownTimer.cancel();
            }
            countdownTimer = new Timer();
            countdownTimer.scheduleAtFixedRate(
                new CountTask(),
                0,
                1000
            );
            codeInput.requestFocus();
          } else {
            showToast(resp.getString("msg"));
          }
          return;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      showToastRes(R.string.error_network_fail);
    }
  }
}
