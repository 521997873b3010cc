/*
 * Binds exam result entries to rows: student name, level, the getIyear value, college, major and
 * total score, then up to six subject rows each holding a getKemuN name and its score. Each
 * subject row's container is the grandparent of its name TextView; it is hidden when that name is
 * empty or "--", and otherwise shown and filled. The LoadMoreAdapter overrides delegate to
 * inflateContentHolder, createHolderFromView and the typed bindItem, and getDataCount reports the
 * size of the list passed to the constructor.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.MyExamBean;

import java.util.List;

public class MyExamAdapter extends LoadMoreAdapter {

    /**
     * Held by reference; its size at each getDataCount call is the number of rows.
     */
    private List<MyExamBean> exams;
    private Context context;

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindItem((ContentHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return inflateContentHolder(parent, viewType);
    }

    public MyExamAdapter(Context context, List<MyExamBean> exams) {
        this.exams = exams;
        this.context = context;
    }

    @Override
    public int getDataCount() {
        return exams.size();
    }

    public void bindItem(ContentHolder holder, int position)
    {
        // The position is an index into exams; this typed bindItem is reached through the override
        // that casts the holder.
        MyExamBean bean = exams.get(position);
        holder.nameText.setText(bean.getStudentName());
        holder.levelText.setText(bean.getLevelName());
        // Year and total score are converted with String.valueOf so setText receives text whatever
        // their numeric type.
        holder.gradeText.setText(String.valueOf(bean.getIyear()));
        holder.schoolText.setText(bean.getCollegeName());
        holder.specText.setText(bean.getMajorName());
        holder.totalText.setText(String.valueOf(bean.getTotalScore()));

        // a subject row is hidden when it has no name or "--"
        if(TextUtils.isEmpty(bean.getKemu1()) || bean.getKemu1().equals("--")) {
            ((View)holder.subject1Text.getParent().getParent()).setVisibility(View.GONE);
        } else {
            ((View)holder.subject1Text.getParent().getParent()).setVisibility(View.VISIBLE);
            // Name and score are set only when the row is shown; a hidden row keeps whatever text
            // its recycled views last held.
            holder.subject1Text.setText(bean.getKemu1());
            holder.score1Text.setText(String.valueOf(bean.getScore1()));
        }

        // Same rule as the first subject: an empty name or "--" from getKemu2 sets the second
        // container GONE and leaves its texts untouched.
        if(TextUtils.isEmpty(bean.getKemu2()) || bean.getKemu2().equals("--")) {
            ((View)holder.subject2Text.getParent().getParent()).setVisibility(View.GONE);
        } else {
            ((View)holder.subject2Text.getParent().getParent()).setVisibility(View.VISIBLE);
            holder.subject2Text.setText(bean.getKemu2());
            holder.score2Text.setText(String.valueOf(bean.getScore2()));
        }

        // Each subject check sets visibility in both branches, because a recycled row may carry
        // GONE or VISIBLE from the item it showed before.
        if(TextUtils.isEmpty(bean.getKemu3()) || bean.getKemu3().equals("--")) {
            ((View)holder.subject3Text.getParent().getParent()).setVisibility(View.GONE);
        } else {
            ((View)holder.subject3Text.getParent().getParent()).setVisibility(View.VISIBLE);
            holder.subject3Text.setText(bean.getKemu3());
            holder.score3Text.setText(String.valueOf(bean.getScore3()));
        }

        if(TextUtils.isEmpty(bean.getKemu4()) || bean.getKemu4().equals("--")) {
            ((View)holder.subject4Text.getParent().getParent()).setVisibility(View.GONE);
        } else {
            ((View)holder.subject4Text.getParent().getParent()).setVisibility(View.VISIBLE);
            holder.subject4Text.setText(bean.getKemu4());
            holder.score4Text.setText(String.valueOf(bean.getScore4()));
        }

        if(TextUtils.isEmpty(bean.getKemu5()) || bean.getKemu5().equals("--")) {
            ((View)holder.subject5Text.getParent().getParent()).setVisibility(View.GONE);
        } else {
            ((View)holder.subject5Text.getParent().getParent()).setVisibility(View.VISIBLE);
            holder.subject5Text.setText(bean.getKemu5());
            holder.score5Text.setText(String.valueOf(bean.getScore5()));
        }

        // The sixth and last subject row follows the same rule.
        if(TextUtils.isEmpty(bean.getKemu6()) || bean.getKemu6().equals("--")) {
            ((View)holder.subject6Text.getParent().getParent()).setVisibility(View.GONE);
        } else {
            ((View)holder.subject6Text.getParent().getParent()).setVisibility(View.VISIBLE);
            holder.subject6Text.setText(bean.getKemu6());
            holder.score6Text.setText(String.valueOf(bean.getScore6()));
        }
    }

    public ContentHolder inflateContentHolder(ViewGroup parent, int viewType) {
        // Inflates my_exam_item with no parent, so its root's layout_ attributes are not applied.
        return createHolderFromView(LayoutInflater.from(context).inflate(R.layout.my_exam_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    /**
     * Finds the six summary fields and the six subject and score pairs once per row view; subjectN
     * and scoreN share an index N from 1 to 6.
     */
    class ContentHolder extends RecyclerView.ViewHolder
    {
        TextView nameText;
        TextView levelText;
        TextView gradeText;
        TextView schoolText;
        TextView specText;
        TextView totalText;

        /**
         * The grandparents of these views are the row containers that bindItem hides or shows.
         */
        TextView subject1Text;
        TextView subject2Text;
        TextView subject3Text;
        TextView subject4Text;
        TextView subject5Text;
        TextView subject6Text;

        TextView score1Text;
        TextView score2Text;
        TextView score3Text;
        TextView score4Text;
        TextView score5Text;
        TextView score6Text;

        public ContentHolder(View itemView)
        {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_stu_name);
            levelText = itemView.findViewById(R.id.tv_stu_level);
            gradeText = itemView.findViewById(R.id.tv_stu_grade);
            schoolText = itemView.findViewById(R.id.tv_stu_school);
            specText = itemView.findViewById(R.id.tv_stu_spec);
            totalText = itemView.findViewById(R.id.tv_stu_total);

            subject1Text = itemView.findViewById(R.id.tv_kemu1);
            subject2Text = itemView.findViewById(R.id.tv_kemu2);
            subject3Text = itemView.findViewById(R.id.tv_kemu3);
            subject4Text = itemView.findViewById(R.id.tv_kemu4);
            subject5Text = itemView.findViewById(R.id.tv_kemu5);
            subject6Text = itemView.findViewById(R.id.tv_kemu6);

            score1Text = itemView.findViewById(R.id.tv_score1);
            score2Text = itemView.findViewById(R.id.tv_score2);
            score3Text = itemView.findViewById(R.id.tv_score3);
            score4Text = itemView.findViewById(R.id.tv_score4);
            score5Text = itemView.findViewById(R.id.tv_score5);
            score6Text = itemView.findViewById(R.id.tv_score6);
        }
    }
}
