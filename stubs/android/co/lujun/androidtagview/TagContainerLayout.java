// A small replacement for the AndroidTagView library, written from the app's calls.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of strings as rounded tags that wrap onto new rows. Colours and paddings are in
 * pixels; the tag border distance is in dp. The container draws its own background and border
 * with the border radius.
 */
public class TagContainerLayout extends ViewGroup {

    private final List<String> tags = new ArrayList<>();
    private TagView.OnTagClickListener onTagClickListener;
    private final float density;
    private final int interval;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int tagTextColor = Color.DKGRAY;
    private int tagBackgroundColor = Color.parseColor("#f4f4f4");
    private int tagBorderColor = Color.LTGRAY;
    private int backgroundColor = Color.TRANSPARENT;
    private int borderColor = Color.TRANSPARENT;
    private float borderRadius;
    private float tagBorderRadius;
    private int tagMaxLength;
    private int tagHorizontalPadding;
    private int tagVerticalPadding;
    private float tagBdDistance;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        interval = (int) (8 * density + 0.5f);
        tagBorderRadius = 15 * density;
        tagHorizontalPadding = (int) (10 * density + 0.5f);
        tagVerticalPadding = (int) (6 * density + 0.5f);
        setWillNotDraw(false);
    }

    public void setTags(List<String> tags) {
        this.tags.clear();
        if (tags != null) {
            this.tags.addAll(tags);
        }
        buildTags();
    }

    /**
     * Removes every tag.
     */
    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }

    public void setOnTagClickListener(TagView.OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    public void setTagTextColor(int color) {
        tagTextColor = color;
        buildTags();
    }

    public void setTagBackgroundColor(int color) {
        tagBackgroundColor = color;
        buildTags();
    }

    public void setTagBorderColor(int color) {
        tagBorderColor = color;
        buildTags();
    }

    public void setTagBorderRadius(float radius) {
        tagBorderRadius = radius;
        buildTags();
    }

    /**
     * Longer tags show their first maxLength characters and an ellipsis; below 1, no limit.
     */
    public void setTagMaxLength(int maxLength) {
        tagMaxLength = maxLength;
        buildTags();
    }

    public void setTagHorizontalPadding(int padding) {
        tagHorizontalPadding = padding;
        buildTags();
    }

    public void setTagVerticalPadding(int padding) {
        tagVerticalPadding = padding;
        buildTags();
    }

    /**
     * Extra distance, in dp, between each tag's border and its text.
     */
    public void setTagBdDistance(float distance) {
        tagBdDistance = distance;
        buildTags();
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setBorderRadius(float radius) {
        borderRadius = radius;
        invalidate();
    }

    private void buildTags() {
        removeAllViews();
        int distance = (int) (tagBdDistance * density + 0.5f);
        for (int i = 0; i < tags.size(); i++) {
            final int position = i;
            final String text = tags.get(i);
            // In this stub each tag is a TextView child that the container styles here, whereas in
            // AndroidTagView TagView is a plain View that draws its own text and background.
            TagView tag = new TagView(getContext());
            tag.setText(tagMaxLength > 0 && text.length() > tagMaxLength
                    ? text.substring(0, tagMaxLength) + "…" : text);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tag.setTextColor(tagTextColor);
            tag.setSingleLine();
            tag.setGravity(Gravity.CENTER);
            tag.setPadding(tagHorizontalPadding + distance, tagVerticalPadding + distance,
                    tagHorizontalPadding + distance, tagVerticalPadding + distance);
            GradientDrawable background = new GradientDrawable();
            background.setColor(tagBackgroundColor);
            background.setStroke(Math.max(1, (int) (density / 2)), tagBorderColor);
            background.setCornerRadius(tagBorderRadius);
            tag.setBackground(background);
            tag.setOnClickListener(v -> {
                if (onTagClickListener != null) {
                    onTagClickListener.onTagClick(position, text);
                }
            });
            tag.setOnLongClickListener(v -> {
                if (onTagClickListener != null) {
                    onTagClickListener.onTagLongClick(position, text);
                }
                return true;
            });
            addView(tag, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if (bounded && rowWidth > 0 && rowWidth + interval + child.getMeasuredWidth() > maxWidth) {
                height += rowHeight + interval;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? interval : 0) + child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            usedWidth = Math.max(usedWidth, rowWidth);
        }
        height += rowHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0;
        int rowHeight = 0;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (rowWidth > 0 && rowWidth + interval + child.getMeasuredWidth() > maxWidth) {
                top += rowHeight + interval;
                rowWidth = 0;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + rowWidth + (rowWidth > 0 ? interval : 0);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowWidth = left + child.getMeasuredWidth() - getPaddingLeft();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(bounds, borderRadius, borderRadius, paint);
        float stroke = Math.max(1, density / 2);
        bounds.inset(stroke / 2, stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(borderColor);
        canvas.drawRoundRect(bounds, borderRadius, borderRadius, paint);
    }
}
