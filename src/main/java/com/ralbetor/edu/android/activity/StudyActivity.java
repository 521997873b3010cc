/*
 * Shows two StudyView pages in a ViewPager below a MagicIndicator tab strip. Each tab takes its
 * title from the matching page, and tapping a tab switches the pager. ViewPagerHelper keeps the
 * strip and the pager in step. The adapter reuses each page's existing root view instead of
 * building new ones. When the primary page changes, the adapter calls onSelectedChanged on that
 * page and on its neighbours.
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
import com.ralbetor.edu.android.views.StudyView;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class StudyActivity extends BaseActivity {
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Fixed pair of pages shared by the tab adapter and the pager adapter. Both index into it, so
     * its size must match the tab count of 2.
     */
    private BaseView[] pages = new BaseView[2];


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        setTitleRes(R.string.title_course);
        pages[0] = new StudyView(this, "收藏席卷", 0);
        pages[1] = new StudyView(this, "练习历史", 1);
        initViews();
    }

    private void initViews() {
        viewPager = findViewById(R.id.vp_study);
        // A limit of 2 covers every other page when there are only two, so neither page is
        // destroyed while the pager is shown.
        viewPager.setOffscreenPageLimit(2);
        magicIndicator = findViewById(R.id.mi_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // This count is hardcoded and must match pages.length, or getTitleView indexes out
                // of bounds.
                return 2;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int i) {
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(pages[i].getTitle());
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                simplePagerTitleView.setGravity(Gravity.CENTER);
                // Each title takes half the screen width, so the two tabs fill the strip.
                simplePagerTitleView.setWidth(getResources().getDisplayMetrics().widthPixels / 2);
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.label_color));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                simplePagerTitleView.setOnClickListener(view -> selectPage(i, view));
                return simplePagerTitleView;
            }

            private void selectPage(int i, View view) {
                viewPager.setCurrentItem(i);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(getResources().getColor(R.color.colorPrimary));
                // Sizes are in dp multiplied by density; at density 3 the radius is 6px and the
                // line is 12px high.
                indicator.setRoundRadius(2 * getResources().getDisplayMetrics().density);
                indicator.setLineHeight(4 * getResources().getDisplayMetrics().density);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Forwards pager scroll and selection events to the indicator, so the highlighted tab
        // follows swipes.
        ViewPagerHelper.bind(magicIndicator, viewPager);
        viewPager.setAdapter(new StudyAdapter());
    }

    class StudyAdapter extends PagerAdapter {
        /**
         * Last position notified by setPrimaryItem. It starts at -1 so the first call always
         * differs and triggers notification.
         */
        private int currentPosition = -1;

        @Override
        public int getCount() {
            return pages.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Returns the page's long-lived root view, so the same view object is added again
            // after removal rather than rebuilt.
            View view = pages[position].getRootView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // The object returned by instantiateItem is the view itself, so identity is the test.
            return view == o;
        }

        // When the primary page changes, notify it and its neighbouring pages
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // setPrimaryItem can be called many times for the same position, so this guard
            // notifies only on an actual change. For example, moving to page 1 calls pages[1] with
            // false and pages[0] with true.
            if (position != currentPosition) {
                currentPosition = position;
                pages[currentPosition].onSelectedChanged(false);
                if (position > 0) {
                    pages[position - 1].onSelectedChanged(true);
                }
                if (position < pages.length - 1) {
                    pages[position + 1].onSelectedChanged(true);
                }
            }
        }
    }

}
