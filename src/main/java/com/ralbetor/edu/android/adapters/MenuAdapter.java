/*
 * Shows list items as rows with a title, an optional author label and a rounded thumbnail, and
 * starts WebActivity with a page address for the item when its image area is tapped. The
 * LoadMoreAdapter overrides forward to the typed methods: createItemHolder inflates a row into a
 * ContentHolder, createViewHolder wraps a given view, and bindItem casts the holder back before
 * filling it. The list passed to the constructor is held by reference, so getDataCount reports its
 * size at the moment of each call.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.WebActivity;
import com.ralbetor.edu.android.beans.DataBean;
import com.ralbetor.edu.android.beans.NewsBean;

import java.util.List;

public class MenuAdapter extends LoadMoreAdapter
{

    /**
     * Elements are cast to NewsBean when bound, so each one shown here has to be a NewsBean.
     */
    private List<DataBean> dataList;
    private Context context;

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view)
    {
        return createHolderFromView(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((ContentHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType)
    {
        return inflateContentHolder(parent, viewType);
    }

    @Override
    public int getDataCount()
    {
        return dataList.size();
    }

    public void bindItem(final ContentHolder holder, final int position)
    {
        final NewsBean bean = (NewsBean)dataList.get(position);
        holder.titleText.setText(bean.getTitle());

        // Rows are reused, so both branches set the label's visibility; otherwise a label hidden
        // for one item would stay hidden for the next.
        if(TextUtils.isEmpty(bean.getAuthor())) {
            holder.labelText.setVisibility(View.GONE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(bean.getAuthor());
        }
        // With no thumbnail the placeholder is set at once, after cancelling a recycled view's
        // load of the previous row's image. A new load replaces an earlier one by itself.
        if(TextUtils.isEmpty(bean.getThumb())) {
            GlideApp.with(context).clear(holder.newsImage);
            holder.newsImage.setImageResource(R.drawable.placeholder);
        } else {
            // load only once the image view has been laid out
            holder.newsImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes can report a zero width first; the listener stays registered
                    // until a pass gives a positive width, then removes itself so the image loads
                    // just once.
                    if (holder.newsImage.getWidth() > 0) {
                        holder.newsImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // 6dp corner radius, rounded to whole pixels
                        GlideApp.with(context)
                            .load(bean.getThumb())
                            .transform(new RoundedCorners((int)(context.getResources().getDisplayMetrics().density * 6 + 0.5)))
                            .into(holder.newsImage);
                    }
                }
            });
        }

        // The time view is hidden for every row of this list.
        holder.timeText.setVisibility(View.GONE);

        ((View)holder.newsImage.getParent()).setOnClickListener((View v) -> {
            // The listener sits on the image's parent view rather than on the image itself, so
            // taps anywhere in that parent open the page.
            openProjectPage(bean, v);
        });
    }

    private void openProjectPage(NewsBean bean, View v)
    {
        Intent intent = new Intent(context, WebActivity.class);
        // The page address is fixed except for the item's news id appended at the end.
        intent.putExtra("url", "https://www.edu-portal.example/app.php/Index/project/id/"
            + bean.getNewsId());
        context.startActivity(intent);
    }

    public ContentHolder inflateContentHolder(ViewGroup parent, int viewType)
    {
        // With a null parent the inflated root's layout_ attributes are not applied; the parent
        // and viewType arguments are not used here.
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.menu_content_item, null));
    }

    public ContentHolder createHolderFromView(View view)
    {
        return new ContentHolder(view);
    }

    public MenuAdapter(Context context, List<DataBean> dataList)
    {
        this.context = context;
        this.dataList = dataList;
    }

    /**
     * Looks up the row's four child views once, so binding does not search the view hierarchy
     * again.
     */
    class ContentHolder extends RecyclerView.ViewHolder
    {
        ImageView newsImage;
        TextView labelText;
        TextView titleText;
        TextView timeText;

        public ContentHolder(View itemView)
        {
            super(itemView);
            newsImage = itemView.findViewById(R.id.iv_news_img);
            labelText = itemView.findViewById(R.id.tv_news_label);
            titleText = itemView.findViewById(R.id.tv_news_title);
            timeText = itemView.findViewById(R.id.tv_news_time);
        }
    }
}
