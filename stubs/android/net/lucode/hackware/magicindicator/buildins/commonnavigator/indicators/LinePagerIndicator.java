// A small replacement for the MagicIndicator library, written from the app's calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A line along the bottom of the strip under the current tab, sliding to the next tab as the
 * pager is swiped. Sizes are in pixels.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {

    /** The line spans the whole tab. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line spans the tab's text. */
    public static final int MODE_WRAP_CONTENT = 1;
    /** The line is lineWidth wide, centred on the tab. */
    public static final int MODE_EXACTLY = 2;

    private int mode = MODE_MATCH_EDGE;
    private float lineHeight;
    private float lineWidth;
    private float roundRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    private List<Rect> tabBounds = new ArrayList<>();
    private List<Rect> contentBounds = new ArrayList<>();
    private int position;
    private float positionOffset;

    public LinePagerIndicator(Context context) {
        super(context);
        lineHeight = UIUtil.dip2px(context, 3);
        lineWidth = UIUtil.dip2px(context, 10);
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
        invalidate();
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }

    /**
     * The line's colour.
     */
    public void setColors(int color) {
        // Takes a single colour; the library's setColors takes several colours and blends between
        // them from tab to tab as the pager scrolls.
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void onPositionsChanged(List<Rect> tabBounds, List<Rect> contentBounds) {
        this.tabBounds = tabBounds;
        this.contentBounds = contentBounds;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tabBounds.isEmpty()) {
            return;
        }
        // A position past the last tab is clamped to the last tab here, whereas the library's
        // indicator extrapolates an imitated tab beyond the end of the list.
        int current = Math.min(position, tabBounds.size() - 1);
        int next = Math.min(position + 1, tabBounds.size() - 1);
        float left = lineLeft(current) + (lineLeft(next) - lineLeft(current)) * positionOffset;
        float right = lineRight(current) + (lineRight(next) - lineRight(current)) * positionOffset;
        lineRect.set(left, getHeight() - lineHeight, right, getHeight());
        canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint);
    }

    private float lineLeft(int index) {
        if (mode == MODE_WRAP_CONTENT) {
            return contentBounds.get(index).left;
        } else if (mode == MODE_EXACTLY) {
            return tabBounds.get(index).exactCenterX() - lineWidth / 2;
        }
        return tabBounds.get(index).left;
    }

    private float lineRight(int index) {
        if (mode == MODE_WRAP_CONTENT) {
            return contentBounds.get(index).right;
        } else if (mode == MODE_EXACTLY) {
            return tabBounds.get(index).exactCenterX() + lineWidth / 2;
        }
        return tabBounds.get(index).right;
    }
}
