/*
 * Collects follow-up text for one record, whose id arrives in the id intent extra, and posts it to
 * the OA server on a background thread. On a success response it broadcasts the follow_update
 * action that MyStudentActivity listens for, then finishes. Any other response shows the server
 * message or a network-failure toast.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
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

public class OAFollowActivity extends BaseActivity {

    private EditText contentInput;
    private TextView submitButton;
    private String followId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oa_follow);
        setTitleRes(R.string.title_oa_follow);
        contentInput = findViewById(R.id.et_follow);
        submitButton = findViewById(R.id.tv_follow);
        submitButton.setOnClickListener(this::onSubmitClick);
        followId = getIntent().getStringExtra("id");
        // The result stays canceled: the success path finishes without setting RESULT_OK and
        // relies on the broadcast instead.
        setResult(RESULT_CANCELED);
    }

    private void onSubmitClick(View v) {
        // Trimming means whitespace-only input is rejected by the empty check.
        String content = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("请输入跟进内容");
            return;
        }
        // onPreExecute shows the loading text on the UI thread, postFollow runs on the thread
        // pool, and handleResult runs back on the UI thread.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                return postFollow(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingRes(R.string.commiting);
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                hideLoading();
                // A null or empty body reaches the network-failure toast, as does JSON that fails
                // to parse or lacks ret. Only a parsed response returns early.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // A ret of 100000 takes the success branch; any other value shows the msg
                        // field.
                        if (json.getInt("ret") == 100000) {
                            showToast("跟进成功！");
                            sendBroadcast(new Intent("com.ralbetor.edu.android.oa.follow_update"));
                            finish();
                        } else {
                            showToast(json.getString("msg"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }

            protected String postFollow(String... args) {
                Map<String, String> params = new HashMap<>();
                params.put("id", followId);
                // content is the local captured from the click handler. followId is null if the
                // intent carried no id extra.
                params.put("followcontent", content);
                return NetUtil.httpPostOA(OAFollowActivity.this, NetUtil.getOaUrl("studentgenzong/save.do"), params);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // Hides the soft keyboard only when the screen is actually closing.
            hideKeyboard();
        }
    }
}
