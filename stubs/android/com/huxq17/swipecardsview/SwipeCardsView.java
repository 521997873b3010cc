/*
 * Stand-in for the SwipeCardsView widget (the library is not served by any registry), written from
 * its callers: shows the adapter's deck as a stack of up to three cards; a horizontal drag or fling
 * of the top card throws it off to the left or right and brings up the next card. The slide
 * listener hears of every card thrown away, every tap on the top card and every card that comes to
 * the top. With retainLastCard(true) the last card stays and cannot be thrown away.
 */
package com.huxq17.swipecardsview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeCardsView extends FrameLayout {

    public enum SlideType {
        LEFT, RIGHT
    }

    public interface CardsSlideListener {
        /** The card at this deck position was thrown off to the given side. */
        void onCardVanish(int position, SlideType slideType);

        /** The top card, at this deck position, was tapped. */
        void onItemClick(View card, int position);

        /** The card at this deck position came to the top of the stack. */
        void onShow(int position);
    }

    private static final int VISIBLE_CARDS = 3;

    private BaseCardAdapter adapter;
    private CardsSlideListener listener;
    private boolean retainLastCard;
    /** Deck position of the top card. */
    private int showingIndex;
    /** Card views from the top down, with the deck position each one shows. */
    private final List<View> cards = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean animating;

    public SwipeCardsView(Context context) {
        this(context, null);
    }

    public SwipeCardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
    }

    public void setCardsSlideListener(CardsSlideListener listener) {
        this.listener = listener;
    }

    /** Keeps the last card of the deck on screen instead of letting it be thrown away. */
    public void retainLastCard(boolean retainLastCard) {
        this.retainLastCard = retainLastCard;
    }

    /** Starts the deck again from its first card. */
    public void setAdapter(BaseCardAdapter adapter) {
        this.adapter = adapter;
        for (View card : cards) {
            card.animate().cancel();
        }
        removeAllViews();
        cards.clear();
        positions.clear();
        animating = false;
        dragging = false;
        showingIndex = 0;
        int count = Math.min(VISIBLE_CARDS, adapter.getCount());
        for (int i = 0; i < count; i++) {
            View card = LayoutInflater.from(getContext()).inflate(adapter.getCardLayoutId(), this, false);
            card.setOnClickListener(cardClickListener);
            adapter.onBindData(i, card);
            cards.add(card);
            positions.add(i);
            addView(card, 0);
        }
        arrangeStack();
        if (!cards.isEmpty() && listener != null) {
            listener.onShow(showingIndex);
        }
    }

    private final OnClickListener cardClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null && !cards.isEmpty() && cards.get(0) == v) {
                listener.onItemClick(v, positions.get(0));
            }
        }
    };

    /** Cards lower in the stack are drawn a little smaller and lower. */
    private void arrangeStack() {
        float step = 10 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < cards.size(); i++) {
            View card = cards.get(i);
            card.setTranslationX(0);
            card.setRotation(0);
            card.setScaleX(1 - 0.05f * i);
            card.setScaleY(1 - 0.05f * i);
            card.setTranslationY(step * i);
        }
    }

    private boolean canThrowTopCard() {
        if (cards.isEmpty() || animating) {
            return false;
        }
        return !(retainLastCard && showingIndex >= adapter.getCount() - 1);
    }

    /** Claims horizontal drags from a parent pager while the top card can be thrown. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return canThrowTopCard();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                return checkDragStart(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return !cards.isEmpty();
            case MotionEvent.ACTION_MOVE:
                track(ev);
                if (checkDragStart(ev)) {
                    View top = cards.get(0);
                    float dx = ev.getX() - downX;
                    top.setTranslationX(dx);
                    top.setRotation(15 * dx / Math.max(1, getWidth()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                track(ev);
                finishDrag(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishDrag(false);
                return true;
            default:
                return true;
        }
    }

    private void startTracking(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.clear();
        velocityTracker.addMovement(ev);
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
    }

    private void track(MotionEvent ev) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
    }

    private boolean checkDragStart(MotionEvent ev) {
        if (!dragging && canThrowTopCard()) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            if (dx > touchSlop && dx > dy) {
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return dragging;
    }

    /** Throws the top card away after a long enough drag or a fast fling, else puts it back. */
    private void finishDrag(boolean released) {
        if (!dragging) {
            return;
        }
        dragging = false;
        View top = cards.get(0);
        float dx = top.getTranslationX();
        float velocity = 0;
        if (released && velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getXVelocity();
        }
        boolean farEnough = Math.abs(dx) > getWidth() / 3f;
        boolean flung = Math.abs(velocity) > minFlingVelocity && Math.signum(velocity) == Math.signum(dx);
        if (released && (farEnough || flung)) {
            final SlideType type = dx < 0 ? SlideType.LEFT : SlideType.RIGHT;
            animating = true;
            top.animate()
                    .translationX((type == SlideType.LEFT ? -1.5f : 1.5f) * getWidth())
                    .rotation(type == SlideType.LEFT ? -20 : 20)
                    .setDuration(200)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            onTopCardThrown(type);
                        }
                    });
        } else {
            top.animate().translationX(0).rotation(0).setDuration(200);
        }
    }

    /** Moves the thrown card's view to the bottom with the next unseen card, or drops it. */
    private void onTopCardThrown(SlideType type) {
        animating = false;
        if (cards.isEmpty()) {
            return;
        }
        View thrown = cards.remove(0);
        int thrownIndex = positions.remove(0);
        showingIndex = thrownIndex + 1;
        removeView(thrown);
        int next = showingIndex + cards.size();
        if (next < adapter.getCount()) {
            adapter.onBindData(next, thrown);
            cards.add(thrown);
            positions.add(next);
            addView(thrown, 0);
        }
        arrangeStack();
        int shown = showingIndex;
        boolean hasTop = !cards.isEmpty();
        if (listener != null) {
            listener.onCardVanish(thrownIndex, type);
            if (hasTop) {
                listener.onShow(shown);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
