/*
 * Lets the user edit a short self-description, prefilled from the cached account's getMyMarked
 * value. The toolbar's Done button or the keyboard's Done action validates the trimmed text and,
 * when it differs from the original, runs DescTask to post it. On success the cached account is
 * updated and saved, and the new text goes back to the caller under the "desc" extra with
 * RESULT_OK. Any other way of leaving returns RESULT_CANCELED.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

public class SetDescActivity extends BaseActivity {

    private EditText descInput;
    private AccountManager accountManager;
    private String originalDesc;
    /**
     * Trimmed input captured on confirm; DescTask reads it on the worker thread and again on
     * success, so it must be set before the task starts.
     */
    private String desc;
    private TextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_desc);

        accountManager = AccountManager.getInstance(this);
        setTitleRes(R.string.set_desc);

        TextView tvRight = findViewById(R.id.toolbar_right_title);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(onConfirmClick);
        tvRight.setText(getString(R.string.done));

        countView = findViewById(R.id.tv_count);
        descInput = findViewById(R.id.et_desc);

        // Default result, so going back or any exit other than a successful save reports
        // cancellation.
        setResult(RESULT_CANCELED);

        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts down from 50 by the current length, e.g. 12 characters shows 38.
                countView.setText("还可以输入" + (50 - s.length()) + "字");
            }
        });
        descInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Routes the keyboard action through the toolbar button's click path, so both
                    // triggers share the same validation.
                    tvRight.performClick();
                    return true;
                }
                return false;
            }
        });

        originalDesc = AccountManager.getInstance(this).getAccount().getMyMarked();
        if (!TextUtils.isEmpty(originalDesc)) {
            descInput.setText(originalDesc);
            // Places the cursor at the end of the text, clamped so the position never exceeds 50
            // even when the stored text is longer.
            descInput.setSelection(Math.min(originalDesc.length(), 50));
        } else {
            descInput.setHint(R.string.hint_input_desc);
        }
    }
    
    View.OnClickListener onConfirmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimming makes whitespace-only input count as empty, which is rejected with the hint
            // toast.
            desc = descInput.getText().toString().trim();
            if (TextUtils.isEmpty(desc)) {
                showToastRes(R.string.hint_input_desc);
                return;
            }
            // Unchanged text closes the screen without a request, and the result stays
            // RESULT_CANCELED.
            if (desc.equals(originalDesc)) {
                finish();
                return;
            }
            new DescTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    class DescTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return requestDesc(params);
        }

        @Override
        protected void onPostExecute(String response) {
            handleResult(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingRes(R.string.commiting);
        }

        /**
         * Hides the loading dialog first. When ret equals NetUtil.SUCCESS_CODE, desc is written
         * into the cached account and persisted before the screen finishes with RESULT_OK; any
         * other ret shows msg. An empty body, or an exception from parsing or a missing msg, ends
         * in the generic network-failure toast.
         */
        protected void handleResult(String response) {
            super.onPostExecute(response);
            hideLoading();

            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optInt("ret") == NetUtil.SUCCESS_CODE) {
                        Intent intent = new Intent();
                        intent.putExtra("desc", desc);
                        Account account = accountManager.getAccount();
                        account.setMyMarked(desc);
                        account.saveToPreferences(SetDescActivity.this);
                        setResult(RESULT_OK, intent);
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

        protected String requestDesc(String... params) {
            Map<String, String> map = new HashMap<>();
            // Carries the trimmed text that onConfirmClick stored in desc.
            map.put("my_marked", desc);
            return NetUtil.httpPost(SetDescActivity.this, "App.User.UpdateDetails", map);
        }
    }
}
