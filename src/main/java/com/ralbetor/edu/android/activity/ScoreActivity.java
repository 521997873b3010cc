/*
 * Hosts two swipeable pages, a ScoreView and a MallView, in a ViewPager with a MagicIndicator tab
 * strip, plus an options menu that opens the score-history and mall-history screens. The pages
 * array supplies the tab count, the tab titles and the pager contents, so the navigator adapter
 * and ScoreAdapter stay in step through it. initPager binds the indicator to the pager before
 * setting the pager adapter. ScoreAdapter reuses each page's existing root view and tells the
 * pages when the reported position changes.
 */
package com.ralbetor.edu.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.views.BaseView;
import com.ralbetor.edu.android.views.MallView;
import com.ralbetor.edu.android.views.ScoreView;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class ScoreActivity extends BaseActivity {

    private MagicIndicator indicator;
    private ViewPager viewPager;
    /**
     * Fixed at two entries. The page objects live as long as the activity, and their root views
     * are re-added whenever the pager instantiates a position.
     */
    private BaseView[] pages = new BaseView[2];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        // The order of assignment here fixes the tab order; these must be filled before initPager
        // reads them.
        pages[0] = new ScoreView(this, "我的积分");
        pages[1] = new MallView(this, "积分商城");

        initToolbar(null);
        initPager();
    }

    private void initPager() {
        viewPager = findViewById(R.id.vp_task);
        // With only two pages, a limit of 2 keeps both page views attached once they are created.
        viewPager.setOffscreenPageLimit(2);
        indicator = findViewById(R.id.mi_indicator);

        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                // Title colours blend between the translucent white and solid white set below as
                // the pager scrolls between tabs.
                SimplePagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setText(pages[position].getTitle());
                colorTransitionPagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                colorTransitionPagerTitleView.setGravity(Gravity.CENTER);
                // Fixed 80dp width, e.g. 160px at density 2; the cast truncates rather than
                // rounds.
                colorTransitionPagerTitleView.setWidth((int) (80 * getResources().getDisplayMetrics().density));
                colorTransitionPagerTitleView.setNormalColor(Color.parseColor("#88ffffff"));
                colorTransitionPagerTitleView.setSelectedColor(getResources().getColor(R.color.white));
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured as final, so each tab jumps the pager to its own
                        // index.
                        viewPager.setCurrentItem(position);
                    }
                });
                return colorTransitionPagerTitleView;

            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(getResources().getColor(R.color.white));
                indicator.setRoundRadius(2 * getResources().getDisplayMetrics().density);
                indicator.setLineHeight(4 * getResources().getDisplayMetrics().density);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                return indicator;
            }
        });
        indicator.setNavigator(navigator);
        // Binding forwards the pager's scroll and selection events to the indicator, so the tab
        // highlight follows swipes.
        ViewPagerHelper.bind(indicator, viewPager);

        viewPager.setAdapter(new ScoreAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task, menu);
        // Relies on R.menu.menu_task having a submenu at item 0 with at least two entries: the
        // first opens score history, the second mall history.
        menu.getItem(0).getSubMenu().getItem(0).setOnMenuItemClickListener(scoreHisListener);
        menu.getItem(0).getSubMenu().getItem(1).setOnMenuItemClickListener(mallHisListener);
        return true;
    }

    class ScoreAdapter extends PagerAdapter {
        /**
         * Starts at -1 so the first position reported always triggers the notifications below.
         */
        private int selectedPosition = -1;

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page's own root view is returned as the key, and isViewFromObject matches it by
            // identity.
            View view = pages[position].getRootView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Detaches only the view; the page object keeps it, so instantiateItem can add it
            // again later.
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // When the position changes, the page at that position receives
            // onSelectedChanged(false) and each neighbour that exists receives true. For example,
            // position 0 of 2 notifies pages[0] with false and pages[1] with true, and repeated
            // calls for the same position do nothing.
            if (position != selectedPosition) {
                selectedPosition = position;
                pages[selectedPosition].onSelectedChanged(false);
                if (position > 0) {
                    pages[position - 1].onSelectedChanged(true);
                }
                if (position < pages.length - 1) {
                    pages[position + 1].onSelectedChanged(true);
                }
            }
        }
    }

    /**
     * Field initialisers run at construction, so both listeners exist before onCreateOptionsMenu
     * attaches them.
     */
    MenuItem.OnMenuItemClickListener scoreHisListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent = new Intent(ScoreActivity.this, ScoreHisActivity.class);
            startActivity(intent);
            return true;
        }
    };

    MenuItem.OnMenuItemClickListener mallHisListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent = new Intent(ScoreActivity.this, MallHisActivity.class);
            startActivity(intent);
            return true;
        }
    };
}
