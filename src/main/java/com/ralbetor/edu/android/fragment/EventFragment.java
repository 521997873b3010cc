/*
 * Loads a list of event categories from the server and only then builds a ViewPager of event pages
 * with one tab per category. onViewCreated just finds the pager and indicator and starts
 * loadNavData. An AsyncTask posts "App.Nav.GetNav" off the main thread, then parses the reply on
 * the main thread into navItems. initPager runs only after a successful reply, so the pager stays
 * empty until then. navItems is shared by EventPagerAdapter, the navigator and the sizing of
 * titleViews.
 */
package com.ralbetor.edu.android.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.BaseActivity;
import com.ralbetor.edu.android.adapters.EventPagerAdapter;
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

public class EventFragment extends BaseFragment {
    private ViewPager viewPager;
    private MagicIndicator magicIndicator;
    /**
     * Holds each tab's view by position once the navigator creates it; it is sized in initPager.
     */
    private View[] titleViews;
    private EventPagerAdapter pagerAdapter;
    /**
     * Each pair is (admin_id, admin_name); second is the tab title.
     */
    private List<Pair<String, String>> navItems = new ArrayList<>();

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event, null);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // On API levels below KitKat (19) the place_holder view is set to GONE, so it takes no
        // space.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.findViewById(R.id.place_holder).setVisibility(View.GONE);
        }

        viewPager = view.findViewById(R.id.vp_news);
        magicIndicator = view.findViewById(R.id.mi_indicator);
        loadNavData();
    }
    private void initPager() {
        pagerAdapter = new EventPagerAdapter(getActivity(), navItems);
        // The limit equals the category count, e.g. 5 categories keep all 5 pages alive once
        // built.
        viewPager.setOffscreenPageLimit(navItems.size());
        viewPager.setAdapter(pagerAdapter);
        // Sized from navItems at this moment, while getCount reads navItems.size() live. navItems
        // must not grow after this, or getTitleView would write past the array end.
        titleViews = new View[navItems.size()];
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return navItems.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int position) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);

                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(navItems.get(position).second);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                simplePagerTitleView.setGravity(Gravity.CENTER);
                // Each tab is 2/9 of the screen width, e.g. 1080 px gives 2160/9 = 240 px, so more
                // than four tabs exceed the screen width.
                simplePagerTitleView.setWidth(getResources().getDisplayMetrics().widthPixels*2/9);
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.label_color));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                simplePagerTitleView.setOnClickListener(view -> onTitleClick(position, view));

                badgePagerTitleView.setBadgeView(null); // don't need badge
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, UIUtil.dip2px(context, 2)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, 0));
                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
                badgePagerTitleView.setAutoCancelBadge(false);
                titleViews[position] = badgePagerTitleView;
                return badgePagerTitleView;
            }

            private void onTitleClick(int position, View view) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // WRAP_CONTENT makes the line as wide as the selected title's text.
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                // Rounds density and doubles it. Density 3 gives (3.5) * 2 = 7 px, and 7 / 2 gives
                // a radius of 3 by integer division; density 2 gives 5 px and 2.
                int lineHeight = (int)((getResources().getDisplayMetrics().density + 0.5) * 2);
                indicator.setLineHeight(lineHeight);
                indicator.setRoundRadius(lineHeight / 2);
                indicator.setColors(getResources().getColor(R.color.colorPrimary));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);

        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    private void loadNavData() {
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this run beside other AsyncTasks rather
        // than in the default serial queue.
        new AsyncTask<String[], Void, String>() {
            @Override protected String doInBackground(String[]... params) {
                return fetchNav(params);
            }

            @Override protected void onPostExecute(String s) {
                handleNav(s);
            }

            @Override protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground starts; hideLoading in handleNav
                // ends it.
                showLoading();
            }

            protected void handleNav(String s) {
                // The screen may have gone while the request ran.
                if (getActivity() == null) {
                    return;
                }
                hideLoading();

                // A null or empty reply skips parsing and falls through to the network-failure
                // toast.
                if(!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // When ret is not NetUtil.SUCCESS_CODE, the server's msg is shown and the
                        // pager is not built.
                        if(json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            // Cleared before refilling, so a repeated load does not duplicate
                            // categories.
                            navItems.clear();
                            // optJSONArray gives null when "nav" is missing. navs.length() then
                            // throws, and the catch turns that into the generic failure toast.
                            JSONArray navs = json.getJSONObject("data").optJSONArray("nav");
                            for (int i = 0; i < navs.length(); i++) {
                                JSONObject nav = navs.getJSONObject(i);
                                navItems.add(new Pair<String, String>(nav.getString("admin_id"), nav.getString("admin_name")));
                            }
                            initPager();
                        }else {
                            showToast(json.getString("msg"));
                        }
                        // Both the success path and the server-error path return here, so the
                        // generic toast appears only for an empty reply or an exception.
                        return;
                    } catch (Exception e) {
                        // A parse error, such as a missing "ret" or "admin_name" key, falls
                        // through to the failure toast below.
                        e.printStackTrace();
                    }
                }
                showToast(R.string.error_network_fail);
            }


            protected String fetchNav(String[]... params) {
                Map<String, String> navParams = new HashMap<>();
                // navType "7" is sent as given, with no other parameters.
                navParams.put("navType", "7");
                return NetUtil.httpPost(getActivity(), "App.Nav.GetNav", navParams);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onResume() {
        super.onResume();

        ((BaseActivity)getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When this fragment is hidden, the status bar is reset the same way as in onResume.
        if (!isVisibleToUser) {
            ((BaseActivity)getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
        }
    }

}
