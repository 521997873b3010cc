// A small replacement for the NineGridView library, written from the app's calls.
package com.lzy.ninegrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lzy.ninegrid.preview.NineGridViewClickAdapter;

import java.util.List;

/**
 * Shows up to nine pictures as square cells, three to a row (two for four pictures), each
 * loaded through the app-wide image loader. A click on a cell goes to the adapter.
 */
public class NineGridView extends ViewGroup {

    private static final int MAX_COUNT = 9;

    /**
     * Loads pictures for every grid.
     */
    public interface ImageLoader {

        /**
         * Shows the picture at url in imageView.
         */
        void onDisplayImage(Context context, ImageView imageView, String url);

        /**
         * The cached bitmap of url, or null when there is none.
         */
        Bitmap getCacheImage(String url);
    }

    private static ImageLoader imageLoader;

    private final int gap;

    public NineGridView(Context context) {
        this(context, null);
    }

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setAdapter(final NineGridViewClickAdapter adapter) {
        removeAllViews();
        List<ImageInfo> infos = adapter.getImageInfo();
        for (int i = 0; i < Math.min(infos.size(), MAX_COUNT); i++) {
            ImageView cell = new ImageView(getContext());
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final int index = i;
            cell.setOnClickListener(v -> adapter.onImageItemClick(index));
            addView(cell);
            if (imageLoader != null) {
                imageLoader.onDisplayImage(getContext(), cell, infos.get(i).getThumbnailUrl());
            }
        }
    }

    private int columns() {
        return getChildCount() == 4 ? 2 : 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int cell = (width - getPaddingLeft() - getPaddingRight() - 2 * gap) / 3;
        int rows = (count + columns() - 1) / columns();
        int cellSpec = MeasureSpec.makeMeasureSpec(Math.max(cell, 0), MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cell = child.getMeasuredWidth();
            int left = getPaddingLeft() + (i % columns()) * (cell + gap);
            int top = getPaddingTop() + (i / columns()) * (cell + gap);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
