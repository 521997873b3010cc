// A small replacement for the MagicIndicator library, written from the app's calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling row of the adapter's title views with its indicator drawn over them.
 * The strip scrolls so that the current tab stays centred where the row is wider than the view.
 */
public class CommonNavigator extends FrameLayout {

    private final HorizontalScrollView scrollView;
    private final FrameLayout content;
    private final LinearLayout titleContainer;
    private IPagerIndicator indicator;
    private final List<Rect> tabBounds = new ArrayList<>();
    private final List<Rect> contentBounds = new ArrayList<>();
    private int position;
    private float positionOffset;

    public CommonNavigator(Context context) {
        super(context);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        content = new FrameLayout(context);
        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(titleContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollView.addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        titleContainer.removeAllViews();
        if (indicator != null) {
            content.removeView((View) indicator);
            indicator = null;
        }
        if (adapter == null) {
            return;
        }
        Context context = getContext();
        for (int i = 0; i < adapter.getCount(); i++) {
            View title = (View) adapter.getTitleView(context, i);
            titleContainer.addView(title, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        indicator = adapter.getIndicator(context);
        if (indicator != null) {
            content.addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        tabBounds.clear();
        contentBounds.clear();
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View title = titleContainer.getChildAt(i);
            tabBounds.add(new Rect(title.getLeft(), title.getTop(), title.getRight(), title.getBottom()));
            Rect bounds = new Rect();
            ((IPagerTitleView) title).getContentBounds(bounds);
            bounds.offset(title.getLeft(), title.getTop());
            contentBounds.add(bounds);
        }
        if (indicator != null) {
            indicator.onPositionsChanged(tabBounds, contentBounds);
        }
        onPageScrolled(position, positionOffset);
    }

    /**
     * The pager shows page position, moved positionOffset (0 to 1) of the way to the next one.
     */
    public void onPageScrolled(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            float fraction = 0;
            if (i == position) {
                fraction = 1 - positionOffset;
            } else if (i == position + 1) {
                fraction = positionOffset;
            }
            ((IPagerTitleView) titleContainer.getChildAt(i)).setSelectedFraction(fraction);
        }
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset);
        }
        if (position < tabBounds.size()) {
            Rect current = tabBounds.get(position);
            Rect next = tabBounds.get(Math.min(position + 1, tabBounds.size() - 1));
            float center = current.centerX() + (next.centerX() - current.centerX()) * positionOffset;
            scrollView.scrollTo((int) (center - scrollView.getWidth() / 2f), 0);
        }
    }
}
