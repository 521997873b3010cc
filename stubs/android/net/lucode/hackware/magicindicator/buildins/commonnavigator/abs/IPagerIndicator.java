// A small replacement for the MagicIndicator library, written from the app's calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

/**
 * Drawn over the tab strip to mark the current tab. Implementations are Views.
 */
public interface IPagerIndicator {

    /**
     * Gives each tab's bounds and its content's bounds, both in the strip's coordinates.
     */
    void onPositionsChanged(List<Rect> tabBounds, List<Rect> contentBounds);

    void onPageScrolled(int position, float positionOffset);
}
