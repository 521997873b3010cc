// A small replacement for the MagicIndicator library, written from the app's calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge;

import android.graphics.Rect;

/**
 * Places a badge offset pixels from one edge of the title's content.
 */
public class BadgeRule {

    private final BadgeAnchor anchor;
    private final int offset;

    public BadgeRule(BadgeAnchor anchor, int offset) {
        this.anchor = anchor;
        this.offset = offset;
    }

    /**
     * The badge's left (for a right edge) or top (for a top edge) for the given content bounds.
     */
    int position(Rect content) {
        return (anchor == BadgeAnchor.CONTENT_RIGHT ? content.right : content.top) + offset;
    }
}
