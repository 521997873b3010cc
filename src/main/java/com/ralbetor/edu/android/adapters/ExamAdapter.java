/*
 * Lists exams with title, total score, duration and three tags, plus a button that opens the exam
 * in a web page for a logged-in user and the login screen otherwise. The list is typed as
 * DataBean, but the typed bindItem casts each element to ExamBean. A mode set through setMode
 * switches every row between first-attempt and retake wording.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.activity.WebActivity;
import com.ralbetor.edu.android.beans.DataBean;
import com.ralbetor.edu.android.beans.ExamBean;

import java.util.List;

public class ExamAdapter extends LoadMoreAdapter {

    private Context context;
    private List<DataBean> exams;
    /**
     * 0 selects first-attempt wording; any other value selects the retake wording with a history
     * score.
     */
    private int mode = 0;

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

    public ExamAdapter(Context context, List<DataBean> exams) {
        this.context = context;
        this.exams = exams;
    }

    @Override
    public int getDataCount() {
        return exams.size();
    }

    public void bindItem(ContentHolder holder, int position) {
        // Every element must be an ExamBean; any other DataBean makes this cast throw
        // ClassCastException.
        ExamBean bean = (ExamBean) exams.get(position);
        holder.titleView.setText(bean.getTitle());
        // With a score of 100 and a duration of 90 the two lines read "考试总分：100分" and "考试时间：90分钟".
        holder.scoreView.setText("考试总分：" + bean.getScore() + "分");
        holder.timeView.setText("考试时间：" + bean.getDuration() + "分钟");
        holder.tag1View.setText(bean.getTag1());
        holder.tag2View.setText(bean.getTag2());
        holder.tag3View.setText(bean.getTag3());

        // Mode 0: first attempt; any other mode shows the previous score and offers a retake.
        if (mode == 0) {
            holder.enterView.setText(R.string.exam_enter);
            // Both branches set the visibility and the button text, because a recycled row may
            // still show the other mode.
            holder.historyView.setVisibility(View.GONE);
        } else {
            holder.historyView.setVisibility(View.VISIBLE);
            holder.enterView.setText(R.string.exam_reenter);
            holder.historyView.setText("历史得分：" + bean.getScore() + "分");
        }

        // Only the enter button opens the exam; nothing here sets a listener on the rest of the
        // row.
        holder.enterView.setOnClickListener(view -> openExam(bean, view));
    }

    private void openExam(ExamBean bean, View view) {
        // The login state is read on each tap, so a login done in the meantime counts.
        Account account = AccountManager.getInstance(context).getAccount();
        if (account.isLoggedIn()) {
            Intent intent = new Intent(context, WebActivity.class);
            // The address is built from the exam id and the account uid, and WebActivity receives
            // it under the "url" extra.
            String url = "https://www.learning.example/app.php/Exam/testing/id/" + bean.getId()
                    + "/uid/" + account.getUid();
            intent.putExtra("url", url);
            context.startActivity(intent);
        } else {
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.exam_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    /**
     * Only rows bound afterwards use the new mode; rows on screen keep their wording until they
     * are bound again.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Finds the eight row views once per inflated exam_item layout.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        TextView enterView;
        TextView scoreView;
        TextView tag1View;
        TextView tag2View;
        TextView tag3View;
        TextView timeView;
        TextView titleView;
        TextView historyView;

        public ContentHolder(View rootView) {
            super(rootView);
            enterView = rootView.findViewById(R.id.tv_exam_enter);
            scoreView = rootView.findViewById(R.id.tv_exam_score);
            tag1View = rootView.findViewById(R.id.tv_exam_tag1);
            tag2View = rootView.findViewById(R.id.tv_exam_tag2);
            tag3View = rootView.findViewById(R.id.tv_exam_tag3);
            timeView = rootView.findViewById(R.id.tv_exam_time);
            titleView = rootView.findViewById(R.id.tv_exam_title);
            historyView = rootView.findViewById(R.id.tv_exam_history);
        }
    }
}
