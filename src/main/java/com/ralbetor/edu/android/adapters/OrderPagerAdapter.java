/*
 * Gives a ViewPager three fixed order pages, one per title, each an OrderView created with its
 * page index. When the selection changes, setPrimaryItem tells the current page and its neighbours
 * to load. refreshPages lets the host deactivate every created page and then reload that same
 * window around the current page.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetor.edu.android.views.OrderView;

public class OrderPagerAdapter extends PagerAdapter {
    private Context context;

    /**
     * The tab order is fixed here, and position i both picks the title and is the index given to
     * OrderView.
     */
    private static final String[] titles = {"全部","待付款","待发货"};
    /**
     * Both the page count and the size of the views array come from this value.
     */
    private static final int titleCount = titles.length;
    private OrderView[] views;
    private int currentPosition = -1;

    public OrderPagerAdapter(Context context){
        this.context = context;
        views = new OrderView[titleCount];
    }

    @Override
    public int getCount() {
        return titleCount;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        views[position] = new OrderView(context,position);
        // The title is set right after creation and before the page's root view is added to the
        // container.
        views[position].setTitle(titles[position]);
        container.addView(views[position].getRootView());
        return views[position].getRootView();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the root view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // load the page that became current, then its neighbours
        if (position != currentPosition){
            currentPosition = position;
            // With three pages, selecting page 0 calls page 0 with false and page 1 with true.
            // Selecting page 1 calls page 1 with false and pages 0 and 2 with true.
            views[currentPosition].onSelectedChanged(false);
            if (currentPosition > 0){
                views[currentPosition-1].onSelectedChanged(true);
            }
            if (currentPosition < views.length-1){
                views[currentPosition+1].onSelectedChanged(true);
            }
        }
    }

    // resets every page and reloads the current one and its neighbours
    public void refreshPages() {
        // Every created page is deactivated. refreshData is then called with false only for the
        // current page and with true for the pages just before and after it. For example, with
        // page 2 current, page 2 gets false and page 1 gets true, and no page 3 exists for the
        // check to match.
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].deactivate();
            }
            if (i == currentPosition){
                views[i].refreshData(false);
            }
            if (i == currentPosition-1){
                views[i].refreshData(true);
            }
            if (i == currentPosition+1){
                views[i].refreshData(true);
            }
        }
    }
}
