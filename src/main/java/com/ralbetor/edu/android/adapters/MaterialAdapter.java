/*
 * Lists study materials with a picture, a title, a current price and a struck-through market
 * price. Each row has a cart button, a buy button and a row tap. Both buttons read the row's
 * MaterialBean from their tag, which fillHolder sets on every bind, and both open LoginActivity
 * when no account is logged in. Buy passes a one-item cart list to OrderActivity. Cart posts the
 * item in a background AsyncTask and shows a toast with the result. The row tap opens
 * BookDetailActivity with the book id.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.BookDetailActivity;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.activity.OrderActivity;
import com.ralbetor.edu.android.beans.CartBean;
import com.ralbetor.edu.android.beans.DataBean;
import com.ralbetor.edu.android.beans.MaterialBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MaterialAdapter extends LoadMoreAdapter {

    private Context context;
    /**
     * Declared as DataBean, but fillHolder casts every element to MaterialBean, so any other
     * DataBean subtype throws ClassCastException when bound.
     */
    private List<DataBean> items;
    /**
     * Skips the server cart and goes straight to OrderActivity. It builds one CartBean with
     * quantity "1" and type "1" from the tagged book.
     */
    View.OnClickListener buyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AccountManager.getInstance(context).getAccount().isLoggedIn()) {
                MaterialBean bean = (MaterialBean) view.getTag();
                Intent intent = new Intent(context, OrderActivity.class);
                CartBean cartBean = new CartBean();
                cartBean.setType("1");
                cartBean.setNum("1");
                cartBean.setGoodsId(bean.getBookId());
                cartBean.setRemark("");
                cartBean.setBookName(bean.getBookName());
                cartBean.setPrice(bean.getHerePrice());
                cartBean.setImage(bean.getBookImg());
                ArrayList<CartBean> list = new ArrayList<>();
                list.add(cartBean);
                // CartBean must be Parcelable to travel in the intent under the "items" key.
                intent.putParcelableArrayListExtra("items", list);
                context.startActivity(intent);
            } else {
                context.startActivity(new Intent(context, LoginActivity.class));
            }
        }
    };
    /**
     * A shared listener that adds the tagged book to the server-side cart. The login check happens
     * on each tap, so logging in later needs no rebind.
     */
    View.OnClickListener cartListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (AccountManager.getInstance(context).getAccount().isLoggedIn()) {
                final MaterialBean material = (MaterialBean) view.getTag();
                // The book is captured when the tap happens, so later recycling of the row does
                // not change what is added.
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected String doInBackground(String... strings) {
                        // Runs on a worker thread, so only the network call happens here.
                        return requestAddToCart(strings);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        onCartResult(result);
                    }

                    protected void onCartResult(String result) {
                        super.onPostExecute(result);
                        // A null or empty reply throws inside this try, so it lands in the catch
                        // and shows a network-failure toast.
                        try {
                            JSONObject object = new JSONObject(result);
                            if (object.getInt("ret") == NetUtil.SUCCESS_CODE) {
                                showToast(context, R.string.add2cart_succ);
                            } else {
                                // getString throws when msg is absent, so such a reply also ends
                                // up as the network-failure toast.
                                showToast(context, object.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(context, R.string.error_network_fail);
                        }
                    }

                    // Sends quantity "1" and type "1", the same values the buy path puts in its
                    // CartBean.
                    protected String requestAddToCart(String... strings) {
                        Map<String, String> params = new HashMap<>();
                        params.put("goodsId", material.getBookId());
                        params.put("productNum", "1");
                        params.put("type", "1");
                        return NetUtil.httpPost(context, "App.Shop.AddToCart", params);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                context.startActivity(new Intent(context, LoginActivity.class));
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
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

    @Override
    public int getDataCount() {
        return items.size();
    }

    public void fillHolder(ContentHolder holder, int position) {
        final MaterialBean bean = (MaterialBean) items.get(position);
        holder.title.setText(bean.getBookName());
        holder.price.setText(bean.getHerePrice());
        holder.oldPrice.setText("￥" + bean.getMarketPrice());
        // The strike-through flag is ORed into the existing paint flags, so applying it again on
        // every rebind changes nothing.
        holder.oldPrice.getPaint().setFlags(holder.oldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        GlideApp.with(context).load(bean.getBookImg()).into(holder.image);
        holder.cartButton.setTag(bean);
        holder.cartButton.setOnClickListener(cartListener);
        holder.buyButton.setTag(bean);
        holder.buyButton.setOnClickListener(buyListener);
        // A lambda is created on each bind and captures this row's bean, replacing the listener
        // left by the holder's previous position.
        holder.itemView.setOnClickListener(view -> openDetail(bean, view));
    }

    private void openDetail(MaterialBean bean, View view) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("id", bean.getBookId());
        context.startActivity(intent);
    }

    public ContentHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflates without a parent, so RecyclerView supplies the layout params.
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.material_item, null));
    }

    public ContentHolder newHolder(View view) {
        return new ContentHolder(view);
    }

    public MaterialAdapter(Context context, List<DataBean> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Caches the row's views so that rebinding a recycled row skips findViewById.
     */
    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView price;
        TextView oldPrice;
        TextView cartButton;
        TextView buyButton;


        public ContentHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_img);
            title = itemView.findViewById(R.id.tv_title);
            price = itemView.findViewById(R.id.tv_price);
            oldPrice = itemView.findViewById(R.id.tv_old_price);
            cartButton = itemView.findViewById(R.id.tv_cart);
            buyButton = itemView.findViewById(R.id.tv_buy);
        }
    }
}
