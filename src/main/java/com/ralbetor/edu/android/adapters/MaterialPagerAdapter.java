/*
 * Feeds a ViewPager with one MaterialView page per tab pair, using each pair's second value as the
 * page title. Pages are created lazily in instantiateItem and stored by position in the views
 * array. setPrimaryItem uses that array to tell the current page and its two neighbours that the
 * selection changed. refreshView scrolls one stored page back to the top.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetor.edu.android.views.MaterialView;

import java.util.List;

public class MaterialPagerAdapter extends PagerAdapter {

    /**
     * Has one slot per tab and is filled only when ViewPager instantiates that position. A slot
     * stays null until then and still holds the old MaterialView after the page is destroyed.
     */
    private MaterialView[] views;
    private Context context;
    private List<Pair<String, String>> tabs;
    /**
     * Starts at -1 so the first setPrimaryItem call always counts as a change.
     */
    private int currentPosition = -1;
    private String type;

    public MaterialPagerAdapter(Context context, List<Pair<String, String>> tabs, String type) {
        this.context = context;
        this.tabs = tabs;
        this.type = type;
        views = new MaterialView[tabs.size()];
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public @NonNull
    Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new MaterialView is built each time, overwriting the slot. Both values of the tab pair
        // and the adapter's type are passed to it.
        views[position] = new MaterialView(context, tabs.get(position).first, tabs.get(position).second, type);
        container.addView(views[position].getRootView());
        return views[position].getRootView();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only the view is detached. The MaterialView stays in its slot for setPrimaryItem and
        // refreshView.
        container.removeView((View) object);
    }

    @Override
    public @Nullable
    CharSequence getPageTitle(int position) {
        return tabs.get(position).second;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page's root view itself, so a simple identity check matches
        // it.
        return view == object;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // ViewPager calls this repeatedly, so the check acts only when the primary page actually
        // changes.
        if (position != currentPosition) {
            currentPosition = position;
            // The new page gets false and its immediate neighbours get true. The neighbour slots
            // must already be filled, because a null slot throws here.
            views[currentPosition].onSelectedChanged(false);
            if (position > 0) {
                views[position - 1].onSelectedChanged(true);
            }
            if (position < views.length - 1) {
                views[position + 1].onSelectedChanged(true);
            }
        }
    }

    public void refreshView(int position) {
        // The position must already have been instantiated, or its slot is null and this throws
        // NullPointerException.
        views[position].scrollToTop();
    }
}
