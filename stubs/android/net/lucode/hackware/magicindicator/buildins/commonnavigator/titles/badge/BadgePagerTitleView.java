// A small replacement for the MagicIndicator library, written from the app's calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * Wraps a title view and can show a badge view placed by the x and y rules. With auto cancel
 * on, the badge is removed once its tab is selected.
 */
public class BadgePagerTitleView extends FrameLayout implements IPagerTitleView {

    private IPagerTitleView innerPagerTitleView;
    private View badgeView;
    private BadgeRule xBadgeRule;
    private BadgeRule yBadgeRule;
    private boolean autoCancelBadge = true;
    private final Rect content = new Rect();

    public BadgePagerTitleView(Context context) {
        super(context);
    }

    public void setInnerPagerTitleView(IPagerTitleView innerPagerTitleView) {
        if (this.innerPagerTitleView != null) {
            removeView((View) this.innerPagerTitleView);
        }
        this.innerPagerTitleView = innerPagerTitleView;
        if (innerPagerTitleView != null) {
            addView((View) innerPagerTitleView, 0,
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    public void setBadgeView(View badgeView) {
        if (this.badgeView != null) {
            removeView(this.badgeView);
        }
        this.badgeView = badgeView;
        if (badgeView != null) {
            addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setXBadgeRule(BadgeRule xBadgeRule) {
        this.xBadgeRule = xBadgeRule;
        requestLayout();
    }

    public void setYBadgeRule(BadgeRule yBadgeRule) {
        this.yBadgeRule = yBadgeRule;
        requestLayout();
    }

    public void setAutoCancelBadge(boolean autoCancelBadge) {
        this.autoCancelBadge = autoCancelBadge;
    }

    @Override
    public void setSelectedFraction(float fraction) {
        if (innerPagerTitleView != null) {
            innerPagerTitleView.setSelectedFraction(fraction);
        }
        // The badge is dropped only once the fraction reaches 1; the library drops it in
        // onSelected, as soon as the tab is selected, without any fraction.
        if (autoCancelBadge && fraction >= 1 && badgeView != null) {
            setBadgeView(null);
        }
    }

    @Override
    public void getContentBounds(Rect out) {
        if (innerPagerTitleView == null) {
            out.set(0, 0, getWidth(), getHeight());
            return;
        }
        View inner = (View) innerPagerTitleView;
        innerPagerTitleView.getContentBounds(out);
        out.offset(inner.getLeft(), inner.getTop());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (badgeView == null) {
            return;
        }
        getContentBounds(content);
        if (xBadgeRule != null) {
            badgeView.offsetLeftAndRight(xBadgeRule.position(content) - badgeView.getLeft());
        }
        if (yBadgeRule != null) {
            badgeView.offsetTopAndBottom(yBadgeRule.position(content) - badgeView.getTop());
        }
    }
}
