/*
 * Centres an edit field's left compound drawable and its text together horizontally. Before the
 * normal draw, the canvas is shifted right by half the width left over after the text (or the
 * hint, when the text is empty), the drawable and their padding.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;

public class DrawableCenterEditText extends AppCompatEditText {
    public DrawableCenterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft != null) {
                String text = getText().toString();
                if (TextUtils.isEmpty(text) && getHint() != null) {
                    text = getHint().toString();
                }
                float textWidth = getPaint().measureText(text);
                int drawablePadding = getCompoundDrawablePadding();
                int drawableWidth = drawableLeft.getIntrinsicWidth();
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                // Example: a width of 300, text of 100, drawable of 20 and padding of 10 give a
                // shift of (300 - 130) / 2 = 85 pixels.
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }
}
