/*
 * Shows the user's orders as swipeable tabs: a ViewPager backed by OrderPagerAdapter, with a
 * MagicIndicator strip whose titles are badge-capable views sized to share the screen width.
 * onCreate builds the pager and strip, then registers a receiver for the order-changed broadcast;
 * when it fires, the adapter's refreshPages is called so changes made elsewhere show up. The
 * receiver is unregistered in onDestroy, also when the screen is recreated, as on a rotation.
 */
package com.ralbetor.edu.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.OrderPagerAdapter;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgeAnchor;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgeRule;

public class OrderListActivity extends BaseActivity {

    private ViewPager viewPager;
    private MagicIndicator indicator;
    private OrderPagerAdapter pagerAdapter;
    private View[] tabViews;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        setTitleRes(R.string.title_my_order);

        setupIndicator();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralbetor.edu.android.order_changed");
        // Registered in onCreate so broadcasts sent from OrderDetailActivity arrive while this
        // list sits underneath it.
        registerReceiver(orderChangedReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paused or stopped still receives broadcasts; the receiver is released with the screen,
        // pairing with the registration in onCreate.
        unregisterReceiver(orderChangedReceiver);
    }

    private BroadcastReceiver orderChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ralbetor.edu.android.order_changed")) {
                pagerAdapter.refreshPages();
            }
        }
    };

    private void setupIndicator() {
        viewPager = (ViewPager) findViewById(R.id.vp_pager);
        indicator = (MagicIndicator) findViewById(R.id.mi_indicator);
        pagerAdapter = new OrderPagerAdapter(this);
        // The limit equals the page count, so every page stays alive instead of being rebuilt as
        // the user swipes.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);

        // One slot per page, filled by getTitleView at its index.
        tabViews = new View[pagerAdapter.getCount()];

        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return pagerAdapter.getCount();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView badgeView = new BadgePagerTitleView(context);
                SimplePagerTitleView titleView = new ColorTransitionPagerTitleView(context);
                titleView.setText(pagerAdapter.getPageTitle(index));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                titleView.setGravity(Gravity.CENTER);
                // Splits the screen evenly: 1080 px across 4 pages gives each tab 270 px.
                titleView.setWidth(getResources().getDisplayMetrics().widthPixels / pagerAdapter.getCount());
                titleView.setNormalColor(getResources().getColor(R.color.label_color));
                titleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Smooth scrolling only to an adjacent tab; farther jumps switch
                        // instantly.
                        viewPager.setCurrentItem(index
                                , Math.abs(index - viewPager.getCurrentItem()) == 1);
                    }
                });

                // No badge is shown yet; the rules below place any later badge at the content's
                // top right, 2 dp to the right.
                badgeView.setBadgeView(null);
                badgeView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, UIUtil.dip2px(context, 2)));
                badgeView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, 0));
                badgeView.setInnerPagerTitleView(titleView);
                badgeView.setAutoCancelBadge(false);

                tabViews[index] = badgeView;
                return badgeView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                // Line height is (density + 0.5) × 2 truncated: density 3.0 gives 7 px and a
                // radius of 3, density 2.0 gives 5 px and a radius of 2.
                int height = (int) ((getResources().getDisplayMetrics().density + .5) * 2);
                indicator.setLineHeight(height);
                indicator.setRoundRadius(height / 2);
                indicator.setColors(getResources().getColor(R.color.colorPrimary));
                return indicator;
            }
        });
        indicator.setNavigator(navigator);
        // Keeps the strip's selection and scrolling in step with the pager.
        ViewPagerHelper.bind(indicator, viewPager);
    }
}
