/*
 * Lists students in one of three forms, chosen by listType at construction: potential, intent or
 * registered students. listType picks both the row layout in createStudentHolder and the binder in
 * bindStudent, and the two must agree. Each layout holds only some of the ContentHolder views, and
 * the rest are null from findViewById. Rows for potential students also carry two tap targets,
 * which open the follow-up detail screen or the follow-up entry screen for that student's id.
 * Times are shown through one shared formatter.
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
import com.ralbetor.edu.android.activity.FollowDetailActiviry;
import com.ralbetor.edu.android.activity.OAFollowActivity;
import com.ralbetor.edu.android.beans.StudentBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StudentAdapter extends LoadMoreAdapter {

    private Context context;
    private List<StudentBean> students;
    // 0: potential students, 1: intent students, otherwise registered students
    private int listType;
    /**
     * One formatter serves every bind in this adapter, and it formats in the device's default time
     * zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public StudentAdapter(Context context, List<StudentBean> students, int listType) {
        this.context = context;
        this.students = students;
        this.listType = listType;
    }

    @Override
    public int getDataCount() {
        return students.size();
    }
    
    /**
     * Routes on the same listType values as createStudentHolder, so each holder is bound by the
     * binder written for its layout.
     */
    public void bindStudent(ContentHolder holder, int position) {
        if (listType == 0) {
            bindPreStudent(holder, position);
        } else if (listType == 1) {
            bindIntentStudent(holder, position);
        } else {
            bindRegStudent(holder, position);
        }
    }

    private void bindIntentStudent(ContentHolder holder, int position) {
        StudentBean student = students.get(position);
        holder.nameView.setText(student.getQianzaiName());
        holder.phoneView.setText(student.getMobile());
        holder.levelView.setText(student.getLevelVal());
        String show;
        // Only an okFlag of exactly 1 shows "是" (yes); every other value shows "否".
        if (student.getOkFlag() == 1) {
            show = "是";
        } else {
            show = "否";
        }
        holder.formalView.setText(show);
        holder.gradeView.setText(student.getGrade());
        holder.followerView.setText(student.getFollowUserName());
        // getInsertTime is passed to Date(long), so it must be milliseconds since the epoch, not
        // seconds.
        holder.regTimeView.setText(timeFormat.format(new Date(student.getInsertTime())));
        holder.belongView.setText(student.getSchoolOrgName());
    }


    private void bindPreStudent(ContentHolder holder, int position) {
        final StudentBean student = students.get(position);
        holder.nameView.setText(student.getName());
        holder.phoneView.setText(student.getMobile());
        holder.wxView.setText(student.getWeixin());
        // Both the insert time and the last follow time go through Date(long), so both must be
        // epoch milliseconds.
        holder.inTimeView.setText(timeFormat.format(new Date(student.getInsertTime())));
        holder.followTimeView.setText(timeFormat.format(new Date(student.getLastFollowTime())));
        holder.followContentView.setText(student.getLastFollowCount());
        holder.belongView.setText(student.getSchoolOrgName());
        ((View) holder.followContentView.getParent()).setOnClickListener(
                (View view) -> openFollowDetail(student, view)
        );
        // This listener and the one on the follow-content row's parent are set on every bind, so a
        // recycled row acts on the student it now shows. Both target screens receive only the
        // student's id, under the key "id".
        holder.followButton.setOnClickListener(
                (View view) -> openOAFollow(student, view)
        );
    }

    /**
     * The receiving screen must read the student's id from the "id" extra.
     */
    private void openFollowDetail(StudentBean student, View view) {
        Intent intent = new Intent(context, FollowDetailActiviry.class);
        intent.putExtra("id", student.getId());
        context.startActivity(intent);
    }

    private void openOAFollow(StudentBean student, View view) {
        Intent intent = new Intent(context, OAFollowActivity.class);
        intent.putExtra("id", student.getId());
        context.startActivity(intent);
    }

    /**
     * Registered rows read different name fields and school fields from the other forms.
     * enrollYear is wrapped in String.valueOf because setText with an int would be taken as a
     * string resource id.
     */
    private void bindRegStudent(ContentHolder holder, int position) {
        StudentBean student = students.get(position);
        holder.nameView.setText(student.getStudentName());
        holder.phoneView.setText(student.getMobile());
        holder.gradeView.setText(student.getGrade());
        holder.yearView.setText(String.valueOf(student.getEnrollYear()));
        holder.levelView.setText(student.getLevelVal());
        holder.schoolView.setText(student.getCollegeName());
        holder.specView.setText(student.getMajorName());
        holder.followerView.setText(student.getFollowUserName());
        holder.belongView.setText(student.getSchoolOrgName());
    }

    public ContentHolder createStudentHolder(ViewGroup parent, int viewType) {
        // Every branch below reassigns layoutId, so this default is never the final value; intent
        // students (listType 1) also use student_item.
        int layoutId = R.layout.student_item;
        if (listType == 0) {
            layoutId = R.layout.pstudent_item;
        } else if (listType == 1) {
            layoutId = R.layout.student_item;
        } else {
            layoutId = R.layout.student_reg_item;
        }
        return createHolderFromView(LayoutInflater.from(context).inflate(layoutId, null));
    }

    @Override
    public ContentHolder createViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return createStudentHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindStudent((ContentHolder)holder, position);
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    /**
     * One holder class serves all three layouts. Views missing from the inflated layout stay null,
     * so each binder must touch only the fields its layout defines.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView phoneView;
        TextView wxView;
        TextView inTimeView;
        TextView followTimeView;
        TextView followContentView;
        TextView belongView;
        TextView followButton;

        TextView levelView;
        TextView formalView;
        TextView gradeView;
        TextView followerView;
        TextView regTimeView;

        TextView yearView;
        TextView schoolView;
        TextView specView;

        public ContentHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_stu_name);
            phoneView = itemView.findViewById(R.id.tv_stu_phone);
            wxView = itemView.findViewById(R.id.tv_stu_wx);
            inTimeView = itemView.findViewById(R.id.tv_stu_itime);
            followTimeView = itemView.findViewById(R.id.tv_stu_ftime);
            followContentView = itemView.findViewById(R.id.tv_stu_fcontent);
            belongView = itemView.findViewById(R.id.tv_stu_belong);
            followButton = itemView.findViewById(R.id.tv_follow);
            levelView = itemView.findViewById(R.id.tv_stu_level);
            formalView = itemView.findViewById(R.id.tv_stu_formal);
            gradeView = itemView.findViewById(R.id.tv_stu_grade);
            followerView = itemView.findViewById(R.id.tv_stu_follower);
            regTimeView = itemView.findViewById(R.id.tv_stu_rtime);

            yearView = itemView.findViewById(R.id.tv_stu_year);
            schoolView = itemView.findViewById(R.id.tv_stu_school);
            specView = itemView.findViewById(R.id.tv_stu_spec);

        }
    }

}
