/*
 * Lists EventBean items as cards showing a title with the search keyword highlighted, a cover, the
 * current price, a struck-through original price and a state tag. Tapping a card opens a web page
 * for that event when the user is logged in, and the login screen otherwise. createItemHolder
 * always builds EventHolder instances, and bindItem casts down to reach their views. The keyword
 * sits in a field that each bind reads.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.activity.WebActivity;
import com.ralbetor.edu.android.beans.EventBean;
import com.ralbetor.edu.android.util.SystemUtil;

import java.util.List;

public class EventAdapter extends LoadMoreAdapter {

    private Context context;
    private List<EventBean> events;
    private String keyword;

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

    public EventAdapter(Context context, List<EventBean> events) {
        this.context = context;
        this.events = events;
    }

    /**
     * Only rows bound afterwards pick up the new keyword; rows already on screen keep the old
     * highlight until they are bound again.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int getDataCount() {
        return events.size();
    }

    public void bindItem(ContentHolder holder, int position) {
        // The cast holds only because createItemHolder always returns an EventHolder; holders
        // built through createHolderFromView would fail here.
        bindEvent((EventHolder) holder, position);
    }

    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return new EventHolder(LayoutInflater.from(context).inflate(R.layout.event_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    private void bindEvent(EventHolder holder, int position) {
        EventBean bean = events.get(position);

        // The keyword set by setKeyword is highlighted in the title; it stays null until that
        // setter is called.
        holder.titleView.setText(SystemUtil.highlightKeyword(bean.getTitle(), keyword));
        // The placeholder shows while the image loads and again if loading fails.
        GlideApp.with(context).load(bean.getImg())
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(holder.coverView);
        holder.priceView.setText(bean.getPrice());
        holder.originalPriceView.setText(bean.getGprice());
        // The strike-through flag is set on the view's paint on every bind, so every row's
        // original price is crossed out.
        holder.originalPriceView.getPaint().setStrikeThruText(true);
        // Other states clear the tag, as a fresh row has none.
        switch (bean.getState()) {
            // The state is matched as a String, so only "1", "2" and "3" get a label; the state
            // must not be null, because a switch on a null String throws NullPointerException.
            case "1":
                holder.tagView.setText("可开团");
                break;
            case "2":
                holder.tagView.setText("开团中");
                break;
            case "3":
                holder.tagView.setText("已结束");
                break;
            default:
                holder.tagView.setText("");
                break;
        }
        holder.itemView.setOnClickListener(view -> openEvent(bean, view));
    }

    private void openEvent(EventBean bean, View view) {
        // The login state is read on each tap, so signing in and coming back changes what the next
        // tap does.
        Account account = AccountManager.getInstance(context).getAccount();
        if (account.isLoggedIn()) {
            Intent intent = new Intent(context, WebActivity.class);
            // The page address carries the account's uToken and the event's gid as query
            // parameters, and WebActivity receives it under the "url" extra.
            String url = "https://app2018.learning.example/?service=App.Group.Get"
                    + "&uToken=" + account.getUToken()
                    + "&gid=" + bean.getGid();
            intent.putExtra("url", url);
            context.startActivity(intent);
        } else {
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    /**
     * Adds the five event views to the empty base holder; they are found once per inflated row.
     */
    class EventHolder extends ContentHolder {

        ImageView coverView;
        TextView tagView;
        TextView priceView;
        TextView originalPriceView;
        TextView titleView;

        public EventHolder(View itemView) {
            super(itemView);

            coverView = itemView.findViewById(R.id.event_image);
            tagView = itemView.findViewById(R.id.event_tag);
            priceView = itemView.findViewById(R.id.event_price);
            originalPriceView = itemView.findViewById(R.id.event_ori_price);
            titleView = itemView.findViewById(R.id.event_title);
        }
    }

    /**
     * Has no views of its own; it is the declared holder type of createItemHolder and the typed
     * bindItem.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        public ContentHolder(View itemView) {
            super(itemView);
        }
    }
}
