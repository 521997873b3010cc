/*
 * Shows a list with two kinds of rows: style "news" rows with keyword-highlighted title and
 * author, thumbnail, relative time and read count, and rows of any other style as ads with a
 * thumbnail and a delete button. getItemType decides the kind per position, inflateContentHolder
 * picks the matching layout and holder class for it, and bindItem uses the same type to cast the
 * holder and dispatch, so the three must stay in step. Deleting an ad removes it from the shared
 * list and notifies the row at its adapter position, offset by the base class's header count.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.WebActivity;
import com.ralbetor.edu.android.beans.NewsBean;
import com.ralbetor.edu.android.util.SystemUtil;
import com.ralbetor.edu.android.util.TimeAgo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NewsAdapter extends LoadMoreAdapter {

    /**
     * Highlighted in titles and authors at bind time; setKeyword alone does not redraw rows
     * already shown.
     */
    private String keyword;
    private List<NewsBean> newsList;
    private Context context;
    /**
     * Configured once in the constructor with a full date-time format and two pattern strings, and
     * reused for every row's time text.
     */
    private TimeAgo timeAgo;

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindItem((ContentHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return inflateContentHolder(parent, viewType);
    }

    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    @Override
    public int getDataCount()
    {
        return newsList.size();
    }

    public void bindItem(ContentHolder holder, int position)
    {
        // Type 0 rows were created as NewsViewHolder and all others as AdsViewHolder, so the casts
        // match the holder inflateContentHolder built for the same type.
        if(getItemType(position) == 0) {
            bindNewsItem((NewsViewHolder)holder, position);
        } else {
            bindAdsItem((AdsViewHolder)holder, position);
        }
    }

    public ContentHolder inflateContentHolder(ViewGroup parent, int viewType)
    {
        if(viewType == 0) {
            return new NewsViewHolder(LayoutInflater.from(context).inflate(R.layout.news_item, null));
        } else {
            return new AdsViewHolder(LayoutInflater.from(context).inflate(R.layout.ads_item, null));
        }
    }

    public ContentHolder createHolderFromView(View view)
    {
        // Gives a plain ContentHolder with no child views looked up; bindItem's casts expect one
        // of the two subclasses.
        return new ContentHolder(view);
    }

    public NewsAdapter(Context context, List<NewsBean> newsList)
    {
        this.context = context;
        this.newsList = newsList;
        this.timeAgo = new TimeAgo().setContext(context).setFormatPatterns(
                new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                "yyyy-MM-dd",
                "HH:mm"
        );
    }

    private void bindAdsItem(final AdsViewHolder holder, final int position)
    {
        final NewsBean bean = newsList.get(position);
        holder.titleText.setText(bean.getTitle());
        holder.labelText.setText(bean.getAuthor());
        // 6dp corner radius, rounded to whole pixels
        GlideApp.with(this.context).load(bean.getThumb())
                .transform(new RoundedCorners((int)(context.getResources().getDisplayMetrics().density * 6 + 0.5)))
                .into(holder.adsImage);

        holder.deleteButton.setOnClickListener((View v) -> {
            // The row's current position, as earlier removals shift rows without a rebind.
            deleteItem(holder.getAdapterPosition() - getHeaderCount(), v);
        });
    }

    private void deleteItem(int position, View v)
    {
        // position is a list index and the adapter position is that index plus the header count,
        // e.g. with one header the row at adapter position 3 removes list item 2 and notifies
        // position 3.
        newsList.remove(position);
        notifyItemRemoved(position + getHeaderCount());
    }

    private void bindNewsItem(final NewsViewHolder holder, final int position)
    {
        final NewsBean bean = newsList.get(position);
        holder.titleText.setText(SystemUtil.highlightKeyword(bean.getTitle(), keyword));

        if(TextUtils.isEmpty(bean.getAuthor())) {
            holder.labelText.setVisibility(View.GONE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(SystemUtil.highlightKeyword(bean.getAuthor(), keyword));
        }

        // The placeholder is set first so a reused row never shows the previous item's thumbnail
        // while loading or when this item has none.
        holder.newsImage.setImageResource(R.drawable.placeholder);
        if (bean.getThumb() != null && !bean.getThumb().isEmpty()) {
            // The radius is density × 6 + 0.5 truncated, e.g. density 2.75 gives 16.5 + 0.5 = 17
            // px, as for ad rows.
            GlideApp.with(this.context).asBitmap().load(bean.getThumb())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            e.printStackTrace();
                            // Returning false in both callbacks lets Glide go on to update the
                            // target as usual.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .transform(new RoundedCorners((int)(context.getResources().getDisplayMetrics().density * 6 + 0.5)))
                    .into(holder.newsImage);
        }

        if (!TextUtils.isEmpty(bean.getTime())) {
            // time is given in seconds
            long time = Long.parseLong(bean.getTime()) * 1000;
            // Seconds times 1000 give milliseconds, e.g. "60" becomes 60000; a non-numeric time
            // makes parseLong throw.
            Date date = new Date(time);
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(timeAgo.formatTimeAgo(date));
        } else {
            // An empty time hides the view so a reused row does not keep an old time.
            holder.timeText.setVisibility(View.GONE);
        }

        holder.readCountText.setText(bean.getReadCountText());

        ((View)holder.newsImage.getParent()).setOnClickListener((View v) -> {
            openDetail(bean, v);
        });
    }

    private void openDetail(NewsBean bean, View v)
    {
        Intent intent = new Intent(context, WebActivity.class);
        // Builds the detail page address from the fixed prefix and the item's news id.
        intent.putExtra("url", "https://www.edu-portal.example/app.php/Index/index/id/"
            + bean.getNewsId());
        context.startActivity(intent);
    }

    @Override
    public int getItemType(int position)
    {
        String style = newsList.get(position).getStyle();
        // Any style other than exactly "news", including an empty one, yields type 1 and an ad
        // row.
        if(style.equals("news")) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Common base so both row kinds can pass through the typed bindItem and inflateContentHolder.
     */
    class ContentHolder extends RecyclerView.ViewHolder
    {
        public ContentHolder(View itemView)
        {
            super(itemView);
        }
    }

    class NewsViewHolder extends ContentHolder
    {
        ImageView newsImage;
        TextView labelText;
        TextView titleText;
        TextView timeText;
        TextView readCountText;

        public NewsViewHolder(View itemView)
        {
            super(itemView);
            newsImage = itemView.findViewById(R.id.iv_news_img);
            labelText = itemView.findViewById(R.id.tv_news_label);
            titleText = itemView.findViewById(R.id.tv_news_title);
            timeText = itemView.findViewById(R.id.tv_news_time);
            readCountText = itemView.findViewById(R.id.tv_news_rcount);
        }
    }

    class AdsViewHolder extends ContentHolder
    {
        ImageView adsImage;
        ImageView deleteButton;
        TextView titleText;
        TextView labelText;

        public AdsViewHolder(View itemView)
        {
            super(itemView);
            adsImage = itemView.findViewById(R.id.iv_ads_img);
            deleteButton = itemView.findViewById(R.id.iv_ads_delete);
            titleText = itemView.findViewById(R.id.tv_ads_title);
            labelText = itemView.findViewById(R.id.tv_ads_label);
        }
    }
}
