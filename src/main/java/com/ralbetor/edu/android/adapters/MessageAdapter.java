/*
 * Binds message entries to rows showing a nickname, content text, a formatted send time, an
 * optional attached image and a round avatar. The LoadMoreAdapter overrides delegate to
 * inflateContentHolder, createHolderFromView and the typed bindItem, and getDataCount reports the
 * size of the list given to the constructor.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.MessageBean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends LoadMoreAdapter {

    private List<MessageBean> messages;
    private Context context;

    /**
     * Both formatters are shared by every bind and use the device's default locale and time zone,
     * as the no-locale constructor does.
     */
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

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

    public MessageAdapter(Context context, List<MessageBean> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getDataCount() {
        return messages.size();
    }

    public void bindItem(ContentHolder holder, int position)
    {
        MessageBean bean = messages.get(position);
        holder.nickText.setText(bean.getNickname());
        holder.contentText.setText(bean.getContent());

        // time is given in seconds; the year is omitted for the current year
        Calendar calendar = Calendar.getInstance();
        // A time such as "90" seconds becomes 90000 ms; a value that is not a plain decimal
        // integer makes parseLong throw.
        calendar.setTime(new Date(Long.parseLong(bean.getTime()) * 1000L));
        // The year is compared in the default time zone, so an item from the current year shows as
        // month-day hour:minute and one from any other year adds the year.
        if(Calendar.getInstance().get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            holder.timeText.setText(shortDateFormat.format(calendar.getTime()));
        } else {
            holder.timeText.setText(fullDateFormat.format(calendar.getTime()));
        }

        if(TextUtils.isEmpty(bean.getImage())) {
            // INVISIBLE rather than GONE keeps the image's space in the row layout.
            holder.contentImage.setVisibility(View.INVISIBLE);
        } else {
            holder.contentImage.setVisibility(View.VISIBLE);
            Glide.with(context).load(bean.getImage()).into(holder.contentImage);
        }

        if (TextUtils.isEmpty(bean.getAvatar())) {
            // With no avatar the bundled drawable is shown; with one, the same drawable is the
            // placeholder while the circle-cropped image loads.
            holder.avatarImage.setImageResource(R.drawable.avatar);
        } else {
            Glide.with(context).load(bean.getAvatar()).apply(RequestOptions.circleCropTransform().placeholder(R.drawable.avatar)).into(holder.avatarImage);
        }
    }

    public ContentHolder inflateContentHolder(ViewGroup parent, int viewType) {
        // Inflates without a parent, so the root's layout_ attributes from message_item are not
        // applied.
        return createHolderFromView(LayoutInflater.from(context).inflate(R.layout.message_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    /**
     * Caches the five child views found by id in the row.
     */
    class ContentHolder extends RecyclerView.ViewHolder
    {
        ImageView avatarImage;
        ImageView contentImage;
        TextView nickText;
        TextView contentText;
        TextView timeText;

        public ContentHolder(View itemView)
        {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.iv_avatar);
            contentImage = itemView.findViewById(R.id.iv_image);
            nickText = itemView.findViewById(R.id.tv_nick);
            contentText = itemView.findViewById(R.id.tv_content);
            timeText = itemView.findViewById(R.id.tv_time);
        }
    }
}
