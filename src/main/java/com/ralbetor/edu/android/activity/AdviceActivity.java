/*
 * Sends the user's feedback text to App.User.Feedback and closes on success.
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

import org.json.JSONObject;

/**
 * Only the trimmed text is sent; the screen closes after a successful reply and otherwise stays
 * open with the text kept, so the user can send it again.
 */
public class AdviceActivity extends BaseActivity {
    private EditText adviceInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        initToolbar("意见反馈");
        // The input is kept in a field because submit reads it each time the toolbar text is
        // tapped.
        adviceInput = findViewById(R.id.et_advice);
        // The toolbar's right-hand text serves as the submit button; it is shown here because the
        // layout keeps it hidden.
        TextView submitView = findViewById(R.id.toolbar_right_title);
        submitView.setVisibility(View.VISIBLE);
        submitView.setText("提交");
        submitView.setOnClickListener(v -> submit());
    }

    private void submit() {
        // Trimming makes input of only spaces count as empty, so it gets the prompt instead of
        // going to the server.
        String content = adviceInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("请输入您的意见或建议");
            return;
        }
        // The keyboard is closed before the modal dialog opens over the input.
        hideKeyboard();
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog can't be cancelled, so it blocks a second tap on submit until the
                // reply comes back.
                showLoadingRes(R.string.commiting);
            }

            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new HashMap<>();
                params.put("content", content);
                return NetUtil.httpPost(AdviceActivity.this, "App.User.Feedback", params);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The dialog is closed before the reply is read, so it never stays up after a
                // failure.
                hideLoading();
                try {
                    // A null or non-JSON reply, or one with no "ret", throws here and ends in the
                    // catch with the network-failure toast.
                    JSONObject json = new JSONObject(s);
                    if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        showToast("提交成功，感谢您的反馈");
                        finish();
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
