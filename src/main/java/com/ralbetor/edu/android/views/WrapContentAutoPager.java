package com.ralbetor.edu.android.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A wrap-content pager that moves to the next page every interval while auto-scroll runs, and
 * back to the first page after the last.
 */
public class WrapContentAutoPager extends WrapContentPager {

    /**
     * Swiping past the first or last page does nothing.
     */
    private static final int SLIDE_BORDER_MODE_NONE = 0;
    /**
     * Swiping past the last page goes to the first one, and past the first to the last.
     */
    private static final int SLIDE_BORDER_MODE_CYCLE = 1;

    private long interval = 3000;
    private boolean autoScroll = false;
    private boolean borderAnimation = true;
    private int slideBorderMode = SLIDE_BORDER_MODE_NONE;
    private DurationScroller scroller;
    private float downX;
    private int downItem;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            handler.postDelayed(this, interval);
        }
    };

    public WrapContentAutoPager(Context context) {
        super(context);
        setScroller();
    }

    public WrapContentAutoPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScroller();
    }

    /**
     * ViewPager keeps its page animation in a private Scroller; a scroller with a scalable
     * duration takes its place. If that fails, pages move at the normal speed.
     */
    private void setScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Page animations take this many times their normal duration.
     */
    public void setScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.factor = factor;
        }
    }

    /**
     * Whether the jump from the last page back to the first is animated.
     */
    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        this.slideBorderMode = slideBorderMode;
    }

    public void startAutoScroll() {
        autoScroll = true;
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    private void scrollOnce() {
        if (getAdapter() == null || getAdapter().getCount() <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next >= getAdapter().getCount()) {
            setCurrentItem(0, borderAnimation);
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downItem = getCurrentItem();
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && slideBorderMode == SLIDE_BORDER_MODE_CYCLE) {
            cycleAtBorder(ev.getX() - downX);
        }
        return handled;
    }

    /**
     * A drag outwards from the first or last page, which leaves the pager where it was, goes round
     * to the other end.
     */
    private void cycleAtBorder(float dragX) {
        if (getAdapter() == null || getAdapter().getCount() <= 1 || getCurrentItem() != downItem
                || Math.abs(dragX) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            return;
        }
        int last = getAdapter().getCount() - 1;
        if (downItem == 0 && dragX > 0) {
            setCurrentItem(last, borderAnimation);
        } else if (downItem == last && dragX < 0) {
            setCurrentItem(0, borderAnimation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            startAutoScroll();
        }
    }

    private static class DurationScroller extends Scroller {
        double factor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
