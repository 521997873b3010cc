/*
 * Shows graduate student records in a RecyclerView list with an optional header and footer,
 * reading rows from the bean list passed to the constructor. LoadMoreAdapter decides the row kind
 * and moves positions past the header, then calls back into createItemHolder for data rows and
 * into createViewHolder for header and footer views. bindItem then copies each bean field into a
 * ContentHolder's text views. The list is held by reference, so callers must call a notify method
 * after changing it.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.GraduateBean;

import java.util.List;

/**
 * Extends the raw LoadMoreAdapter type, so holders are passed as RecyclerView.ViewHolder and cast
 * to ContentHolder when bound.
 */
public class GraduateAdapter extends LoadMoreAdapter {

    /**
     * Inflates row layouts; any Context works here because nothing is started or shown with it.
     */
    private Context context;
    /**
     * Shared with the caller rather than copied, so getDataCount and fillHolder always read its
     * current contents.
     */
    private List<GraduateBean> beans;

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        // The base class calls this only for the header and footer views. Those holders are never
        // bound, so their text view fields are never read.
        return newHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        // The position already has the header subtracted, so 0 is the first bean even when a
        // header is shown.
        fillHolder((ContentHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public GraduateAdapter(Context context, List<GraduateBean> beans) {
        this.context = context;
        this.beans = beans;
    }

    @Override
    public int getDataCount() {
        // This is the count of data rows only; the base class adds one each for a shown header and
        // footer.
        return beans.size();
    }

    public void fillHolder(ContentHolder holder, int position) {
        GraduateBean bean = beans.get(position);
        holder.name.setText(bean.getStudentName());
        holder.phone.setText(bean.getMobile());
        holder.no.setText(bean.getCode());
        holder.studentId.setText(bean.getStudentIdCard());
        holder.school.setText(bean.getCollegeName());
        holder.specialty.setText(bean.getMajorName());
        // The year is converted to a String first, because setText with an int would be treated as
        // a string resource id.
        holder.year.setText(String.valueOf(bean.getIyear()));
        holder.grade.setText(bean.getGrade());
        holder.level.setText(bean.getLevelVal());
        holder.teacher.setText(bean.getFollowUserName());
        holder.station.setText(bean.getGuakaoSchoolOrgName());
        holder.status.setText(bean.getXuejiStatusVal());
        holder.belong.setText(bean.getSchoolOrgName());
    }

    public ContentHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflates without a parent, so RecyclerView supplies the layout params when the row is
        // attached. viewType is ignored because the base class sends only data rows here.
        return newHolder(LayoutInflater.from(context).inflate(R.layout.graduate_item, null));
    }

    public ContentHolder newHolder(View view) {
        return new ContentHolder(view);
    }

    /**
     * Holds a row's text views, looked up once per inflated row so that rebinding a recycled row
     * skips findViewById.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView phone;
        TextView studentId;
        TextView no;
        TextView level;
        //学校
        TextView school;
        TextView specialty;
        TextView grade;
        TextView year;
        TextView status;
        TextView teacher;
        TextView station;
        TextView belong;

        public ContentHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_stu_name);
            phone = itemView.findViewById(R.id.tv_stu_phone);
            studentId = itemView.findViewById(R.id.tv_stu_id);
            school = itemView.findViewById(R.id.tv_stu_school);
            specialty = itemView.findViewById(R.id.tv_stu_spec);
            year = itemView.findViewById(R.id.tv_stu_year);
            grade = itemView.findViewById(R.id.tv_stu_grade);
            level = itemView.findViewById(R.id.tv_stu_level);
            no = itemView.findViewById(R.id.tv_stu_no);
            teacher = itemView.findViewById(R.id.tv_stu_teacher);
            station = itemView.findViewById(R.id.tv_stu_station);
            status = itemView.findViewById(R.id.tv_stu_status);
            belong = itemView.findViewById(R.id.tv_stu_belong);
        }
    }
}
