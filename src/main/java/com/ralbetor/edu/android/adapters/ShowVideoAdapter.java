/*
 * Shows a two-column grid of video cards, each with a cropped thumbnail and a title, and opens
 * VideoActivity with the video's title and URL when a card is tapped. The thumbnail size is
 * computed once from the screen metrics in the constructor. Every holder reads it to fix the image
 * height, and every Glide request reads it to size the transform. The LoadMoreAdapter hooks
 * createItemHolder and bindItem pass straight to createVideoHolder and bindVideo, and the position
 * they pass is used as an index into videos.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.VideoActivity;
import com.ralbetor.edu.android.beans.ShowVideoBean;
import com.ralbetor.edu.android.util.ThumbnailTransform;

import java.util.List;

public class ShowVideoAdapter extends LoadMoreAdapter {

    private final Context context;
    private final List<ShowVideoBean> videos;
    /**
     * Width and height of one thumbnail in pixels. Both must be set before any ContentHolder is
     * built, because the holder constructor reads thumbHeight.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;

    public ShowVideoAdapter(Context context, List<ShowVideoBean> videos) {
        this.context = context;
        this.videos = videos;
        // Two thumbnails per row; the height is 73% of the width.
        thumbWidth = (int)((context.getResources().getDisplayMetrics().widthPixels-6*context.getResources().getDisplayMetrics().density+0.5f)*0.5f);
        // Example: widthPixels 1080 and density 3 give (1080 − 18 + 0.5) × 0.5 = 531.25, truncated
        // to 531, and a height of 531 × 0.73 ≈ 387.6, truncated to 387.
        thumbHeight = (int)(thumbWidth*0.73d);
    }

    @Override
    public int getDataCount() {
        return videos.size();
    }

    public void bindVideo(ContentHolder holder, int position) {
        final ShowVideoBean bean = videos.get(position);
        holder.titleView.setText(bean.getTitle());
        // One placeholder covers both the loading state and the failed state. ThumbnailTransform
        // gets the computed size so the image matches the fixed view height.
        Glide.with(context)
                .load(bean.getVideoImageUrl())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .transform(new ThumbnailTransform(thumbWidth, thumbHeight, 0))
                )
                .into(holder.thumbnail);
        ((View)holder.thumbnail.getParent()).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, VideoActivity.class);
                        intent.putExtra("title", bean.getTitle());
                        intent.putExtra("value", bean.getVideoUrl());
                        context.startActivity(intent);
                    }
                }
        );
    }

    public ContentHolder createVideoHolder(ViewGroup parent, int viewType) {
        return createHolderFromView(LayoutInflater.from(context).inflate(R.layout.show_video_item, null));
    }

    @Override
    public ContentHolder createViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindVideo((ContentHolder)holder, position);
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    class ContentHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView titleView;

        public ContentHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_video_thumb);
            titleView = itemView.findViewById(R.id.tv_video_title);
            // The cast requires the thumbnail's parent in show_video_item to be a FrameLayout. If
            // there are no params, new ones with full width are created; otherwise only the height
            // is forced.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, thumbHeight);
                thumbnail.setLayoutParams(params);
            } else {
                params.height = thumbHeight;
            }
        }
    }

}
