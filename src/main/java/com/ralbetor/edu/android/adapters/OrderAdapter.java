/*
 * Shows the user's orders in a LoadMoreAdapter list and handles the actions on each row.
 * bindContentHolder maps the order's status string to a label, to whether the action bar shows,
 * and to a pay or express button. Through view tags, it stores the OrderBean on the pay button and
 * row and the list position on the delete button. Three shared click listeners read those tags
 * back. Pay fetches payment details in the background and opens PayActivity. Delete asks for
 * confirmation, posts a delete request, removes the entry and sends an order-changed broadcast. A
 * row tap opens OrderDetailActivity.
 */
package com.ralbetor.edu.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.OrderDetailActivity;
import com.ralbetor.edu.android.activity.PayActivity;
import com.ralbetor.edu.android.beans.OrderBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderAdapter extends LoadMoreAdapter{
    private Context context;
    /**
     * Shared with the caller by reference, and a successful delete removes the order from this
     * same list.
     */
    private List<OrderBean> orders;

    public OrderAdapter(Context context, List<OrderBean> orders) {
        this.context = context;
        this.orders = orders;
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
        return orders.size();
    }

    public void bindContentHolder(ContentHolder holder, int position) {
        // getStatus() must not return null, because every status check calls equals on it.
        OrderBean item = orders.get(position);

        Glide.with(context).load(item.getPic())
                .apply(new RequestOptions().placeholder(R.drawable.placeholder))
                .into(holder.image);
        holder.nameText.setText(item.getName());
        // The summary holds the item count and a total label ending in the currency sign, and the
        // amount itself goes into priceText beside it.
        holder.summaryText.setText("共"+item.getNum()+"件商品合计：￥");
        holder.priceText.setText(item.getTotalPayPrice());
        // Status "4" hides the label. Status "0" shows an unpaid label in the label colour, and
        // any other status shows a paid label in red.
        if (item.getStatus().equals("4")){
            holder.statusText.setVisibility(View.GONE);
        }else {
            holder.statusText.setVisibility(View.VISIBLE);
            if (item.getStatus().equals("0")){
                holder.statusText.setText("未支付");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.label_color));
            }else {
                holder.statusText.setText("已支付");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.red));
            }
        }

        // Listeners are cleared first because holders are recycled. Without this, a row for status
        // "1" or "3" could keep the pay or delete listener from an order bound to it earlier.
        holder.payButton.setOnClickListener(null);
        holder.payButton.setTag(item);

        holder.deleteButton.setOnClickListener(null);
        // The delete button stores the list index rather than the bean, and showDeleteConfirm
        // reads that index back to find and remove the order.
        holder.deleteButton.setTag(position);

        // Status "1" or "3" hides the whole action bar. Status "0" shows pay; any other status,
        // including "4", shows express. Both of those branches enable delete. For example, status
        // "2" shows the paid label, the express button and delete.
        if (item.getStatus().equals("1")  || item.getStatus().equals("3")){
            holder.unpaidLayout.setVisibility(View.GONE);
        }else{
            holder.unpaidLayout.setVisibility(View.VISIBLE);
            if (item.getStatus().equals("0")){
                holder.payButton.setVisibility(View.VISIBLE);
                holder.expressButton.setVisibility(View.GONE);

                holder.payButton.setTag(item);
                holder.payButton.setOnClickListener(payClickListener);
            }else {
                holder.payButton.setVisibility(View.GONE);
                holder.expressButton.setVisibility(View.VISIBLE);

            }
            holder.deleteButton.setOnClickListener(deleteClickListener);
        }

        ((View) holder.divider.getParent()).setTag(item);
        ((View) holder.divider.getParent()).setOnClickListener(itemClickListener);
    }

    /**
     * One listener instance of each kind serves all rows, so each listener must take its order
     * data from the tag on the clicked view.
     */
    View.OnClickListener deleteClickListener = (v)->{
        showDeleteConfirm(v);
    };

    View.OnClickListener payClickListener = v->{
        startPayment(v);
    };

    /**
     * Expects the tag to be the OrderBean set during binding; a view tagged with anything else
     * would throw ClassCastException here.
     */
    View.OnClickListener itemClickListener = (v)->{
        String orderId = ((OrderBean)v.getTag()).getId();
        Intent intent = new Intent(context,OrderDetailActivity.class);
        intent.putExtra("id",orderId);
        context.startActivity(intent);
    };

    /**
     * The delete request is sent only from the positive button, and the negative button just
     * dismisses the dialog.
     */
    private void showDeleteConfirm(View view){
        new AlertDialog.Builder(context)
                .setMessage("确定要删除该订单吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when the user confirms, not when the dialog opens.
                        int position = (Integer) view.getTag();
                        OrderBean item = orders.get(position);
                        // The HTTP post runs on the thread pool, off the main thread.
                        // onPostExecute then runs on the main thread, where it changes the list
                        // and shows toasts.
                        new AsyncTask<String,Void,String>(){
                            @Override
                            protected String doInBackground(String... strings) {
                                Map<String,String> args = new HashMap<>();
                                args.put("id",item.getId());
                                // Sends the order id as the "id" argument to App.Shop.DelOrder and
                                // returns the raw response text for onPostExecute to parse.
                                return NetUtil.httpPost(context,"App.Shop.DelOrder",args);
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                super.onPostExecute(s);
                                // A parsed reply returns early, after either success or a toast of
                                // the server's msg. An empty response, a JSON error or a missing
                                // field falls through to the generic network error toast.
                                if (!TextUtils.isEmpty(s)){
                                    try {
                                        JSONObject object = new JSONObject(s);
                                        if (object.getInt("ret") == NetUtil.SUCCESS_CODE){
                                            // Only the backing list is changed here, and the
                                            // broadcast carries the change to any receiver
                                            // registered for that action.
                                            orders.remove(position);
                                            context.sendBroadcast(new Intent("com.ralbetor.edu.android.order_changed"));
                                        }else{
                                            showToast(context,object.getString("msg"));
                                        }
                                        return;
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                showToast(context,R.string.error_network_fail);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton("取消", null)
                .create().show();
    }

    /**
     * This overload takes a string resource id, while the String overload below shows the text as
     * given.
     */
    private void showToast(int msg){
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
    }

    private void showToast(String msg){
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the order from the pay button's tag and asks the server for its payment details before
     * opening the payment screen.
     */
    private void startPayment(View view){
        OrderBean item = (OrderBean) view.getTag();
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                Map<String,String> args = new HashMap<>();
                args.put("id",item.getId());
                // Posts the order id to App.Shop.OrderShow and returns the raw response text.
                return NetUtil.httpPost(context,"App.Shop.OrderShow",args);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject object = new JSONObject(s);
                        // On success the data object must contain orderid and payprice. If either
                        // is missing, getString throws and the catch leads to the network error
                        // toast.
                        if (object.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject data = object.getJSONObject("data");
                            Intent intent = new Intent(context, PayActivity.class);
                            intent.putExtra("orderid", data.getString("orderid"));
                            intent.putExtra("payprice", data.getString("payprice"));
                            context.startActivity(intent);
                        } else {
                            showToast(object.getString("msg"));
                        }
                        // Returning here means the fallback toast runs only when the response was
                        // empty or could not be parsed.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToast(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public ContentHolder inflateContentHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.order_item,null);
        return createContentHolder(itemView);
    }

    public ContentHolder createContentHolder(View itemView) {
        return new ContentHolder(itemView);
    }

    /**
     * Holds the row views, including the action bar layout and its pay, express and delete
     * buttons, each looked up once per holder.
     */
    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView nameText;
        TextView summaryText;
        TextView priceText;
        RelativeLayout unpaidLayout;
        TextView statusText;
        TextView payButton;
        TextView deleteButton;
        TextView expressButton;
        /**
         * Used only for its parent view, which receives the row's tag and tap listener.
         */
        View divider;

        public ContentHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_order_img);
            nameText = itemView.findViewById(R.id.tv_order_name);
            summaryText = itemView.findViewById(R.id.tv_order_summary);
            priceText = itemView.findViewById(R.id.tv_order_price);
            statusText = itemView.findViewById(R.id.tv_order_status);
            unpaidLayout = itemView.findViewById(R.id.rl_unpaid);
            payButton = itemView.findViewById(R.id.tv_order_pay);
            expressButton = itemView.findViewById(R.id.tv_order_express);
            deleteButton = itemView.findViewById(R.id.tv_order_delete);
            divider = itemView.findViewById(R.id.v_line);
        }
    }
}
