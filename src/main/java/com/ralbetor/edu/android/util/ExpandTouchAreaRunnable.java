/*
 * Widens a view's tappable area: run enables the view, reads its hit rectangle in parent
 * coordinates, grows each side by its extra amount, and installs a TouchDelegate for that
 * rectangle on the parent. The fields must be set before run is called.
 */
package com.ralbetor.edu.android.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

final class ExpandTouchAreaRunnable implements Runnable {
    View view;
    int extraTop;
    int extraBottom;
    int extraLeft;
    int extraRight;


    @Override
    public void run() {
        Rect bounds = new Rect();//点击范围
        view.setEnabled(true);
        view.getHitRect(bounds);
        System.out.println("view bounds b4 = " + bounds);

        // Top and left move outward by subtracting, bottom and right by adding, e.g. hit rect
        // (10,10,50,50) with every extra at 5 becomes (5,5,55,55).
        bounds.top -= extraTop;
        bounds.bottom += extraBottom;
        bounds.left -= extraLeft;
        bounds.right += extraRight;
        System.out.println("view bounds = " + bounds);

        TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
        // Only a parent that is a View can hold a TouchDelegate; otherwise nothing is installed.
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).setTouchDelegate(touchDelegate);
        }
    }

}
