/*
 * Feeds a ViewPager with one PartnerView page per item pair. Both pair values go to the page, and
 * the second is also the tab title. Pages are built on demand and stored by position.
 * setPrimaryItem tells the current page and its neighbours to load, relying on those neighbours
 * already being in the array.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetor.edu.android.views.PartnerView;

import java.util.List;

public class PartnerPagerAdapter extends PagerAdapter {
    private Context context;
    private List<Pair<String,String>> items;

    /**
     * A slot stays null until the pager instantiates that page, and it keeps the last PartnerView
     * built for that position.
     */
    private PartnerView[] views;
    /**
     * Starts at -1 so the first setPrimaryItem call always takes the loading branch.
     */
    private int currentPosition = -1;

    public PartnerPagerAdapter(Context context, List<Pair<String,String>> items) {
        this.context = context;
        this.items = items;
        views = new PartnerView[items.size()];
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new PartnerView replaces any earlier one at this position each time the page is
        // created.
        views[position] = new PartnerView(context,items.get(position).first,items.get(position).second);
        container.addView(views[position].getRootView());
        // Returns the root view as the page key, which matches the identity check in
        // isViewFromObject.
        return views[position].getRootView();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).second;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // load the page that became current, then its neighbours
        if (position != currentPosition){
            currentPosition = position;
            // With 4 pages and page 3 selected, page 3 gets false and only page 2 gets true,
            // because no later page exists.
            views[currentPosition].onSelectedChanged(false);
            if (currentPosition > 0){
                views[currentPosition-1].onSelectedChanged(true);
            }
            if (currentPosition < views.length-1){
                views[currentPosition+1].onSelectedChanged(true);
            }
        }
    }

}
