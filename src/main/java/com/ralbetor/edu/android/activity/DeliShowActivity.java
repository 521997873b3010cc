/*
 * Presents two BaseView pages, a ShowPicView and a ShowVideoView, behind a two-tab strip on a
 * toolbar screen. The CommonNavigator adapter turns the page titles into fixed-width tabs whose
 * clicks move the ViewPager. ShowAdapter mounts each page's root view and reports the current page
 * to the pages, and ViewPagerHelper keeps the tab colours and underline in step with swiping.
 */
package com.ralbetor.edu.android.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.views.BaseView;
import com.ralbetor.edu.android.views.ShowPicView;
import com.ralbetor.edu.android.views.ShowVideoView;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class DeliShowActivity extends BaseActivity {

    private ViewPager viewPager;
    private MagicIndicator magicIndicator;
    private BaseView[] pageViews = new BaseView[2];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deli_show);

        // Both entries must exist before initPager runs, because tab titles and page views are
        // read straight from this array by position.
        pageViews[0] = new ShowPicView(this, "相册展示");
        pageViews[1] = new ShowVideoView(this, "视频展示");
        initToolbar(null);
        initPager();
    }

    private void initPager() {
        viewPager = findViewById(R.id.vp_show);
        // With two pages, an offscreen limit of 2 keeps both pages attached for either selection.
        viewPager.setOffscreenPageLimit(2);
        magicIndicator = findViewById(R.id.mi_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        CommonNavigatorAdapter navigatorAdapter = new CommonNavigatorAdapter() {
            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                SimplePagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setText(pageViews[position].getTitle());
                colorTransitionPagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                colorTransitionPagerTitleView.setGravity(Gravity.CENTER);
                // Each tab is a fixed 90 dp, converted to pixels by density and truncated by the
                // cast; at density 2.75 this gives 247.5, stored as 247 px.
                colorTransitionPagerTitleView.setWidth((int) (90 * getResources().getDisplayMetrics().density));
                colorTransitionPagerTitleView.setNormalColor(Color.parseColor("#88ffffff"));
                colorTransitionPagerTitleView.setSelectedColor(getResources().getColor(R.color.white));
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the pager is moved here; the highlighted title follows from the
                        // ViewPagerHelper binding.
                        viewPager.setCurrentItem(position);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(getResources().getColor(R.color.white));
                indicator.setRoundRadius(getResources().getDisplayMetrics().density * 2);
                indicator.setLineHeight(getResources().getDisplayMetrics().density * 4);
                // The wrap-content mode is passed to LinePagerIndicator unchanged, while the radius
                // and line height above come to 2 dp and 4 dp through density.
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                return indicator;
            }

            @Override
            public int getCount() {
                // Must stay equal to pageViews.length and to ShowAdapter.getCount, or the tabs and
                // the pages will disagree on positions.
                return 2;
            }
        };

        commonNavigator.setAdapter(navigatorAdapter);
        magicIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(magicIndicator, viewPager);
        viewPager.setAdapter(new ShowAdapter());
    }

    class ShowAdapter extends PagerAdapter {

        /**
         * -1 matches no page, so the first primary-item callback always runs the notifications.
         */
        private int currentPosition = -1;

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page keeps one root view, and that view is returned as the page key, which is
            // why isViewFromObject is an identity check.
            View rootView = pageViews[position].getRootView();
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removing the view is what lets instantiateItem add the same object again later
            // without it still having a parent.
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Skips repeat calls for the page already recorded, since ViewPager may report the
            // same primary page many times.
            if (position == currentPosition) {
                return;
            }
            currentPosition = position;
            // The current page gets false and its neighbours get true. For position 0 only page 1
            // is told true, and for position 1 only page 0.
            pageViews[currentPosition].onSelectedChanged(false);

            if (position > 0) {
                pageViews[position - 1].onSelectedChanged(true);
            }
            if (position < pageViews.length - 1) {
                pageViews[position + 1].onSelectedChanged(true);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }
}
