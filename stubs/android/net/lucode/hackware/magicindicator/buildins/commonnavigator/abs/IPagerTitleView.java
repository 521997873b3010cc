// A small replacement for the MagicIndicator library, written from the app's calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

/**
 * A tab title. Implementations are Views.
 */
public interface IPagerTitleView {

    /**
     * 0 shows the title as not selected, 1 as selected; values between come while the pager is
     * being swiped between this tab and a neighbour.
     */
    void setSelectedFraction(float fraction);

    /**
     * Writes the bounds of the visible content (the text) relative to this view's top left.
     */
    void getContentBounds(Rect out);
}
