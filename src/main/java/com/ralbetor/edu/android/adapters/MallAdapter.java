/*
 * Shows goods that can be bought with points, each with a picture, a title, a point cost and a
 * stock count. Tapping a row's buy text sends an exchange request. fillHolder stores the row's
 * bean as the tag on that text and attaches one shared listener. On a tap, the listener reads the
 * bean back from the tag and posts its id in a background AsyncTask. Back on the main thread, the
 * JSON reply produces a success dialog or a toast. Header, footer and position handling come from
 * LoadMoreAdapter.
 */
package com.ralbetor.edu.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.MallBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MallAdapter extends LoadMoreAdapter {

    /**
     * Held by reference, so the caller must notify the adapter after changing it.
     */
    private List<MallBean> items;
    /**
     * Must be an Activity, because the exchange result casts it to one before showing a dialog.
     */
    private Context context;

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

    public MallAdapter(Context context, List<MallBean> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getDataCount() {
        return items.size();
    }

    /**
     * One listener serves every row. It works only because fillHolder sets each buy view's tag to
     * that row's MallBean before it can be tapped.
     */
    View.OnClickListener exchangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final MallBean bean = (MallBean) view.getTag();
            // The bean is captured when the tap happens. A later rebind of the row does not change
            // which item this request exchanges.
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    // Runs on a worker thread, so only the network call happens here and no views
                    // are touched.
                    return requestExchange(strings);
                }

                @Override
                protected void onPostExecute(String result) {
                    // Runs on the main thread, where dialogs and toasts may be shown.
                    onExchangeResult(result);
                }

                protected void onExchangeResult(String result) {
                    super.onPostExecute(result);
                    // An empty or null reply is treated as a network failure.
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject object = new JSONObject(result);
                            // A missing or non-integer ret throws here, and the catch below
                            // reports that as a network failure.
                            if (object.getInt("ret") == NetUtil.SUCCESS_CODE) {
                                // A screen left while the request ran has no window for the dialog.
                                if (!((Activity) context).isFinishing()) {
                                    new AlertDialog.Builder(context).setTitle("兑换成功")
                                            .setMessage("我们的工作人员将于一个工作日内与您取得联系")
                                            .setPositiveButton("确认", null).create().show();
                                }
                            } else {
                                // optString returns an empty string when msg is absent, so a
                                // failed reply without a message still shows an empty toast
                                // instead of throwing.
                                showToast(context, object.optString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(context, R.string.error_network_fail);
                        }
                    } else {
                        showToast(context, R.string.error_network_fail);
                    }
                }

                // Posts only the item id. The server call runs on the worker thread, and NetUtil
                // returns the body as a string.
                protected String requestExchange(String... strings) {
                    Map<String, String> params = new HashMap<>();
                    params.put("id", bean.getId());
                    return NetUtil.httpPost(context, "App.Standings.ForIntegralGoods", params);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * The tag and listener are set again on every bind because holders are recycled between
     * positions.
     */
    public void fillHolder(ContentHolder holder, int position) {
        MallBean bean = items.get(position);
        holder.buyText.setTag(bean);
        holder.buyText.setOnClickListener(exchangeListener);
        // Example: a stock of 3 shows as "还剩3件".
        holder.left.setText("还剩" + bean.getLeft() + "件");
        holder.score.setText(bean.getScore() + "积分");
        holder.title.setText(bean.getTitle());
        // Glide loads the picture asynchronously into the recycled ImageView.
        Glide.with(context).load(bean.getPic()).into(holder.pic);
    }

    public ContentHolder inflateHolder(ViewGroup parent, int viewType) {
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.mall_item, null));
    }

    public ContentHolder newHolder(View view) {
        return new ContentHolder(view);
    }

    class ContentHolder extends RecyclerView.ViewHolder {

        ImageView pic;
        TextView title;
        TextView score;
        TextView left;
        TextView buyText;

        public ContentHolder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.iv_mall_pic);
            title = itemView.findViewById(R.id.tv_mall_title);
            score = itemView.findViewById(R.id.tv_mall_score);
            left = itemView.findViewById(R.id.tv_mall_left);
            buyText = itemView.findViewById(R.id.tv_mall_buy);
        }
    }
}
