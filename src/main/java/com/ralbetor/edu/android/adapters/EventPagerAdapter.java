/*
 * Gives a ViewPager one EventView page for each pair, with the pair's second value as the tab
 * title, and tells pages when the current page changes. Pages are kept in an array indexed by
 * position, so setPrimaryItem can reach the current page and its neighbours. The array size is
 * fixed by the entry count at construction.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetor.edu.android.views.EventView;

import java.util.List;

public class EventPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Pair<String, String>> entries;
    /**
     * -1 matches no page, so the first setPrimaryItem call always runs the notifications.
     */
    private int currentPosition = -1;
    private EventView[] views;

    public EventPagerAdapter(Context context, List<Pair<String, String>> entries) {
        this.context = context;
        this.entries = entries;
        // Sized once, so the entries list must keep the same size after construction.
        views = new EventView[entries.size()];
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A plain identity check is enough because instantiateItem returns the page's root view as
        // its key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new EventView replaces any earlier one at this index, e.g. when a destroyed page is
        // scrolled back into range.
        views[position] = new EventView(context, entries.get(position).first, entries.get(position).second);
        container.addView(views[position].getRootView());
        return views[position].getRootView();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only the view is removed; the array slot keeps the old EventView until the position is
        // instantiated again.
        container.removeView(((View) object));
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return entries.get(position).second;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // ViewPager may call this again for the page that is already current; the guard sends the
        // notifications once per change.
        if (position == currentPosition) {
            return;
        }
        currentPosition = position;
        // The current page gets false and each existing neighbour gets true: selecting page 2 of 5
        // passes false to views[2] and true to views[1] and views[3]; page 0 has no left
        // neighbour.
        views[currentPosition].onSelectedChanged(false);
        if (position > 0) {
            views[position - 1].onSelectedChanged(true);
        }
        if (position < views.length - 1) {
            views[position + 1].onSelectedChanged(true);
        }
    }
}
