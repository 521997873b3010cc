/*
 * Plays one video: the stream address in the extra "value", under the title in the extra
 * "title", with the standard playback controls.
 */
package com.ralbetor.edu.android.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralbetor.edu.android.R;

public class VideoActivity extends BaseActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        initToolbar(getIntent().getStringExtra("title"));
        String value = getIntent().getStringExtra("value");
        // A missing or empty address ends the screen at once, before the view is looked up, so
        // videoView is never assigned in that case.
        if (TextUtils.isEmpty(value)) {
            showToast("视频地址错误");
            finish();
            return;
        }
        videoView = findViewById(R.id.vv_video);
        videoView.setMediaController(new MediaController(this));
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the toast is the only notice.
        videoView.setOnErrorListener((mp, what, extra) -> {
            showToast("视频播放失败");
            return true;
        });
        videoView.setVideoURI(Uri.parse(value));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        // The null test covers the early finish in onCreate, where the view was never assigned.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
