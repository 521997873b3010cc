/*
 * Shows the child entries of one menu item as tabs over a ViewPager. The "id" and "title" intent
 * extras identify the parent entry and give the toolbar text. loadSubNavs posts navType "4" with
 * navIds set to that id to "App.Nav.GetSubNav". On a success code handleResult rebuilds navItems
 * as (navId, title) pairs and only then calls initNavigator. initNavigator creates a
 * MaterialPagerAdapter in fixed mode "4", keeps all pages alive, and binds a CommonNavigator tab
 * strip to the pager.
 */
package com.ralbetor.edu.android.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.MaterialPagerAdapter;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuContentActivity extends BaseActivity {

    private MagicIndicator indicator;
    private ViewPager viewPager;
    private MaterialPagerAdapter pagerAdapter;
    /**
     * Each pair holds the sub-entry id and its tab label; both the pager adapter and the tab
     * adapter read this list.
     */
    private List<Pair<String, String>> navItems = new ArrayList<>();
    /**
     * The parent entry id from the intent, sent as navIds so the server returns its children.
     */
    private String navId;

    /**
     * One view per tab, stored by index as the navigator creates them.
     */
    private View[] tabViews;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_content);
        navId = getIntent().getStringExtra("id");
        // The toolbar text comes from the caller's extra rather than a string resource.
        initToolbar(getIntent().getStringExtra("title"));
        initViews();
        loadSubNavs();
    }

    private void initViews() {
        viewPager = findViewById(R.id.vp_pager);
        indicator = findViewById(R.id.mi_indicator);

    }

    private void initNavigator() {
        // Mode "4" matches the navType sent in loadSubNavs.
        pagerAdapter = new MaterialPagerAdapter(this, navItems, "4");
        // With the limit equal to the tab count, pages already created are never destroyed while
        // the user switches tabs.
        viewPager.setOffscreenPageLimit(navItems.size());
        viewPager.setAdapter(pagerAdapter);

        tabViews = new View[navItems.size()];

        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return navItems.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);

                SimplePagerTitleView titleView = new ColorTransitionPagerTitleView(context);
                titleView.setText(navItems.get(index).second);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                titleView.setGravity(Gravity.CENTER);
                // Worked example: 2 tabs on 720px give 360px each; 6 tabs give 720/4.5 = 160px, so
                // about four and a half tabs show at once.
                if (navItems.size() < 5) {
                    titleView.setWidth(getResources().getDisplayMetrics().widthPixels / navItems.size());
                } else {
                    titleView.setWidth((int) (getResources().getDisplayMetrics().widthPixels / 4.5));
                }
                titleView.setNormalColor(getResources().getColor(R.color.label_color));
                titleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                // index is final, so each listener remembers its own tab position.
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(index);
                    }
                });

                // The badge wrapper holds no badge; only its anchor rules and the inner title view
                // are set.
                badgePagerTitleView.setBadgeView(null);
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, UIUtil.dip2px(context, 2)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, 0));
                badgePagerTitleView.setInnerPagerTitleView(titleView);
                badgePagerTitleView.setAutoCancelBadge(false);
                tabViews[index] = badgePagerTitleView;
                return badgePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                // At density 2.0 the formula 2 * (0.5 + density) gives 5px, and the radius is 2
                // after integer division.
                int height = (int) (2 * (0.5 + getResources().getDisplayMetrics().density));
                indicator.setLineHeight(height);
                indicator.setRoundRadius(height / 2);
                indicator.setColors(getResources().getColor(R.color.colorPrimary));
                return indicator;
            }
        });

        indicator.setNavigator(navigator);
        // Binding keeps the tab highlight and the indicator line in step with pager swipes.
        ViewPagerHelper.bind(indicator, viewPager);
    }


    private void loadSubNavs() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new HashMap<>();
                // navType is always "4" here.
                params.put("navType", "4");
                params.put("navIds", navId);
                return NetUtil.httpPost(MenuContentActivity.this,
                        "App.Nav.GetSubNav",
                        params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                hideLoading();
                // An empty body skips parsing and leads straight to the network-failure toast.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            // The old tabs are dropped only once a success code is confirmed.
                            navItems.clear();
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray navs = data.optJSONArray("nav");
                            for (int i = 0; i < navs.length(); i++) {
                                JSONObject item = navs.getJSONObject(i);
                                // Every entry must carry navId and title; a missing one throws,
                                // the catch logs it, and the network-failure toast follows.
                                navItems.add(new Pair<>(
                                        item.getString("navId"),
                                        item.getString("title")
                                ));
                            }
                            // Runs only after the list is complete, because tab count, widths and
                            // the tabViews size are read inside.
                            initNavigator();
                        } else {
                            showToast(jsonObject.getString("msg"));
                        }
                        // Both success and server-message paths return here, so the
                        // network-failure toast is left for empty or unparsable responses.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
