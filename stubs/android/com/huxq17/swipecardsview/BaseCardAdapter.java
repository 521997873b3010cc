/*
 * Stand-in for SwipeCardsView's card adapter (the library is not served by any registry), written
 * from its callers: the deck size, the card layout and the binding of one card.
 */
package com.huxq17.swipecardsview;

import android.view.View;

public abstract class BaseCardAdapter {

    /** Number of cards in the deck. */
    public abstract int getCount();

    /** Layout resource inflated for each card. */
    public abstract int getCardLayoutId();

    /** Fills the card view with the data at this deck position. */
    public abstract void onBindData(int position, View card);
}
