/*
 * Lists point records, each with its points, its title and a time line made of the date, the clock
 * time and the weekday name. The record time arrives as a string of epoch seconds and is turned
 * into a Calendar. That Calendar is read twice: once for the formatted date and once for the
 * weekday.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.TaskHisBean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskHisAdapter extends LoadMoreAdapter {

    private Context context;
    private List<TaskHisBean> records;
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so slot 0 is
     * never read.
     */
    private static String[] WEEKDAY_NAMES = new String[]{"", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public TaskHisAdapter(Context context, List<TaskHisBean> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getDataCount() {
        return records.size();
    }

    public void bindRecord(ContentHolder holder, int position) {
        final TaskHisBean bean = records.get(position);
        holder.scoreView.setText(bean.getScore() + "积分");
        // Example: a time of "90" becomes 90 × 1000 = 90000 ms. A null or non-numeric string makes
        // Long.parseLong throw NumberFormatException during binding.
        Calendar calendar = Calendar.getInstance();
        // The time is given in seconds
        calendar.setTime(new Date(Long.parseLong(bean.getTime())*1000));
        // Both the formatted time and the weekday come from the same Calendar in the device's
        // default time zone, so they always describe the same day.
        holder.timeView.setText(timeFormat.format(calendar.getTime())+" "+weekdayName(calendar));
        holder.titleView.setText(bean.getTitle());
    }

    private String weekdayName(Calendar calendar) {
        return WEEKDAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK)];
    }

    public ContentHolder createRecordHolder(ViewGroup parent, int viewType) {
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.task_his_item, null));
    }

    @Override
    public ContentHolder createViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return createRecordHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindRecord((ContentHolder)holder, position);
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    class ContentHolder extends RecyclerView.ViewHolder {

        TextView scoreView;
        TextView timeView;
        TextView titleView;
        public ContentHolder(View itemView) {
            super(itemView);
            scoreView = itemView.findViewById(R.id.tv_his_score);
            titleView = itemView.findViewById(R.id.tv_his_title);
            timeView = itemView.findViewById(R.id.tv_his_time);
        }
    }


}
