// A small replacement for the MagicIndicator library, written from the app's calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * A one-line text title that takes the selected colour once its tab is more than half selected.
 * The content bounds assume centred text, as every caller sets it.
 */
public class SimplePagerTitleView extends TextView implements IPagerTitleView {

    protected int normalColor;
    protected int selectedColor;

    public SimplePagerTitleView(Context context) {
        super(context);
        setSingleLine();
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    @Override
    public void setSelectedFraction(float fraction) {
        setTextColor(fraction > 0.5f ? selectedColor : normalColor);
    }

    @Override
    public void getContentBounds(Rect out) {
        Paint paint = getPaint();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float textWidth = Math.min(paint.measureText(getText().toString()), innerWidth);
        float textHeight = metrics.descent - metrics.ascent;
        float left = getPaddingLeft() + (innerWidth - textWidth) / 2;
        float top = (getHeight() - textHeight) / 2;
        out.set((int) left, (int) top, (int) (left + textWidth), (int) (top + textHeight));
    }
}
