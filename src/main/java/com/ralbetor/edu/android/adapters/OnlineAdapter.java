/*
 * Lists online items in a RecyclerView by overriding LoadMoreAdapter's hooks for creating, binding
 * and counting rows. Each row is inflated from the online_item layout into a ContentHolder. It is
 * then filled from an OnlineBean with info, a price line, a title and a Glide-loaded image. A tap
 * on the row area opens VideoDetailActivity with the bean's id. The list is kept by reference, so
 * changes the caller makes to it appear on later binds.
 */
package com.ralbetor.edu.android.adapters;

import android.annotation.SuppressLint;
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
import com.ralbetor.edu.android.activity.VideoDetailActivity;
import com.ralbetor.edu.android.beans.DataBean;
import com.ralbetor.edu.android.beans.OnlineBean;

import java.util.List;

public class OnlineAdapter extends LoadMoreAdapter{
    private Context context;
    /**
     * Declared as DataBean, but every element is cast to OnlineBean when it is bound, so each
     * entry must actually be an OnlineBean.
     */
    private List<DataBean> beans;

    public OnlineAdapter(Context context, List<DataBean> beans) {
        this.context = context;
        this.beans = beans;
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
        return beans.size();
    }

    @SuppressLint("SetTextI18n")
    public void bindContentHolder(ContentHolder holder, int position) {
        // The cast throws ClassCastException for any entry that is not an OnlineBean.
        OnlineBean item = (OnlineBean) beans.get(position);
        holder.infoText.setText(item.getInfo());
        // The price line is built by string concatenation around getPrice(), so its value is shown
        // exactly as it converts to text.
        holder.priceText.setText("会员价："+item.getPrice()+"元");
        holder.titleText.setText(item.getTitle());

        GlideApp.with(context).load(item.getImage()).into(holder.image);

        ((View) holder.image.getParent().getParent()).setOnClickListener(v->{
            onItemClick(item,v);
        });
    }

    private void onItemClick(OnlineBean bean,View view){
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("id",bean.getId());
        context.startActivity(intent);
    }

    public ContentHolder inflateContentHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the root layout params from online_item are not
        // resolved against the RecyclerView.
        View itemView = LayoutInflater.from(context).inflate(R.layout.online_item,null);
        return new ContentHolder(itemView);
    }

    public ContentHolder createContentHolder(View itemView) {
        return new ContentHolder(itemView);
    }

    /**
     * Looks up the four row views once per holder, so binding does not repeat findViewById.
     */
    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView infoText;
        TextView priceText;
        TextView titleText;

        public ContentHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_online_img);
            infoText = itemView.findViewById(R.id.tv_online_info);
            titleText = itemView.findViewById(R.id.tv_online_title);
            priceText = itemView.findViewById(R.id.tv_online_price);
        }
    }
}
