/*
 * Lists a user's past point exchanges, showing each item's picture, title, point cost, exchange
 * time and processing status. fillHolder converts a time string in seconds into a date, using a
 * shorter format for the current year. It also maps a status code string to a label. Header,
 * footer and position handling come from LoadMoreAdapter.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.MallHisBean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Exchange history adapter; it reuses mall_item's ids, so tv_mall_left shows the time and
 * tv_mall_buy shows the status.
 */
public class MallHisAdapter extends LoadMoreAdapter {

    private Context context;
    private List<MallHisBean> items;
    /**
     * SimpleDateFormat is not thread-safe. These instances are used only from fillHolder, which
     * RecyclerView calls on the main thread.
     */
    SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        // Called only for header and footer views, whose holders are never bound.
        return newHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        fillHolder((ContentHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public MallHisAdapter(Context context, List<MallHisBean> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getDataCount() {
        return items.size();
    }

    public void fillHolder(ContentHolder holder, int position) {
        // Held by reference, so the list must not change without notifying the adapter.
        MallHisBean bean = items.get(position);
        holder.statusText.setTag(bean);
        Calendar calendar = Calendar.getInstance();
        // The time string holds seconds and is multiplied by 1000 for milliseconds, so "60"
        // becomes 60000 ms. A non-numeric or null string throws NumberFormatException and fails
        // the bind.
        calendar.setTime(new Date(Long.parseLong(bean.getTime()) * 1000));
        // Times in the current year drop the year. Both years are read in the device's default
        // time zone.
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            holder.timeText.setText(shortDateFormat.format(calendar.getTime()));
        } else {
            holder.timeText.setText(fullDateFormat.format(calendar.getTime()));
        }
        // Example: a score of 50 shows as "50积分".
        holder.score.setText(bean.getScore() + "积分");
        holder.title.setText(bean.getTitle());
        // Status codes not listed here clear the label, as a fresh row has none.
        switch (bean.getStatus()) {
            case "0": {
                holder.statusText.setText("未处理");
                break;
            }
            case "1": {
                holder.statusText.setText("处理中");
                break;
            }
            case "2": {
                holder.statusText.setText("完成");
                break;
            }
            case "4": {
                holder.statusText.setText("失败");
                break;
            }
            default: {
                holder.statusText.setText("");
                break;
            }
        }
        // Glide loads the picture asynchronously into the recycled ImageView.
        Glide.with(context).load(bean.getPic()).into(holder.pic);
    }

    public ContentHolder inflateHolder(ViewGroup parent, int viewType) {
        // The ContentHolder lookups below expect this layout to use the same ids as mall_item.
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.mall_his_item, null));
    }

    public ContentHolder newHolder(View view) {
        return new ContentHolder(view);
    }

    class ContentHolder extends RecyclerView.ViewHolder {

        ImageView pic;
        TextView title;
        TextView score;
        TextView timeText;
        TextView statusText;

        public ContentHolder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.iv_mall_pic);
            title = itemView.findViewById(R.id.tv_mall_title);
            score = itemView.findViewById(R.id.tv_mall_score);
            timeText = itemView.findViewById(R.id.tv_mall_left);
            statusText = itemView.findViewById(R.id.tv_mall_buy);
        }
    }
}
