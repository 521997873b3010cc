/*
 * Feeds a ViewPager with one full-width page per video, showing its duration, title and thumbnail.
 * Each page view is itself the key that instantiateItem returns, so isViewFromObject compares by
 * identity and destroyItem removes that same view from the container.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.MaterialActivity;
import com.ralbetor.edu.android.beans.VideoBean;

import java.util.List;

public class VideoAdapter extends PagerAdapter {

    private Context context;
    private List<VideoBean> videos;

    public VideoAdapter(Context context, List<VideoBean> videos) {
        this.videos = videos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_item, null);
        // The page is attached to the container before it is filled. The returned view is the
        // object the pager later hands back to destroyItem.
        container.addView(view);
        VideoBean video = videos.get(position);
        TextView timeView = view.findViewById(R.id.tv_video_time);
        timeView.setText(video.getDuration());
        TextView  titleView = view.findViewById(R.id.tv_video_title);
        titleView.setText(video.getTitle());
        ImageView thumbView = view.findViewById(R.id.iv_video);
        GlideApp.with(context)
                .load(video.getThumbnail())
                .into(thumbView);
        // Every page opens MaterialActivity with mode "2"; no field of the tapped video is passed
        // on.
        view.setOnClickListener(this::onVideoClicked);
        return view;
    }

    private void onVideoClicked(View view) {
        Intent intent = new Intent(context, MaterialActivity.class);
        intent.putExtra("mode", "2");
        context.startActivity(intent);
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        // A value of 1f makes each page as wide as the pager.
        return 1f;
    }

}
