/*
 * Shows a tab strip over a ViewPager, with the tabs fetched from the "App.Nav.GetNav" endpoint.
 * The "mode" intent extra chooses the title and is sent as navType. onCreate reads mode and finds
 * the views, then loadNavs requests the tab list. On success handleResult fills navItems with (id,
 * label) pairs and then calls initNavigator, which builds the pager adapter and the tab navigator
 * from that list. Both adapters read navItems, so it has to be complete before initNavigator runs.
 * The top button asks pagerAdapter to refresh the page currently shown.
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
import android.widget.ImageView;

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

public class MaterialActivity extends BaseActivity {

    private MagicIndicator indicator;
    private ViewPager viewPager;
    private MaterialPagerAdapter pagerAdapter;
    /**
     * Each pair holds the id first and the label second; tabs show the label, and the whole list
     * goes to MaterialPagerAdapter.
     */
    private List<Pair<String, String>> navItems = new ArrayList<>();
    private ImageView topButton;
    /**
     * Sent as navType, picks the title resource, and when "6" switches which JSON fields are read
     * for each tab.
     */
    private String mode;

    /**
     * One slot per tab, filled as the navigator creates each title view.
     */
    private View[] tabViews;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        mode = getIntent().getStringExtra("mode");

        // Values other than "1" to "3" leave the title unset.
        switch (mode) {
            case "1":
                setTitleRes(R.string.title_material);
                break;
            case "2":
                setTitleRes(R.string.title_online);
                break;
            case "3":
                setTitleRes(R.string.title_exam);
                break;
        }
        initViews();
        loadNavs();
    }

    private void initViews() {
        viewPager = findViewById(R.id.vp_pager);
        indicator = findViewById(R.id.mi_indicator);

        topButton = findViewById(R.id.iv_top);
        topButton.setOnClickListener(this::onTopClick);

    }

    private void onTopClick(View view) {
        int position = viewPager.getCurrentItem();
        // No pager exists until the tab list has loaded.
        if (pagerAdapter != null) {
            pagerAdapter.refreshView(position);
        }
    }

    private void initNavigator() {
        pagerAdapter = new MaterialPagerAdapter(this, navItems, mode);
        // A limit equal to the tab count keeps every created page alive, so moving between tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(navItems.size());
        viewPager.setAdapter(pagerAdapter);

        // Sized from navItems at this moment, so the list must not change after initNavigator or
        // indexes would no longer match.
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
                // Fewer than five tabs split the screen evenly, for example 3 tabs on 1080px give
                // 360px each. Five or more tabs get width/4.5, which is 240px, so about four and a
                // half fit across.
                if (navItems.size() < 5) {
                    titleView.setWidth(getResources().getDisplayMetrics().widthPixels / navItems.size());
                } else {
                    titleView.setWidth((int) (getResources().getDisplayMetrics().widthPixels / 4.5));
                }
                titleView.setNormalColor(getResources().getColor(R.color.label_color));
                titleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                // Tapping a title selects its page; the reverse direction, pager to strip, comes
                // from ViewPagerHelper.bind below.
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(index);
                    }
                });

                // No badge view is attached; the wrapper only fixes where a badge would sit, at
                // the content's top right with a 2dp horizontal offset, and keeps it when the tab
                // is selected.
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
                // Height is 2 * (0.5 + density), so density 3.0 gives 7px, and the radius comes
                // out as 3 through integer division.
                int height = (int) (2 * (0.5 + getResources().getDisplayMetrics().density));
                indicator.setLineHeight(height);
                indicator.setRoundRadius(height / 2);
                indicator.setColors(getResources().getColor(R.color.colorPrimary));
                return indicator;
            }
        });

        indicator.setNavigator(navigator);
        // Binding makes the indicator line and title colours follow the pager while it is swiped.
        ViewPagerHelper.bind(indicator, viewPager);
    }


    private void loadNavs() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new HashMap<>();
                params.put("navType", mode);
                return NetUtil.httpPost(MaterialActivity.this,
                        "App.Nav.GetNav",
                        params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                hideLoading();
                // An empty response skips parsing and goes straight to the network-failure toast
                // below.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            // Cleared only after a success code, so a failed request keeps any
                            // earlier tabs.
                            navItems.clear();
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray navs = data.optJSONArray("nav");
                            for (int i = 0; i < navs.length(); i++) {
                                JSONObject item = navs.getJSONObject(i);
                                // Mode "6" reads coursesId and coursesName, and every other mode
                                // reads navId and name. A missing field throws from getString and
                                // ends in the network-failure toast.
                                if (mode.equals("6")) {
                                    navItems.add(new Pair<>(
                                            item.getString("coursesId"),
                                            item.getString("coursesName")
                                    ));
                                } else {
                                    navItems.add(new Pair<>(
                                            item.getString("navId"),
                                            item.getString("name")
                                    ));
                                }
                            }
                            // The navigator is built only once the whole list is parsed, because
                            // its count and tab widths come from navItems.size().
                            initNavigator();
                        } else {
                            showToast(jsonObject.getString("msg"));
                        }
                        // Returning here after success or a server message means the
                        // network-failure toast shows only for an empty response or a parse
                        // exception.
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
