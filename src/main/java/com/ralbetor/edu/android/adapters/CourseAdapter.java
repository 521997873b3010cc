/*
 * Binds CourseBean items into two-column course cards with a cover image, author line and title,
 * and opens the video detail screen when a card is tapped. The constructor works out every pixel
 * size once from the screen metrics, so each bind only applies stored numbers. The base hooks
 * createViewHolder, bindItem and onCreateItemHolder pass to createHolderFromView and the typed
 * bindItem, which reads the list by position. The list given to the constructor is kept by
 * reference, so the caller's later changes show on the next bind.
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

import java.util.List;

public class CourseAdapter extends LoadMoreAdapter {

    private int verticalPadding;
    private int innerPadding;
    private int outerPadding;
    private int imageWidth;
    private int imageHeight;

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

    public CourseAdapter(Context context, List<CourseBean> courseBeans) {
        this.context = context;
        this.courseBeans = courseBeans;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Each column loses 24dp on its outer edge and 6dp on its inner edge, 60dp for both
        // columns, and half of the rest is one image width; at 1080 px and density 3, (1080 - 180
        // + 0.5) * 0.5 gives 450 px, and the height line gives 0.72 * 450 = 324 px.
        imageWidth = (int) ((metrics.widthPixels - 60 * metrics.density + 0.5f) * 0.5f);
        imageHeight = (int) (0.72 * imageWidth);
        // Adding 0.5f before the int cast rounds to the nearest pixel instead of cutting down: at
        // density 2.625, 6dp is 15.75 and becomes 16.
        outerPadding = (int) (24 * metrics.density + 0.5f);
        verticalPadding = (int) (12 * metrics.density + 0.5f);
        innerPadding = (int) (6 * metrics.density + 0.5f);
    }

    @Override
    public int getDataCount() {
        return courseBeans.size();
    }

    public void bindItem(ContentHolder holder, int position) {
        CourseBean bean = courseBeans.get(position);

        // Two columns: the wide padding goes on the screen edge, the narrow one in the middle.
        View parent = (View) holder.coverView.getParent();
        // Position 4 is even, so it gets 24dp on the left and 6dp on the right; position 5 gets
        // the reverse.
        if (position % 2 == 0) {
            parent.setPadding(outerPadding, verticalPadding, innerPadding, verticalPadding);
        } else {
            parent.setPadding(innerPadding, verticalPadding, outerPadding, verticalPadding);
        }
        // The cover height is set from the stored value on every bind, so each card keeps the 0.72
        // ratio whatever image arrives.
        holder.coverView.getLayoutParams().height = imageHeight;

        // If loading fails Glide shows the placeholder; the transform gets the target width, the
        // height and half the outer padding, e.g. 36 px at density 3.
        Glide.with(context).load(bean.getPic())
                .apply(new RequestOptions()
                        .error(R.drawable.placeholder)
                        .transform(new ThumbnailTransform(imageWidth, imageHeight, outerPadding / 2)))
                .into(holder.coverView);
        holder.authorView.setText(bean.getGlls());
        holder.nameView.setText(bean.getTitle());
        // The lambda captures this row's bean, so a recycled row opens the item it was last bound
        // to.
        holder.itemView.setOnClickListener(view -> openDetail(bean, view));
    }

    private void openDetail(CourseBean bean, View view) {
        // Only the course id goes to VideoDetailActivity, under the "id" extra; the clicked view
        // is not used.
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("id", bean.getId());
        context.startActivity(intent);
    }

    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return createHolderFromView(LayoutInflater.from(context).inflate(R.layout.course_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    /**
     * Finds the cover, author and title views once per inflated row, so binds do no lookups.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        ImageView coverView;
        TextView authorView;
        TextView nameView;

        public ContentHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.iv_course_img);
            authorView = itemView.findViewById(R.id.tv_course_author);
            nameView = itemView.findViewById(R.id.tv_course_name);
        }
    }
}
