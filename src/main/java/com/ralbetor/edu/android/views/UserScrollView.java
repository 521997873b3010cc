/*
 * A ScrollView that passes each scroll offset change to one optional listener, after ScrollView's
 * own handling has run.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class UserScrollView extends ScrollView {

    private OnScrollListener scrollListener;

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnScrollListener(OnScrollListener listener){
        scrollListener = listener;
    }

    public UserScrollView(Context context) {
        super(context);
    }

    public UserScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Passes the new and old horizontal and vertical scroll offsets in the same order
        // ScrollView supplies them.
        if(scrollListener != null) scrollListener.onScroll(l, t, oldl, oldt);
    }

    public interface OnScrollListener{
        void onScroll(int l, int t, int oldl, int oldt);
    }
}
