/*
 * Shows two course lists as swipeable pages under a two-tab strip. onCreate fills pageViews, and
 * initPager then wires both the MagicIndicator navigator and the ViewPager to that array. The
 * navigator turns each page's title into a tab, and CourseAdapter mounts each page's root view and
 * tells the pages which one is current.
 */
package com.ralbetor.edu.android.activity;

import android.content.Context;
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
import com.ralbetor.edu.android.views.CourseBookView;
import com.ralbetor.edu.android.views.CourseView;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class CourseActivity extends BaseActivity {

    private ViewPager viewPager;
    private MagicIndicator magicIndicator;
    /**
     * Shared by the tab adapter and CourseAdapter. Index i is both tab i and page i.
     */
    private BaseView[] pageViews = new BaseView[2];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);
        setTitleRes(R.string.title_course);

        pageViews[0] = new CourseView(this, "已开通课程");
        pageViews[1] = new CourseBookView(this, "已预约直播课");
        // Must follow the two assignments above, because building the tabs and pages reads
        // pageViews by position.
        initPager();
    }

    private void initPager() {
        viewPager = findViewById(R.id.vp_course);
        // There are only two pages, so a limit of 2 keeps both attached whichever one is selected.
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
                // Each tab takes half the screen width, so the two tabs span it exactly; a 1080 px
                // display gives 540 px per tab.
                colorTransitionPagerTitleView.setWidth(getResources().getDisplayMetrics().widthPixels / 2);
                colorTransitionPagerTitleView.setNormalColor(getResources().getColor(R.color.label_color));
                colorTransitionPagerTitleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                colorTransitionPagerTitleView.setOnClickListener(view -> selectTab(position, view));
                return colorTransitionPagerTitleView;
            }

            private void selectTab(int position, View view) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public int getCount() {
                // Fixed at 2 to match pageViews. Adding a page means changing the array size and
                // both getCount methods together, or a position would index past the array.
                return 2;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(getResources().getColor(R.color.colorPrimary));
                // Radius and height are given in pixels, so multiplying by density makes them 2 dp
                // and 4 dp; at density 3.0 that is 6 px and 12 px.
                indicator.setRoundRadius(getResources().getDisplayMetrics().density * 2);
                indicator.setLineHeight(getResources().getDisplayMetrics().density * 4);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                return indicator;
            }
        };

        commonNavigator.setAdapter(navigatorAdapter);
        magicIndicator.setNavigator(commonNavigator);
        // Forwards the pager's scroll and selection events to the indicator so the title colours
        // and underline follow swipes and tab clicks.
        ViewPagerHelper.bind(magicIndicator, viewPager);
        viewPager.setAdapter(new CourseAdapter());
    }

    class CourseAdapter extends PagerAdapter {

        /**
         * Starts at -1, which no real position equals, so the first setPrimaryItem call always
         * notifies the pages.
         */
        private int currentPosition = -1;

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Returns the page's own root view rather than a new one, and that view is also the
            // key object that isViewFromObject compares against.
            View rootView = pageViews[position].getRootView();
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // ViewPager can call this many times for the same page, so this guard makes the page
            // callbacks run once per change of page.
            if (position == currentPosition) {
                return;
            }
            currentPosition = position;
            // The newly current page gets false and each existing neighbour gets true. The bounds
            // checks skip the missing neighbour at either end, so with two pages exactly one
            // neighbour is told.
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
