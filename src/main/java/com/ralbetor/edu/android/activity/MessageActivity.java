/*
 * Lists message categories as tappable rows, each with an unread-count dot. loadMessageTypes posts
 * to "App.Message.Get" with no parameters. On a success code the "data" array goes to
 * showMessageTypes; an empty response, another code or a parse error instead makes
 * showDefaultTypes feed a built-in array through the same method. Each row opens MsgDetailActivity
 * with the category's title and messageId.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.network.NetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setTitleRes(R.string.title_message);
        loadMessageTypes();
    }


    private void loadMessageTypes() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... strings) {

                return NetUtil.httpPost(MessageActivity.this,
                        "App.Message.Get",
                        null);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                hideLoading();
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // A non-success code falls through to the default types with no message to
                        // the user.
                        if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            showMessageTypes(jsonObject.optJSONArray("data"));
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Fall back to the built-in message types
                showDefaultTypes();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rows are appended to ll_container in array order; nothing is removed first, so each call
     * adds a full set of rows.
     */
    private void showMessageTypes(JSONArray jsonArray) {
        LinearLayout linearLayout = findViewById(R.id.ll_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // Inflated without a parent, so the row's size comes from the LayoutParams built
            // below.
            View view = inflater.inflate(R.layout.message_type, null);
            String title = jsonObject.optString("title");
            String messageId = jsonObject.optString("messageId");
            // optInt gives 0 when advices is missing, which hides the dot.
            int advices = jsonObject.optInt("advices");
            ((TextView)view.findViewById(R.id.tv_name)).setText(title);
            // The dot shows only for a positive count, but its text is set in every case.
            if (advices <= 0) {
                view.findViewById(R.id.tv_dot).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.tv_dot).setVisibility(View.VISIBLE);
            }
            ((TextView) view.findViewById(R.id.tv_dot)).setText(String.valueOf(advices));
            // The listener captures this row's title, messageId and view. Tapping hides the dot on
            // this row only, before the detail screen opens, and the count is not fetched again.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessageActivity.this, MsgDetailActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("type", messageId);
                    view.findViewById(R.id.tv_dot).setVisibility(View.GONE);
                    startActivity(intent);
                }
            });
            // Each row is 56dp tall; at density 3.0 that is (int) 168.5 = 168px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (56 * getResources().getDisplayMetrics().density + 0.5f));

            // First and last rows get a 10dp top margin and the rest 1dp. With 4 rows, indexes 0
            // and 3 get 10dp and indexes 1 and 2 get 1dp.
            if (i == 0 || i == jsonArray.length() - 1) {
                params.topMargin = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
            } else {
                params.topMargin = (int) (1 * getResources().getDisplayMetrics().density + 0.5f);
            }
            linearLayout.addView(view, params);
        }
    }

    private void showDefaultTypes() {
        try {
            // Four built-in entries with messageIds "1" to "4"; only the last has advices 1, so it
            // alone shows a dot reading 1.
            showMessageTypes(new JSONArray("[{\"messageId\":\"1\",\"title\":\"关注我的\",\"advices\":0},{\"messageId\":\"2\",\"title\":\"评论我的\",\"advices\":0},{\"messageId\":\"3\",\"title\":\"点赞我的\",\"advices\":0},{\"messageId\":\"4\",\"title\":\"系统通知\",\"advices\":1}]"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
