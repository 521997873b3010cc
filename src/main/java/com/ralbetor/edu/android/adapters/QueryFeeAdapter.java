/*
 * Shows fee payment records in a LoadMoreAdapter list, one row per QueryFeeBean inflated from
 * query_fee_item. Binding copies the name, mobile number, fee type, amount, the getShoujuCode
 * value and the organisation name into text views. It also formats two timestamps with one shared
 * date format. Both timestamps go straight into Date, so they are read as milliseconds since the
 * epoch.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.QueryFeeBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class QueryFeeAdapter extends LoadMoreAdapter{
    private Context context;
    private List<QueryFeeBean> items;
    /**
     * One formatter is reused for every bind, and RecyclerView performs binding on the main
     * thread. It formats in the device's default time zone, so the same timestamp can show a
     * different clock time on devices set to different zones.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public QueryFeeAdapter(Context context, List<QueryFeeBean> items) {
        this.context = context;
        this.items = items;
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
        return items.size();
    }

    public void bindContentHolder(ContentHolder holder, int position) {
        QueryFeeBean item = items.get(position);
        holder.nameText.setText(item.getStudentName());
        holder.phoneText.setText(item.getMobile());
        holder.typeText.setText(item.getFeeType());
        // String.valueOf turns the amount into text. An int passed straight to setText would be
        // read as a string resource id.
        holder.feeText.setText(String.valueOf(item.getRecvMoney()));
        // getRecvTime is read as milliseconds; a value in seconds would show a date in January
        // 1970.
        holder.timeText.setText(dateFormat.format(new Date(item.getRecvTime())));
        holder.numberText.setText(item.getShoujuCode());
        // The insert time goes through the same millisecond conversion and fills the return-time
        // field.
        holder.returnTimeText.setText(dateFormat.format(new Date(item.getInsertTime())));
        holder.belongText.setText(item.getSchoolOrgName());
    }

    public ContentHolder inflateContentHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.query_fee_item,null);
        return createContentHolder(itemView);
    }

    public ContentHolder createContentHolder(View itemView) {
        return new ContentHolder(itemView);
    }

    /**
     * Looks up the eight text views once per holder; the order of the lookups does not matter.
     */
    class ContentHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView phoneText;
        private TextView typeText;
        private TextView feeText;
        private TextView timeText;
        private TextView numberText;
        private TextView returnTimeText;
        private TextView belongText;

        public ContentHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_stu_name);
            phoneText = itemView.findViewById(R.id.tv_stu_phone);
            typeText = itemView.findViewById(R.id.tv_stu_type);
            feeText = itemView.findViewById(R.id.tv_stu_fee);
            numberText = itemView.findViewById(R.id.tv_stu_no);
            returnTimeText = itemView.findViewById(R.id.tv_stu_rtime);
            belongText = itemView.findViewById(R.id.tv_stu_belong);
            timeText = itemView.findViewById(R.id.tv_stu_time);
        }
    }
}
