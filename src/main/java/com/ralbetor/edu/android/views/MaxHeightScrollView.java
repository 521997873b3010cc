/*
 * Caps a scroll view's height at half the screen height by rewriting the height spec before
 * measuring.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {
    MaxHeightScrollView(Context context) {
        super(context);
        init(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {
            // The parent's height spec is replaced outright, so the half-screen AT_MOST limit
            // applies whatever the layout asked for. On a 1920 px tall screen the view grows to at
            // most 960 px and scrolls beyond that.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (getContext().getResources().getDisplayMetrics().heightPixels / 2), MeasureSpec.AT_MOST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
