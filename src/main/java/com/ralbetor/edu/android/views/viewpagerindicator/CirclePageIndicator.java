/*
 * Draws one dot per page of the bound pager, centred in the view: the dot at currentPage uses the
 * primary colour and the others grey. Measuring and drawing use the same row width, which is count
 * diameters plus count minus one gaps. setViewPager binds the pager, moves it to the given page
 * and records that page before redrawing.
 */
package com.ralbetor.edu.android.views.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.ralbetor.edu.android.R;

/**
 * A row of dots, one per page of the pager, centred; the dot of the current page is filled, the
 * others are grey.
 */
public class CirclePageIndicator extends PageIndicator {

    private final float radius, gapWidth;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are dp turned into pixels: at density 2 the radius is 6 px and the gap 12 px.
        radius = 3 * density;
        gapWidth = 6 * density;
        selectedPaint.setColor(getResources().getColor(R.color.colorPrimary));
        unselectedPaint.setColor(Color.parseColor("#CCCCCC"));
    }

    public void setViewPager(ViewPager pager, int initialPosition) {
        bind(pager);
        viewPager.setCurrentItem(initialPosition);
        // The page is recorded here too, so the next draw fills the right dot at once.
        currentPage = initialPosition;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // With 5 pages at density 2 this asks for 5*12 + 4*12 = 108 px plus padding; the max keeps
        // the gap term at zero when there are no pages.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * gapWidth + 0.5f);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 0.5f);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float total = count * 2 * radius + (count - 1) * gapWidth;
        // Left is half the free space inside the padding, which centres the row.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Centres are one diameter plus one gap apart: with radius 6 and gap 12 they sit at
            // left+6, left+30 and left+54.
            float cx = left + radius + i * (2 * radius + gapWidth);
            canvas.drawCircle(cx, cy, radius, i == currentPage ? selectedPaint : unselectedPaint);
        }
    }
}
