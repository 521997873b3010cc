/*
 * Keeps a view in step with one ViewPager so subclasses can draw a mark per page. bind attaches a
 * page listener, which stores the selected page in currentPage and redraws, and an adapter
 * observer, which re-measures and redraws on data changes. getCount reads the count live from the
 * adapter, giving 0 until a pager with an adapter is bound.
 */
package com.ralbetor.edu.android.views.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * What the page indicators share: they follow one pager's current page and page count, and draw
 * the current page with one paint and the others with another.
 */
abstract class PageIndicator extends View {

    protected final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected ViewPager viewPager;
    protected int currentPage;

    /**
     * Layout is requested as well as a redraw, since the count that getCount returns may have
     * changed.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }
    };

    PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops following the pager before, and follows this one.
     */
    protected void bind(ViewPager pager) {
        // Detaches from the old pager and its adapter first, so they no longer move currentPage or
        // trigger layouts here.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().unregisterDataSetObserver(dataSetObserver);
            }
        }
        viewPager = pager;
        // pager must not be null, and an adapter set on it after this call is not observed.
        viewPager.addOnPageChangeListener(pageChangeListener);
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().registerDataSetObserver(dataSetObserver);
        }
    }

    protected int getCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }
}
