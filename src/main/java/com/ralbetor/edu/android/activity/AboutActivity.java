/*
 * Shows the about screen and fetches the App.Config.DeLi config in the background to swap in a
 * server-supplied banner image. The request runs on the thread pool and the reply is parsed back
 * on the main thread, where Glide loads the URL into iv_bg. On any failure, the layout's default
 * image stays.
 */
package com.ralbetor.edu.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.network.NetUtil;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitleRes(R.string.title_about);

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                return fetchConfig(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                showBanner(s);
            }

            protected String fetchConfig(String... strings) {
                return NetUtil.httpPost(AboutActivity.this, "App.Config.DeLi", null);
            }

            protected void showBanner(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only a ret equal to NetUtil.SUCCESS_CODE is used; an empty or non-JSON
                    // response throws inside the try.
                    if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        // Takes the tubm string of the first data element; a missing array or
                        // element throws and is caught below, leaving the default banner.
                        String urlStr = jsonObject.optJSONArray("data").optJSONObject(0).getString("tubm");
                        if (!TextUtils.isEmpty(urlStr)) {
                            Glide.with(AboutActivity.this).load(urlStr).apply(new RequestOptions().placeholder(R.drawable.about).error(R.drawable.about)).into((ImageView) findViewById(R.id.iv_bg));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
