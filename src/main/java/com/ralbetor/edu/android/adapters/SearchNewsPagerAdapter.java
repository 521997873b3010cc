/*
 * Works like the news pager but for search results: each NewsView page receives the current
 * keyword when it is created. setKeyword pushes a new keyword to every page that already exists.
 * It then resets currentPosition so the next setPrimaryItem call loads the current page and its
 * neighbours again with that keyword.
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

public class SearchNewsPagerAdapter extends PagerAdapter {
    private Context context;
    private List<Pair<String,String>> items;

    private NewsView[] views;
    private int currentPosition = -1;
    /**
     * Null until setKeyword is first called, so pages created before then receive null.
     */
    private String keyword;

    public SearchNewsPagerAdapter(Context context, List<Pair<String,String>> items) {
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
        views[position] = new NewsView(context,items.get(position).first,items.get(position).second);
        // The keyword is applied before the page is added, so it is already set when
        // setPrimaryItem later asks the page to load.
        views[position].setKeyword(keyword);
        container.addView(views[position].getRootView());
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
            // Selecting page 0 of 3 calls page 0 with false and page 1 with true, and the
            // lower-bound check skips the missing page -1.
            views[currentPosition].onSelectedChanged(false);
            if (currentPosition > 0){
                views[currentPosition-1].onSelectedChanged(true);
            }
            if (currentPosition < views.length-1){
                views[currentPosition+1].onSelectedChanged(true);
            }
        }
    }

    /**
     * Pages not created yet get the keyword later through instantiateItem, so every page ends up
     * using the same value.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null){
                views[i].setKeyword(keyword);
            }
        }
        // forces the next setPrimaryItem call to load again
        currentPosition = -1;
    }
}
