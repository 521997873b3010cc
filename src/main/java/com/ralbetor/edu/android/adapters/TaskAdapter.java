/*
 * Lists tasks with a point reward and a status button, grouped under sticky section headers by
 * task category. The headers library asks getHeaderId for each adapter position; a new id starts a
 * new section, whose header is built by onCreateHeaderViewHolder and filled by
 * onBindHeaderViewHolder. getHeaderId and bindHeader both turn an adapter position into a task
 * index by subtracting getHeaderCount(). This keeps the rows before and after the tasks out of the
 * grouping.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.TaskBean;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.List;

public class TaskAdapter extends LoadMoreAdapter implements StickyRecyclerHeadersAdapter {

    private List<TaskBean> tasks;
    private Context context;

    public TaskAdapter(Context context, List<TaskBean> tasks) {
        this.tasks = tasks;
        this.context = context;
    }

    @Override
    public int getDataCount() {
        return tasks.size();
    }

    public void bindTask(ContentHolder holder, int position) {
        TaskBean task = tasks.get(position);
        holder.titleText.setText(task.getTitle());
        // Example: a score of 5 shows "+5积分".
        holder.scoreText.setText("+" + task.getScore() + "积分");
        // Both branches set the enabled state and the label, so a recycled row never keeps the
        // state of the task it showed before.
        if (task.isAccomplish()) {
            holder.actionButton.setEnabled(false);
            holder.actionButton.setText("已经完成");
        } else {
            holder.actionButton.setEnabled(true);
            holder.actionButton.setText("自动领取");
        }
    }

    public ContentHolder createTaskHolder(ViewGroup parent, int viewType) {
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.task_item, null));
    }

    @Override
    public ContentHolder createViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return createTaskHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindTask((ContentHolder)holder, position);
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    @Override
    public long getHeaderId(int position) {
        // Positions past the last task and positions before the first task get -1, so they carry
        // no section header.
        if (position >= getHeaderCount()+tasks.size()) {
            return -1;
        }
        if (position < getHeaderCount()) {
            return -1;
        }
        // The category is the header id, so tasks with the same category form one section only
        // when they are adjacent in tasks. Categories 1, 1, 2 give two sections, while 1, 2, 1
        // give three.
        return tasks.get(position-getHeaderCount()).getCategory();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderView(parent);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((HeaderHolder) holder, position);
    }

    public HeaderHolder createHeaderView(ViewGroup parent){
        TextView textView = new TextView(context);
        // Sizes are dp converted to pixels with rounding. At density 2 the header is 40 × 2 + 0.5
        // = 80.5, truncated to 80 px tall, with 48 px of left padding.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(40* context.getResources().getDisplayMetrics().density+0.5f));
        textView.setLayoutParams(params);
        textView.setPadding((int)(24*context.getResources().getDisplayMetrics().density+0.5f), 0, 0, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setBackgroundColor(context.getResources().getColor(R.color.common_bgcolor));
        return new HeaderHolder(textView);
    }

    /**
     * Takes the raw adapter position and, like getHeaderId, subtracts getHeaderCount().
     */
    public void bindHeader(HeaderHolder holder, int position) {
        TaskBean task = tasks.get(position - getHeaderCount());
        // Only category 1 gets the "新手任务" label; every other category shows "每日任务".
        if (task.getCategory() == 1) {
            holder.headerText.setText("新手任务");
        } else {
            holder.headerText.setText("每日任务");
        }
    }

    /**
     * itemView must be a TextView, as createHeaderView builds it; any other view makes the cast
     * fail.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        public HeaderHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView;
        }
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView scoreText;
        TextView actionButton;
        public ContentHolder(View itemView) {
            super(itemView);
            actionButton = itemView.findViewById(R.id.tv_task_op);
            scoreText = itemView.findViewById(R.id.tv_task_score);
            titleText = itemView.findViewById(R.id.tv_task_title);
        }
    }
}
