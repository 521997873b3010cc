/*
 * Shows follow-up records as rows of user name, content text and insert time, formatted to the
 * second. One SimpleDateFormat is created with the adapter and reused for every row, so all rows
 * share its pattern and the device's default time zone. Rows are inflated from follow_detail_item
 * through createHolderFromView, and the base hooks pass to the typed methods.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.FollowDetailBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FollowDetailAdapter extends LoadMoreAdapter {

    private Context context;
    private List<FollowDetailBean> follows;
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so any use from another thread
     * needs its own instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindItem((ContentHolder) holder, position);
    }

    public RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public FollowDetailAdapter(Context context, List<FollowDetailBean> follows) {
        this.context = context;
        this.follows = follows;
    }

    @Override
    public int getDataCount() {
        return follows.size();
    }

    public void bindItem(ContentHolder holder, int position) {
        FollowDetailBean bean = follows.get(position);
        holder.personView.setText(bean.getUserName());
        holder.contentView.setText(bean.getFollowContent());
        // Date reads insertTime as milliseconds since the epoch, and the shared pattern prints it
        // with 24-hour hours in the default time zone.
        holder.timeView.setText(dateFormat.format(new Date(bean.getInsertTime())));
    }

    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return createHolderFromView(LayoutInflater.from(context).inflate(R.layout.follow_detail_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    /**
     * Finds the person, content and time views once per inflated row.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        TextView personView;
        TextView contentView;
        TextView timeView;

        public ContentHolder(View itemView) {
            super(itemView);
            personView = itemView.findViewById(R.id.tv_follow_person);
            contentView = itemView.findViewById(R.id.tv_follow_content);
            timeView = itemView.findViewById(R.id.tv_follow_time);
        }
    }
}
