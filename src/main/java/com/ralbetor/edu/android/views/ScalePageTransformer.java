/*
 * Scales and fades ViewPager pages by their offset from the centre: the centred page is full size
 * and opaque, pages within one width shrink toward 0.8 and fade toward 0.5 alpha, and pages
 * further away stay at those limits; the constructor flag decides whether width is scaled as well
 * as height.
 */
package com.ralbetor.edu.android.views;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {
    /**
     * When false only the vertical scale changes, so pages keep their full width.
     */
    private boolean scaleX;

    public ScalePageTransformer(boolean scaleX) {
        this.scaleX = scaleX;
    }

    //每一个页面出现时，都会回调这个方法
    @Override
    public void transformPage(@NonNull View view, float position) {
        if (position < -1) {
            // (-Infinite, -1)   当前view已经超出屏幕的左边
            if (scaleX) {
                view.setScaleX(0.8f);
            }
            view.setScaleY(0.8f);
            view.setAlpha(0.5f);

        } else if (position == 0) {
            if (scaleX) {
                view.setScaleX(1f);
            }
            view.setScaleY(1f);
            view.setAlpha(1f);

        } else if (position <= 1) {
            // scale: 0.8 ~ 1
            // alpha: 0.5 ~ 1
            float scale = 0.8f + 0.19999999f * (1 - Math.abs(position));
            float alpha = 0.5f + 0.5f * (1 - Math.abs(position));

            view.setScaleY(scale);
            if (scaleX)
                view.setScaleX(scale);
            view.setAlpha(alpha);

        } else {
            //   (1 , +Infinite]    右边
            if (scaleX) {
                view.setScaleX(0.8f);
            }
            view.setScaleY(0.8f);
            view.setAlpha(0.5f);

        }
    }
}
