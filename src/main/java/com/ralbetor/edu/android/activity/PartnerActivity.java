/*
 * Hosts a PartnerFragment under a toolbar titled with the partner-schools label. After recreation
 * it reuses the fragment found by its class-name tag; otherwise it creates a new one. Which
 * transaction call runs depends on isAdded(), and only the second branch supplies R.id.container
 * together with the tag that the lookup uses.
 */
package com.ralbetor.edu.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.fragment.PartnerFragment;

public class PartnerActivity extends BaseActivity {

    private PartnerFragment partnerFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partners);
        initToolbar("合作院校");
        FragmentManager manager = getSupportFragmentManager();
        // The tag lookup runs only when restoring, so a restored instance is reused and not joined
        // by a second one.
        if (savedInstanceState != null) {
            partnerFragment = (PartnerFragment) manager
                    .findFragmentByTag(PartnerFragment.class.getSimpleName());
        }
        if (partnerFragment == null) {
            partnerFragment = new PartnerFragment();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        if (partnerFragment.isAdded()) {
            transaction.show(partnerFragment).commit();
        } else {
            transaction.add(R.id.container, partnerFragment, PartnerFragment.class.getSimpleName()).commit();
        }
    }
}
