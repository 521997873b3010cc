/*
 * Signs a user in with a username and password or through WeChat authorization, then stores the
 * resulting account and closes. onCreate picks one of two modes from the stored account: an
 * account that is already logged in switches to staff login (userType 1), otherwise ordinary-user
 * login is shown. The login button validates the two fields into userName and password, then runs
 * LoginTask or StaffTask. Each task parses its result on the UI thread, saves through
 * Account.saveToPreferences, broadcasts, sets RESULT_OK and finishes. The WeChat path sends an
 * auth request, receives the code back in onNewIntent and posts it to the server, reusing
 * LoginTask's result handling on success.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.MD5Transfer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * Decided once in onCreate and read by onLoginClick to choose between LoginTask and StaffTask.
     */
    private int userType = 0;// 0为普通用户登录，1为员工登录

    private EditText userNameEdit;

    private EditText passwordEdit;

    private View loginButton;

    private View registerButton;

    private View forgotButton;

    /**
     * Filled by validateInput with trimmed text; both background tasks read these fields, so
     * validateInput must run before either task starts.
     */
    private String userName;// 用户名

    private String password;// 密码

    private IWXAPI wxApi;

    /**
     * Set by onNewIntent from the code extra; read off the UI thread by the WeChat login request
     * and again when forwarding to BindPhoneActivity.
     */
    private String wxAuthCode;

    private AccountManager accountManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTransparentStatusBar();
        setLightStatusBar(getResources().getColor(R.color.colorPrimary));
        initViews();
        // The account manager is kept for StaffTask, which updates this same account rather than
        // building a new one.
        accountManager = AccountManager.getInstance(this);
        // An account that is already logged in switches this screen to staff login.
        if (accountManager.getAccount().isLoggedIn()) {
            userType = 1;
        }

        // Mode 0 shows the third-party area and the register/forgot area with the user hint; mode
        // 1 removes the third-party area (GONE) but keeps the register area's space (INVISIBLE).
        if (userType == 0) {
            findViewById(R.id.other_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.non_stuff_op).setVisibility(View.VISIBLE);
            userNameEdit.setHint(R.string.hint_input_user);
            ImageView logoImageView = findViewById(R.id.login_logo);
            logoImageView.setImageResource(R.drawable.avatar);
        } else {
            findViewById(R.id.other_layout).setVisibility(View.GONE);
            findViewById(R.id.non_stuff_op).setVisibility(View.INVISIBLE);
            userNameEdit.setHint(R.string.hint_input_staff);
            ImageView logoImageView = findViewById(R.id.login_logo);
            logoImageView.setImageResource(R.drawable.login_logo);
        }
    }

    /**
     * 点击微信登录
     */
    private void onWeChatLoginClick(View view) {
        System.out.println("onWX");

        // The API object is created on the first tap and reused, so registerApp runs only once.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        // Without the client installed there is nothing to hand the request to, so only a toast is
        // shown.
        if (!wxApi.isWXAppInstalled()) {
            showToastRes(R.string.weixin_not_installed);
            return;
        }


        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        // The transaction tags the request with this activity's class name; the result comes back
        // through onNewIntent with isFromWx, succ and code extras.
        req.transaction = "login|" + getLocalClassName();
        wxApi.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest delivery; only an intent with both
        // flags true starts the server login, anything else is just logged.
        setIntent(intent);
        boolean isFromWx = intent.getBooleanExtra("isFromWx", false);
        boolean succ = intent.getBooleanExtra("succ", false);
        log("onNewIntent isFromWx: " + isFromWx + " succ: " + succ);
        if (isFromWx && succ) {// 微信登录授权成功
            wxAuthCode = intent.getStringExtra("code");
            loginWithWeChatCode();//拿到了微信登录的code
        }
    }

    /**
     * Posts the WeChat code as wxId to App.User.WxLogin. On success the body goes to
     * LoginTask.handleLoginResult without running that task, so saving, broadcast and finish are
     * shared with password login.
     */
    private void loginWithWeChatCode() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new HashMap<>();
                params.put("wxId", wxAuthCode);
                return NetUtil.httpPost(LoginActivity.this, "App.User.WxLogin", params);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    // A null or malformed body throws here and ends in the catch, which leads to
                    // the network-failure toast at the bottom.
                    JSONObject rootObj = new JSONObject(s);
                    int ret = rootObj.getInt("ret");
                    if (ret != NetUtil.SUCCESS_CODE) {
                        String msg = rootObj.getString("msg");
                        // A failure whose msg contains the not-bound text opens BindPhoneActivity
                        // with the same code as id and returns; any other failure falls through to
                        // the network-failure toast instead of showing msg.
                        if (msg.contains("未绑定")) {
                            Intent intent = new Intent(LoginActivity.this, BindPhoneActivity.class);
                            intent.putExtra("id", wxAuthCode);
                            startActivity(intent);
                            return;
                        }
                    } else {
                        new LoginTask().handleLoginResult(s);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initViews() {
        // Every listener is a lambda or method reference to a private handler, so each click
        // routes through the methods below.
        findViewById(R.id.wechat).setOnClickListener(this::onWeChatLoginClick);
        registerButton = findViewById(R.id.btn_reg);
        registerButton.setOnClickListener(v -> {
            onRegisterClick(v);
        });

        // 忘记密码
        forgotButton = findViewById(R.id.btn_forgot);
        forgotButton.setOnClickListener(v -> {
            onForgotClick(v);
        });

        // 右上角的关闭按钮
        findViewById(R.id.iv_close).setOnClickListener(v -> {
            onCloseClick(v);
        });

        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(loginClickListener);


        userNameEdit = findViewById(R.id.et_user_name);
        passwordEdit = findViewById(R.id.et_user_pwd);
        // IME_ACTION_DONE on the password field is the action onEditorAction waits for to trigger
        // login.
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        // 用户协议
        findViewById(R.id.label1).setOnClickListener(v -> {
            onUserAgreementClick(v);
        });
        findViewById(R.id.label2).setOnClickListener(v -> {
            onPrivacyPolicyClick(v);
        });
    }

    /**
     * As a field initializer it exists before onCreate, so it is ready when initViews attaches it
     * to the login button.
     */
    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onLoginClick(v);
        }
    };

    private void onRegisterClick(View view) {
        // Request code 123 is matched in onActivityResult to close this screen if registration
        // left the account logged in.
        startActivityForResult(new Intent(this, RegActivity.class), 123);
    }

    private void onForgotClick(View view) {
        startActivity(new Intent(this, ResetPwdActivity.class));
    }

    private void onCloseClick(View view) {
        closeAndFinish();
    }

    /**
     * Done simulates a tap on the login button, so validation and task choice stay in
     * onLoginClick; returning true consumes the action, other actions get default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            loginButton.performClick();
            return true;
        }
        return false;
    }

    private void onUserAgreementClick(View view) {
        WebActivity.start(this, "https://www.eduapp.example/ad2/html2/Agreement.html?from=groupmessage&isappinstalled=0");
    }

    private void onPrivacyPolicyClick(View view) {
        WebActivity.start(this, "https://www.eduapp.example/ad2/html2/Agreement.html?from=groupmessage&isappinstalled=0");
    }

    /**
     * Validation runs first so userName and password are set before a task reads them on the
     * background thread.
     */
    private void onLoginClick(View view) {
        if (!validateInput()) {
            return;
        }
        if (userType == 0) {
            new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new StaffTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 检查用户名和密码是否已输入
     */
    private boolean validateInput() {
        // Both values are trimmed, so a field of only spaces counts as empty; the username is
        // checked first, so at most one toast shows.
        userName = userNameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        if (TextUtils.isEmpty(userName)) {
            showToastRes(R.string.error_need_username);
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            showToastRes(R.string.error_need_password);
            return false;
        }

        return true;
    }

    /**
     * 关闭
     */
    private void closeAndFinish() {
        // The keyboard is hidden before finishing so it does not stay over the screen behind.
        hideKeyboard();
        finish();
    }

    /**
     * Staff login against the OA endpoint: sends the trimmed name and password unhashed, shows
     * loading around the call, and on success stores bonus and token on the current account.
     */
    class StaffTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected String doInBackground(String... strings) {
            return requestStaffLogin();
        }

        @Override
        protected void onPostExecute(String s) {
            handleStaffLoginResult(s);
        }

        protected void handleStaffLoginResult(String s) {
            // super.onPostExecute is called here rather than in onPostExecute, so the base hook
            // still runs once per result.
            super.onPostExecute(s);
            hideLoading();
            if (TextUtils.isEmpty(s)) {
                showToastRes(R.string.error_network_fail);
                return;
            }

            try {
                JSONObject rootDict = new JSONObject(s);

                int retCode = rootDict.getInt("ret");
                // Only 202001 counts as success here, not NetUtil.SUCCESS_CODE; any other code
                // shows the server's msg text.
                if (retCode != 202001) {
                    String itemMsg = rootDict.getString("msg");
                    showToast(itemMsg);
                    return;
                }

                JSONObject dataObj = rootDict.getJSONObject("data");
                Account account = accountManager.getAccount();
                // optInt and optString fall back to defaults when a key is missing, so a sparse
                // data object still saves instead of throwing.
                account.setOaBonus(dataObj.optInt("bonus"));
                account.setOaToken(dataObj.optString("token"));
                account.saveToPreferences(LoginActivity.this);
                showToastRes(R.string.succ_login);
                sendBroadcast(new Intent("com.ralbetor.edu.android.staff_login"));
                setResult(RESULT_OK);
                closeAndFinish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected String requestStaffLogin(String... params) {
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("name", userName);
            paramsMap.put("pwd", password);
            return NetUtil.httpPostOA(LoginActivity.this, NetUtil.getOaUrl("login/login.do"),
                    paramsMap);
        }
    }

    /**
     * Ordinary-user login: the password is MD5-hashed before posting to App.User.UserLogin, and
     * the data object becomes a new Account that is saved to preferences.
     */
    class LoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected String doInBackground(String... strings) {
            return requestLogin();
        }

        @Override
        protected void onPostExecute(String s) {
            handleLoginResult(s);
        }

        /**
         * Also called directly from loginWithWeChatCode with a body already known to succeed, so
         * it must not depend on this task having executed.
         */
        protected void handleLoginResult(String s) {
            super.onPostExecute(s);
            hideLoading();
            if (TextUtils.isEmpty(s)) {
                showToastRes(R.string.error_network_fail);
                return;
            }

            try {
                JSONObject rootDict = new JSONObject(s);

                int retCode = rootDict.getInt("ret");
                if (retCode != NetUtil.SUCCESS_CODE) {
                    String itemMsg = rootDict.getString("msg");
                    showToast(itemMsg);
                    return;
                }

                JSONObject dataObj = rootDict.getJSONObject("data");
                // The Account is built from the whole data object, unlike the staff path which
                // only sets fields on the existing account.
                Account account = new Account(dataObj);
                account.saveToPreferences(LoginActivity.this);
                showToastRes(R.string.succ_login);
                // MainActivity listens for user_login to reload its account and circle tabs.
                sendBroadcast(new Intent("com.ralbetor.edu.android.user_login"));
                setResult(RESULT_OK);
                closeAndFinish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected String requestLogin(String... params) {
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("username", userName);
            paramsMap.put("password", MD5Transfer.md5(password));
            return NetUtil.httpPost(LoginActivity.this, "App.User.UserLogin", paramsMap);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the registration request is handled; other results are ignored.
        if (requestCode == 123) {
            if (accountManager.getAccount().isLoggedIn()) {
                finish();
            }
        }
    }
}
