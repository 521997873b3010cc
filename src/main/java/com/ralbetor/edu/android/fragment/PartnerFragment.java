/*
 * Shows partner content as swipeable tabs whose titles come from the server. onViewCreated finds
 * the pager and indicator and starts loadNavs. On a success reply, applyNavs fills navPairs and
 * initPager builds the adapter, tab titles and underline indicator over that list. Any other reply
 * ends in a toast, and the pager is not built.
 */
package com.ralbetor.edu.android.fragment;

import android.content.Context;
import android.os.AsyncTask;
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
import com.ralbetor.edu.android.adapters.PartnerPagerAdapter;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.List;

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

public class PartnerFragment extends BaseFragment {
    private ViewPager pager;
    private MagicIndicator indicator;
    private PartnerPagerAdapter pagerAdapter;
    /**
     * Tab definitions as (sid, s_name) pairs in server order; the second value is the tab title.
     */
    private List<Pair<String, String>> navPairs = new ArrayList<>();
    private View[] titleViews;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_partner, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = view.findViewById(R.id.vp_news);
        indicator = view.findViewById(R.id.mi_indicator);

        loadNavs();
    }

    /**
     * Must run after navPairs is filled, because the adapter, page limit and title array all take
     * their size from it.
     */
    private void initPager() {
        pagerAdapter = new PartnerPagerAdapter(getActivity(), navPairs);
        // The page limit equals the tab count, so every page stays in memory once created.
        pager.setOffscreenPageLimit(navPairs.size());

        pager.setAdapter(pagerAdapter);

        // Sized to the tab count and filled as the navigator builds each title view.
        titleViews = new View[navPairs.size()];
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return navPairs.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(navPairs.get(index).second);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                simplePagerTitleView.setGravity(Gravity.CENTER);
                // Each tab takes the screen width divided by 4.5; on a 1080-pixel screen that is
                // 240 pixels, so about four and a half tabs show at once.
                simplePagerTitleView.setWidth((int) (getResources().getDisplayMetrics().widthPixels / 4.5));
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.label_color));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                simplePagerTitleView.setOnClickListener(v -> onTitleClick(index, v));

                badgePagerTitleView.setBadgeView(null);
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, UIUtil.dip2px(context, 2.0)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, 0));
                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
                badgePagerTitleView.setAutoCancelBadge(false);

                titleViews[index] = badgePagerTitleView;

                return badgePagerTitleView;
            }

            // Tapping a title scrolls the pager; ViewPagerHelper.bind keeps the indicator in step.
            private void onTitleClick(int index, View v) {
                pager.setCurrentItem(index);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                // Density plus 0.5, doubled and truncated; at density 2.0 this gives 5 pixels and
                // a corner radius of 2.
                int lineHeight = (int) ((getResources().getDisplayMetrics().density + 0.5) * 2);
                linePagerIndicator.setLineHeight(lineHeight);
                linePagerIndicator.setRoundRadius(lineHeight / 2);

                linePagerIndicator.setColors(getResources().getColor(R.color.colorPrimary));
                return linePagerIndicator;
            }
        });
        indicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(indicator, pager);
    }

    /**
     * Requests the partner tab list off the main thread, with a loading indicator shown before it
     * starts.
     */
    private void loadNavs() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... strings) {
                // Posts the service name with null parameters.
                return NetUtil.httpPost(getActivity(), "App.Academy.GetPartnersNav", null);
            }

            @Override
            protected void onPostExecute(String s) {
                applyNavs(s);
            }

            // Returns at once if the fragment has left its activity, so no views or resources are
            // touched then.
            protected void applyNavs(String result) {
                // The screen may have gone while the request ran.
                if (getActivity() == null) {
                    return;
                }
                hideLoading();
                // An empty reply skips parsing and goes straight to the network-failure toast.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jret = new JSONObject(result);
                        int ret = jret.getInt("ret");
                        if (ret == NetUtil.SUCCESS_CODE) {
                            navPairs.clear();
                            // A missing "data" array gives null here, which throws and is caught
                            // below, ending in the network-failure toast.
                            JSONArray items = jret.optJSONArray("data");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                // Any item missing "sid" or "s_name" throws, so the pager is not
                                // built and the network-failure toast shows.
                                navPairs.add(new Pair<>(item.getString("sid"), item.getString("s_name")));
                            }

                            initPager();
                        } else {
                            showToast(jret.getString("msg"));
                        }
                        // Returns after either outcome of a parsed reply, so the network-failure
                        // toast below is reached only on an empty reply or an exception.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                showToast(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
