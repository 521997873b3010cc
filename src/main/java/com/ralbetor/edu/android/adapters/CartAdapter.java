/*
 * Lists cart lines for LoadMoreAdapter and turns taps into cart changes. Checking a line is local
 * only: checkListener flips the bean's checked flag and redraws that row. Quantity changes are not
 * applied to the list here; updateQuantity hands the line id and the new count to the hosting
 * CartActivity. Decreasing from 1 first asks for confirmation and then sends 0. The context passed
 * in must therefore be a CartActivity.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.CartActivity;
import com.ralbetor.edu.android.beans.CartBean;

import java.util.List;

public class CartAdapter extends LoadMoreAdapter<CartAdapter.ContentHolder> {

    private Context context;

    private List<CartBean> carts;

    /**
     * One listener is shared by all rows, and it finds its row through the position that
     * bindItem stores as the view's tag.
     */
    View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            CartBean cartBean = carts.get(position);
            // Only the bean and that row change, e.g. an unchecked line at position 2 becomes
            // checked and only row 2 rebinds.
            cartBean.setChecked(!cartBean.isChecked());
            notifyItemChanged(position);
        }
    };

    public CartAdapter(Context context, List<CartBean> carts) {
        this.context = context;
        this.carts = carts;
    }

    @Override
    public int getDataCount() {
        return carts.size();
    }

    @Override
    public void bindItem(ContentHolder holder, int position) {
        CartBean cartBean = carts.get(position);
        holder.titleView.setText(cartBean.getTitle());
        // Shows two decimals, e.g. a price of 12.5 appears as 12.50.
        holder.priceView.setText(String.format("%.2f", cartBean.getPrice()));
        holder.checkView.setTag(position);
        holder.checkView.setOnClickListener(checkListener);
        holder.checkView.setSelected(cartBean.isChecked());
        holder.quantityView.setText(String.valueOf(cartBean.getNum()));
        // These listeners capture this bind's position and bean, and each rebind replaces them.
        holder.decreaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decreasing the last item asks whether to remove it
                if (cartBean.getNum() > 1)
                    updateQuantity(position, cartBean.getNum() - 1);
                else if(cartBean.getNum() == 1){
                    // Shows the removal prompt; when the count is below 1, neither branch runs and
                    // the tap does nothing.
                    confirmRemove(position);
                }
            }
        });
        holder.increaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No upper limit is checked here, e.g. a count of 3 sends "4".
                updateQuantity(position, cartBean.getNum() + 1);
            }
        });
        Glide.with(context).load(cartBean.getImage()).into(holder.imageView);
    }

    /**
     * Sends the count as a string, e.g. decreasing from 3 sends "2"; the cast fails if the context
     * is not a CartActivity.
     */
    private void updateQuantity(int position, int quantity) {
        ((CartActivity) context).updateCart(carts.get(position).getId(), String.valueOf(quantity));
    }

    private void confirmRemove(int position) {
        new AlertDialog.Builder(context).setMessage("是否要删除该商品").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Confirming sends a count of 0, while cancelling only closes the dialog.
                updateQuantity(position, 0);
            }
        }).create().show();
    }

    @Override
    public ContentHolder createItemHolder(ViewGroup view, int type) {
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.cart_item, null));
    }

    @Override
    public ContentHolder createViewHolder(View view) {

        return new ContentHolder(view);
    }


    /**
     * Caches the row's views once so that binding does not search the layout again.
     */
    public class ContentHolder extends RecyclerView.ViewHolder {

        ImageView checkView;
        TextView increaseView;
        TextView decreaseView;
        TextView quantityView;
        TextView priceView;
        ImageView imageView;
        TextView titleView;

        public ContentHolder(View itemView) {
            super(itemView);
            increaseView = itemView.findViewById(R.id.tv_inc);
            decreaseView = itemView.findViewById(R.id.tv_dec);
            quantityView = itemView.findViewById(R.id.tv_num);
            imageView = itemView.findViewById(R.id.iv_goods_img);
            checkView = itemView.findViewById(R.id.iv_goods_check);
            priceView = itemView.findViewById(R.id.tv_goods_price);
            titleView = itemView.findViewById(R.id.tv_goods_title);
        }
    }
}
