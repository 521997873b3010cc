/*
 * Shows three student lists as swipeable pages under a tab indicator. Each page is a StudentView
 * built from its page index and the name/phone filter read from the launching intent. With no
 * filter, a toolbar button opens OAQueryActivity, and its result starts a fresh copy of this
 * screen that carries the filter extras and hides that button. The pager adapter fills
 * studentViews, and when a page becomes primary it asks that page and its neighbours to load. A
 * broadcast sent after a follow-up is saved reloads the first page.
 */
package com.ralbetor.edu.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.views.StudentView;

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

public class MyStudentActivity extends BaseActivity {

    private ViewPager viewPager;
    private StudentPagerAdapter pagerAdapter;
    private MagicIndicator magicIndicator;
    /**
     * Page last made primary. Starting at -1 means the first setPrimaryItem call always counts as
     * a change and triggers loading.
     */
    private int currentPage = -1;
    private String queryName;
    private String queryPhone;
    /**
     * The number of tab labels sets the page count, the tab width and the size of studentViews, so
     * adding a title adds a page.
     */
    private String[] titles = new String[]{"潜在学生管理", "德立学生管理", "入学注册"};
    /**
     * Filled lazily by instantiateItem. An entry stays null until the pager creates its page, and
     * both setPrimaryItem and the receiver index into this array.
     */
    private StudentView[] studentViews = new StudentView[titles.length];

    /**
     * Registered in onCreate for the follow_update action that OAFollowActivity broadcasts after a
     * successful save. It reloads page 0, which the pager must already have instantiated.
     */
    BroadcastReceiver followReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            studentViews[0].refreshData(true);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reopen this screen filtered by the query returned from OAQueryActivity
        if (requestCode == 677 && resultCode == RESULT_OK) {
            // The current instance stays in place; the new one reads name and phone from the
            // copied extras in onCreate. Request code 677 pairs with the startActivityForResult
            // call in onQueryClick.
            Intent intent = new Intent(this, MyStudentActivity.class);
            intent.putExtras(data);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered when the activity is destroyed, pairing with the single registerReceiver
        // call in onCreate.
        unregisterReceiver(followReceiver);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_student);
        setTitleRes(R.string.title_my_student);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralbetor.edu.android.oa.follow_update");
        registerReceiver(followReceiver, intentFilter);
        // Either extra may be null. Both are passed on as the filter to setupTabs and to every
        // StudentView.
        queryName = getIntent().getStringExtra("name");
        queryPhone = getIntent().getStringExtra("phone");
        setupTabs();
    }

    private void setupTabs() {
        // The query button appears only on an unfiltered screen, so a filtered copy started from
        // onActivityResult offers no further query.
        if (TextUtils.isEmpty(queryName) && TextUtils.isEmpty(queryPhone)) {
            TextView queryButton = findViewById(R.id.toolbar_right_title);
            queryButton.setVisibility(View.VISIBLE);
            queryButton.setText("查询");
            queryButton.setTextColor(Color.parseColor("#bbffffff"));
            queryButton.setOnClickListener(this::onQueryClick);
        }
        viewPager = findViewById(R.id.vp_pager);
        magicIndicator = findViewById(R.id.mi_indicator);
        pagerAdapter = new StudentPagerAdapter();
        // With the limit equal to the page count, every page stays attached once created, so
        // swiping does not tear down entries in studentViews.
        viewPager.setOffscreenPageLimit(titles.length);
        viewPager.setAdapter(pagerAdapter);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // Builds one badge-wrapped, colour-fading title per page, plus a single line indicator
        // under the selected tab.
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(titles[index]);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                simplePagerTitleView.setGravity(Gravity.CENTER);
                // Tabs split the screen width evenly. On a 1080 px wide display, each of the three
                // titles is 360 px wide.
                simplePagerTitleView.setWidth(getResources().getDisplayMetrics().widthPixels / titles.length);
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.label_color));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                // Tapping a title only moves the pager; the indicator follows through the
                // ViewPagerHelper.bind call below.
                simplePagerTitleView.setOnClickListener(v -> selectPage(index, v));
                // The wrapper starts with no badge view. The anchor rules place any badge at the
                // right of the title text and at its top, 2 dp to the side.
                badgePagerTitleView.setBadgeView(null);
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, UIUtil.dip2px(context, 2)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, 0));
                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
                badgePagerTitleView.setAutoCancelBadge(false);
                return badgePagerTitleView;
            }

            private void selectPage(int index, View v) {
                viewPager.setCurrentItem(index);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                // Line height in pixels comes from display density. At density 3.0 this is (int)(2
                // * 3.5) = 7, and integer division gives a corner radius of 3.
                int height = (int) (2 * (getResources().getDisplayMetrics().density + 0.5));
                indicator.setLineHeight(height);
                indicator.setRoundRadius(height / 2);
                indicator.setColors(getResources().getColor(R.color.colorPrimary));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Binding forwards pager scroll and selection events to the indicator, so the highlighted
        // tab and the shown page stay in step.
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    private void onQueryClick(View v) {
        Intent intent = new Intent(this, OAQueryActivity.class);
        intent.putExtra("title", getString(R.string.title_my_student));
        // 677 is the request code that onActivityResult checks before relaunching with the
        // returned filter.
        startActivityForResult(intent, 677);
    }

    /**
     * Each page object is the StudentView's content view itself, so isViewFromObject can compare
     * by identity.
     */
    class StudentPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each time the pager creates this position, a new StudentView replaces the array
            // entry. It receives the current filter before its view is added to the container.
            studentViews[position] = new StudentView(MyStudentActivity.this, position);
            studentViews[position].setFilter(queryName, queryPhone);
            container.addView(studentViews[position].getRootView());
            return studentViews[position].getRootView();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Runs on every layout pass, and the currentPage check limits loading to real page
            // changes. The new page loads with false and its neighbours with true. For example, on
            // position 1 of 3, page 1 gets loadData(false) while pages 0 and 2 get loadData(true).
            if (position != currentPage) {
                currentPage = position;
                studentViews[currentPage].onSelectedChanged(false);
                // Bounds checks skip the missing neighbour at either end, so page 0 preloads only
                // page 1.
                if (position > 0) {
                    studentViews[position - 1].onSelectedChanged(true);
                }
                if (position < studentViews.length - 1) {
                    studentViews[position + 1].onSelectedChanged(true);
                }
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

}
