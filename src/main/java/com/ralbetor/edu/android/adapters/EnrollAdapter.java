/*
 * Shows EnrollBean items as enrolment rows with a course name, a cover image and one tag line
 * joining lecturer, syllabus and credits. Rows are inflated from enroll_item, and each bind fills
 * them by position from the list given to the constructor. The base hooks createViewHolder,
 * bindItem and onCreateItemHolder pass to the typed methods below.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.EnrollBean;

import java.util.List;

public class EnrollAdapter extends LoadMoreAdapter {

    private Context context;
    private List<EnrollBean> enrolls;
    private String category;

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

    public EnrollAdapter(Context context, List<EnrollBean> enrolls, String category) {
        this.context = context;
        this.enrolls = enrolls;
        this.category = category;
    }

    @Override
    public int getDataCount() {
        return enrolls.size();
    }

    public void bindItem(ContentHolder holder, int position) {
        EnrollBean bean = enrolls.get(position);

        holder.nameView.setText(bean.getCourseName());
        // Here a placeholder is set, unlike the course adapters which set an error image.
        Glide.with(context).load(bean.getPic()).apply(new RequestOptions().placeholder(R.drawable.placeholder)).into(holder.coverView);
        // Joins three fields with " | " and puts the yuan sign before the credits: lecturer "A",
        // syllabus "B" and credits 3 give "A | B | ￥3"; string concatenation prints a null field
        // as "null".
        holder.tagsView.setText(bean.getLecturer() + " | " + bean.getSyllabus() + " | ￥" + bean.getCredits());
        ((View) holder.coverView.getParent()).setOnClickListener(EnrollAdapter::onItemClick);
    }

    /**
     * Every view type gets enroll_item; this builds the holder directly instead of going through
     * createHolderFromView.
     */
    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.enroll_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    private static void onItemClick(View view) {
    }

    /**
     * Finds the name, tag and cover views once per row, so binds do no lookups.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView tagsView;
        ImageView coverView;

        public ContentHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_enroll_name);
            tagsView = itemView.findViewById(R.id.tv_enroll_tags);
            coverView = itemView.findViewById(R.id.iv_enroll_img);
        }
    }
}
