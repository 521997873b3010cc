/*
 * Lets the signed-in user change their nickname. The input is prefilled from the stored account.
 * The toolbar's done button or the keyboard's done action checks the trimmed text, then posts it
 * to the server on a background AsyncTask. On a success code, the new name is written to the
 * account and saved to preferences, and the activity finishes with RESULT_OK and a "nick" extra.
 * Otherwise a toast shows the server message or a network failure. The nick field carries the
 * checked text from the click handler into the task.
 */
package com.ralbetor.edu.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetNickActivity extends BaseActivity {

    private EditText nickInput;
    private String nick;
    private String originalNick;
    private AccountManager accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_nick);
        accountManager = AccountManager.getInstance(this);
        setTitleRes(R.string.set_nick);
        final TextView rightTitle = findViewById(R.id.toolbar_right_title);
        rightTitle.setVisibility(View.VISIBLE);
        rightTitle.setOnClickListener(nickClickListener);
        rightTitle.setText(getString(R.string.done));
        nickInput = findViewById(R.id.et_nick);
        // Sets the default result, so backing out, or finishing with an unchanged name, reports
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);
        nickInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Sends the keyboard done action through the same check-and-submit path as the
                    // toolbar button.
                    rightTitle.performClick();
                    return true;
                }
                return false;
            }
        });

        originalNick = accountManager.getAccount().getUserName();
        if (!TextUtils.isEmpty(originalNick)) {
            nickInput.setText(originalNick);
            // Puts the cursor after the text, but never past index 32; a 40-character name leaves
            // the cursor at 32.
            nickInput.setSelection(Math.min(originalNick.length(), 32));
        } else {
            nickInput.setHint(R.string.hint_input_nick);
        }
    }


    View.OnClickListener nickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nick = nickInput.getText().toString().trim();
            if (TextUtils.isEmpty(nick)) {
                showToastRes(R.string.hint_input_nick);
            } else if (nick.equals(originalNick)) {
                finish();
            } else {
                new NickTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };


    class NickTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return requestUpdate(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingRes(R.string.commiting);
        }

        protected void handleResult(String jsonData) {
            super.onPostExecute(jsonData);
            hideLoading();
            // An empty response, unparsable JSON, or an error reply without "msg" (where getString
            // throws and is caught below) all fall through to the generic network failure toast.
            if (!TextUtils.isEmpty(jsonData)) {
                try {
                    JSONObject json = new JSONObject(jsonData);
                    if (json.optInt("ret") == NetUtil.SUCCESS_CODE) {
                        Intent data = new Intent();
                        data.putExtra("nick", nick);
                        Account account = accountManager.getAccount();
                        account.setUserName(nick);
                        account.saveToPreferences(SetNickActivity.this);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else {
                        String msg = json.getString("msg");
                        showToast(msg);
                    }
                    // Returns only after a reply was parsed and handled, so the network failure
                    // toast below is skipped.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            showToastRes(R.string.error_network_fail);
        }

        protected String requestUpdate(String... params) {
            final Map<String, String> map = new HashMap<>();
            // Sends the nick field captured at click time; the params argument is not read.
            map.put("userName", nick);
            return NetUtil.httpPost(SetNickActivity.this, "App.User.UpdateDetails", map);
        }
    }


}
