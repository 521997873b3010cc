/*
 * Hosts a single SearchFragment in R.id.container. After a recreation it looks the fragment up by
 * the "SEARCH" tag, so the restored instance is reused and a second one is not created.
 */
package com.ralbetor.edu.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.fragment.SearchFragment;

public class SearchActivity extends BaseActivity {
    private SearchFragment searchFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState != null)
            searchFragment = (SearchFragment) fm.findFragmentByTag("SEARCH");

        if (searchFragment == null) {
            searchFragment = new SearchFragment();
        }

        FragmentTransaction transaction = fm.beginTransaction();
        // The result of searchFragment.isAdded() picks between two transactions; only the second adds
        // the fragment under the tag the lookup above relies on.
        if (searchFragment.isAdded())
            transaction.show(searchFragment).commit();
        else
            transaction.add(R.id.container, searchFragment, "SEARCH").commit();
    }
}
