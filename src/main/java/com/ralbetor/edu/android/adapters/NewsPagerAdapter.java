/*
 * Supplies a ViewPager with one NewsView page per item pair. Both values of each pair go to the
 * page, and the second value is also the tab title. Pages are built only when the pager asks for
 * them and are stored by position in the views array. setPrimaryItem reads that array to tell the
 * current page and its direct neighbours to load, so it relies on the pager having already created
 * those neighbours.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetor.edu.android.views.NewsView;

import java.util.List;

public class NewsPagerAdapter extends PagerAdapter {
    private Context context;
    private List<Pair<String,String>> items;

    /**
     * Indexed by page position. A slot stays null until the pager first instantiates that page,
     * and a destroyed page's slot still points at its old NewsView.
     */
    private NewsView[] views;
    /**
     * -1 matches no page, so the first setPrimaryItem call always goes into the loading branch.
     */
    private int currentPosition = -1;

    public NewsPagerAdapter(Context context, List<Pair<String,String>> items) {
        this.context = context;
        this.items = items;
        views = new NewsView[items.size()];
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each call builds a new NewsView and overwrites the slot, so a page that is re-created
        // after being destroyed does not reuse the earlier instance.
        views[position] = new NewsView(context,items.get(position).first,items.get(position).second);
        container.addView(views[position].getRootView());
        // The root view itself is the key object. That is why isViewFromObject compares by
        // identity and destroyItem can cast the object straight to View.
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
            // The current page is called with false and each existing neighbour with true. For
            // example, selecting page 2 of 5 calls page 2 with false and pages 1 and 3 with true,
            // while page 0 calls only page 1.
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
