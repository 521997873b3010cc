/*
 * Binds CourseBean items as full-width cards with a wide cover, title, author and a labelled,
 * formatted time, and opens the video detail screen for that course on tap. The constructor
 * derives all sizes once from the screen metrics, and every bind applies them again to the
 * recycled row. The base hooks createViewHolder, bindItem and onCreateItemHolder pass to
 * createHolderFromView and the typed bindItem, which reads the list by position.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.VideoDetailActivity;
import com.ralbetor.edu.android.beans.CourseBean;
import com.ralbetor.edu.android.util.ThumbnailTransform;

import java.text.SimpleDateFormat;
import java.util.List;

public class CourseBookAdapter extends LoadMoreAdapter {

    private int verticalPadding;
    private int sidePadding;
    private int contentWidth;
    private int imageHeight;
    private int authorMaxWidth;
    private int nameMaxWidth;

    private final Context context;
    private final List<CourseBean> courseBeans;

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

    public CourseBookAdapter(Context context, List<CourseBean> courseBeans) {
        this.context = context;
        this.courseBeans = courseBeans;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The card spans the screen minus 24dp on each side; at 1080 px and density 3 that is 1080
        // - 144 + 0.5, cut to 936 px, and the height line gives 0.4877 * 936, about 456 px.
        contentWidth = (int) (metrics.widthPixels - 48 * metrics.density + 0.5f);
        imageHeight = (int) (0.4877 * contentWidth);
        sidePadding = (int) (24 * metrics.density + 0.5f);
        verticalPadding = (int) (18 * metrics.density + 0.5f);
        // These caps come from the full screen width, not contentWidth: at 1080 px the author gets
        // at most 270 px and the title the remaining 810 px.
        authorMaxWidth = metrics.widthPixels / 4;
        nameMaxWidth = metrics.widthPixels - authorMaxWidth;
    }

    @Override
    public int getDataCount() {
        return courseBeans.size();
    }

    public void bindItem(ContentHolder holder, int position) {
        CourseBean bean = courseBeans.get(position);

        ((View) holder.coverView.getParent()).setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
        // Every card has the same 24dp on both sides, matching the 48dp taken off contentWidth,
        // and the cover height fixed to the 0.4877 ratio.
        holder.coverView.getLayoutParams().height = imageHeight;
        // If loading fails the placeholder is shown; the transform gets the card width, the image
        // height and half the side padding.
        Glide.with(context).load(bean.getPic())
                .apply(new RequestOptions()
                        .error(R.drawable.placeholder)
                        .transform(new ThumbnailTransform(contentWidth, imageHeight, sidePadding / 2)))
                .into(holder.coverView);

        holder.authorView.setText(bean.getGlls());
        holder.nameView.setText(bean.getTitle());
        holder.nameView.setMaxWidth(nameMaxWidth);
        holder.authorView.setMaxWidth(authorMaxWidth);
        // The bean formats its own time with a minute-precision pattern; a new formatter is made
        // on each bind, so rows share no formatter state.
        holder.timeView.setText("预约时间：" + bean.formatTime(new SimpleDateFormat("yyyy-MM-dd HH:mm")));
        holder.itemView.setOnClickListener(view -> openDetail(bean, view));
    }

    /**
     * Only the course id goes to VideoDetailActivity, under the "id" extra; the view argument is
     * not used.
     */
    private void openDetail(CourseBean bean, View view) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("id", bean.getId());
        context.startActivity(intent);
    }

    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return createHolderFromView(LayoutInflater.from(context).inflate(R.layout.course_book_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    /**
     * Finds the four child views once when a row is inflated.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        ImageView coverView;
        TextView authorView;
        TextView nameView;
        TextView timeView;

        public ContentHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.iv_course_img);
            authorView = itemView.findViewById(R.id.tv_course_author);
            nameView = itemView.findViewById(R.id.tv_course_name);
            timeView = itemView.findViewById(R.id.tv_course_time);
        }
    }
}
