// A small replacement for the MagicIndicator library, written from the app's calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge;

/**
 * The edge of a title's content that a badge is placed from.
 */
public enum BadgeAnchor {
    CONTENT_RIGHT,
    CONTENT_TOP
}
