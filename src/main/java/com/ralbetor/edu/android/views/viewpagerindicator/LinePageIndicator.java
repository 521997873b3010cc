/*
 * Draws one short horizontal line per page, centred: the line for the current page is opaque white
 * and the others translucent white. setRealCount can set the number of lines apart from the
 * adapter's page count, and the current page is then taken modulo that number, so a pager with
 * more pages than lines still marks one line. setViewPager binds only a pager it does not already
 * hold and starts from that pager's current item.
 */
package com.ralbetor.edu.android.views.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A row of short lines, one per page, centred; the line of the current page is opaque.
 */
public class LinePageIndicator extends PageIndicator {

    private final float lineWidth, gapWidth, strokeWidth;

    /**
     * The number of lines drawn; 0 uses the adapter's page count.
     */
    private int realCount;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        lineWidth = 12 * density;
        gapWidth = 4 * density;
        strokeWidth = 2 * density;
        selectedPaint.setColor(Color.WHITE);
        selectedPaint.setStrokeWidth(strokeWidth);
        unselectedPaint.setColor(0x88FFFFFF);
        unselectedPaint.setStrokeWidth(strokeWidth);
    }

    public void setViewPager(ViewPager pager) {
        // Passing the bound pager again changes nothing.
        if (viewPager == pager) {
            return;
        }
        bind(pager);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setRealCount(int realCount) {
        this.realCount = realCount;
        invalidate();
    }

    @Override
    protected int getCount() {
        // Any value of 0 or below falls back to the pager's own count.
        return realCount > 0 ? realCount : super.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Three lines at density 2 ask for 3*24 + 2*8 = 88 px plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * lineWidth + Math.max(0, count - 1) * gapWidth + 0.5f);
        // The lines are horizontal, so the stroke width alone sets the height.
        int height = (int) (getPaddingTop() + getPaddingBottom() + strokeWidth + 0.5f);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float total = count * lineWidth + (count - 1) * gapWidth;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int selected = currentPage % count;
        for (int i = 0; i < count; i++) {
            // Each line starts one line width plus one gap after the one before it.
            float startX = left + i * (lineWidth + gapWidth);
            canvas.drawLine(startX, y, startX + lineWidth, y, i == selected ? selectedPaint : unselectedPaint);
        }
    }
}
