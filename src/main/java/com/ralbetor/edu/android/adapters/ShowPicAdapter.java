/*
 * Lists picture posts in a LoadMoreAdapter list; each row shows a title, a date and a NineGridView
 * of images. Binding turns the post's time string, read as seconds, into a year-month-day label.
 * It then passes the row's grid and the post's image list to CircleAdapter.bindImages.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.ShowPicBean;
import com.lzy.ninegrid.NineGridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ShowPicAdapter extends LoadMoreAdapter{
    private final Context context;
    /**
     * Held by reference, so the caller's changes to the list show up in later binds.
     */
    private final List<ShowPicBean> items;

    public ShowPicAdapter(Context context, List<ShowPicBean> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return createContentHolder(itemView);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindContentHolder((ContentHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return inflateContentHolder(parent, viewType);
    }

    @Override
    public int getDataCount() {
        return items.size();
    }

    public void bindContentHolder(ContentHolder holder, int position) {
        ShowPicBean bean = items.get(position);
        // Binding replaces the title, date and grid on each call, so a recycled holder shows only
        // the current post.
        holder.titleText.setText(bean.getTitle());

        // the time is given in seconds
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        // getTime must be a decimal string, because Long.parseLong throws NumberFormatException
        // for null, empty or non-numeric text. The multiplication uses long, so a value like
        // "1500000000" seconds becomes 1500000000000 ms without int overflow.
        holder.timeText.setText(format.format(new Date(Long.parseLong(bean.getTime())*1000L)));

        // Delegates image binding to CircleAdapter's static helper, passing this row's grid and
        // the bean's image list.
        CircleAdapter.bindImages(context, holder.images, bean.getImages());
    }

    public ContentHolder inflateContentHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.show_img_item,null);
        return createContentHolder(itemView);
    }

    public ContentHolder createContentHolder(View itemView) {
        return new ContentHolder(itemView);
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView titleText;
        NineGridView images;

        public ContentHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_img_time);
            titleText = itemView.findViewById(R.id.tv_img_title);
            // The grid view is looked up once here and refilled on every bind.
            images = itemView.findViewById(R.id.ngv_container);
        }
    }
}
