/*
 * Lists tuition fees due, with amount, school and major, greys out settled ones, and passes a
 * tapped fee to an OnCharge listener instead of paying itself. Rows are inflated from fee_item
 * through createHolderFromView, and the base hooks createViewHolder, bindItem and
 * onCreateItemHolder pass to the typed methods. The listener is optional and can be set or
 * replaced at any time through setListener.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.FeeBean;

import java.util.List;

public class FeeAdapter extends LoadMoreAdapter {

    private Context context;
    private List<FeeBean> fees;
    /**
     * May be null; charge then ignores taps.
     */
    private OnCharge listener;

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

    public FeeAdapter(Context context, List<FeeBean> fees) {
        this.context = context;
        this.fees = fees;
    }

    @Override
    public int getDataCount() {
        return fees.size();
    }

    public void bindItem(ContentHolder holder, int position) {
        FeeBean bean = fees.get(position);
        holder.titleView.setText("待缴学费");
        // Two decimals in the device's default locale: 1234.5 becomes "1234.50", and some locales
        // print "1234,50".
        holder.priceView.setText(String.format("%.2f", bean.getShouldRecvMoney()));
        holder.schoolView.setText("报考院校：" + bean.getSchoolOrgName());
        holder.specView.setText("专业：" + bean.getMajorName());

        // A non-zero flag marks the fee as settled: grey it out and disable paying.
        if (bean.getIsOkFlag() != 0) {
            int color = Color.parseColor("#D0D0D0");
            holder.titleView.setTextColor(color);
            holder.priceView.setTextColor(color);
            holder.schoolView.setTextColor(color);
            holder.specView.setTextColor(color);
            // A disabled view does not pass taps to its click listener, so the pay button of a
            // settled fee cannot reach charge.
            holder.payView.setEnabled(false);
        } else {
            // A recycled row may have been greyed out for a settled fee: restore the layout's colours.
            holder.titleView.setTextColor(Color.parseColor("#333333"));
            holder.priceView.setTextColor(Color.parseColor("#F44336"));
            holder.schoolView.setTextColor(Color.parseColor("#666666"));
            holder.specView.setTextColor(Color.parseColor("#666666"));
            holder.payView.setEnabled(true);
        }
        // Every row gets the listener, settled or not; only the enabled flag holds settled rows
        // back.
        holder.payView.setOnClickListener(view -> charge(bean, view));
    }

    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return createHolderFromView(LayoutInflater.from(context).inflate(R.layout.fee_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    /**
     * Passes the bean itself, so the listener gets the same object the row displays.
     */
    private void charge(FeeBean bean, View view) {
        if (listener != null) {
            listener.onCharge(bean);
        }
    }

    public void setListener(OnCharge listener) {
        this.listener = listener;
    }

    /**
     * Callback for the pay button; it receives the FeeBean of the tapped row.
     */
    public interface OnCharge {
        void onCharge(FeeBean fee);
    }

    /**
     * Finds the five row views once when a row is inflated.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView priceView;
        TextView schoolView;
        TextView specView;
        TextView payView;

        public ContentHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_fee_title);
            priceView = itemView.findViewById(R.id.tv_fee_price);
            schoolView = itemView.findViewById(R.id.tv_fee_school);
            specView = itemView.findViewById(R.id.tv_fee_spec);
            payView = itemView.findViewById(R.id.tv_pay_fee);
        }
    }
}
