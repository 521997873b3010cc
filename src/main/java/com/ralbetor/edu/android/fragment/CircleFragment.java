/*
 * Shows three fixed pages (CircleView, FocusView, NearbyView) in a ViewPager under a tab strip
 * whose titles come from each page's getTitle. onViewCreated fills the views array first, because
 * both the inner Adapter and the navigator read it by position; ViewPagerHelper then keeps tab and
 * page selection in step. When the third page becomes the primary item, the adapter asks for
 * location permissions. On grant, GPSUtils sends each location to the NearbyView. reloadData
 * refreshes only the first two pages.
 */
package com.ralbetor.edu.android.fragment;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.BaseActivity;
import com.ralbetor.edu.android.util.GPSUtils;
import com.ralbetor.edu.android.views.BaseView;
import com.ralbetor.edu.android.views.CircleView;
import com.ralbetor.edu.android.views.FocusView;
import com.ralbetor.edu.android.views.NearbyView;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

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

public class CircleFragment extends BaseFragment {
    private ViewPager viewPager;
    private MagicIndicator magicIndicator;
    private Adapter adapter;
    /**
     * Size 3 matches both getCount methods. Index 2 must hold the NearbyView, because the location
     * callbacks cast it.
     */
    private BaseView[] views = new BaseView[3];


    @Override @Nullable public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the inflated root are not applied from the
        // container.
        return inflater.inflate(R.layout.fragment_circle, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These must exist before setAdapter and the navigator below, since both index into views.
        views[0] = new CircleView(getActivity());
        views[1] = new FocusView(getActivity());
        views[2] = new NearbyView(getActivity());

        viewPager = view.findViewById(R.id.pager);
        // With three pages, a limit of 3 keeps every page in range of any current page, so swiping
        // does not destroy them.
        viewPager.setOffscreenPageLimit(3);
        // A new view gets a new adapter, so its first page loads again.
        adapter = new Adapter();
        viewPager.setAdapter(adapter);

        magicIndicator = view.findViewById(R.id.indicator);
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Must equal views.length and Adapter.getCount; a larger value would index past
                // the array in getTitleView.
                return 3;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);

                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(views[position].getTitle());
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                simplePagerTitleView.setGravity(Gravity.CENTER);
                // Each tab takes a third of the screen width, e.g. 1080 px gives 360 px, so the
                // three tabs fill the row.
                simplePagerTitleView.setWidth(getResources().getDisplayMetrics().widthPixels / 3);
                // Normal and selected colors are both white, so the selected tab is marked only by
                // the indicator line.
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.white));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.white));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(position);
                    }
                });

                badgePagerTitleView.setBadgeView(null); // don't need badge
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, UIUtil.dip2px(context, 2)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, 0));
                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
                badgePagerTitleView.setAutoCancelBadge(false);
                return badgePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                // MODE_EXACTLY uses this fixed width. The dp sizes are scaled by density, e.g.
                // density 3 gives a 216 px line, 12 px high, with a 6 px corner radius.
                indicator.setLineWidth(72 * context.getResources().getDisplayMetrics().density);
                indicator.setLineHeight(4 * context.getResources().getDisplayMetrics().density);
                indicator.setRoundRadius(2 * context.getResources().getDisplayMetrics().density);
                indicator.setColors(getResources().getColor(R.color.white));

                return indicator;
            }
        });

        magicIndicator.setNavigator(commonNavigator);

        ViewPagerHelper.bind(magicIndicator, viewPager);

        // Passing false jumps to the first page without a scroll animation.
        viewPager.setCurrentItem(0, false);


    }


    @Override public void reloadData() {
        super.reloadData();

        // Passes true to the first two pages only; the NearbyView gets its data through the
        // location callbacks instead.
        views[0].refreshData(true);
        views[1].refreshData(true);
    }

    /**
     * Serves the prebuilt views from the array instead of creating a page per call.
     */
    class Adapter extends PagerAdapter {
        /**
         * Starts at -1 so the first setPrimaryItem call, even for position 0, counts as a change.
         */
        private int currentPosition = -1;

        @Override public int getCount() {
            return 3;
        }

        @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the page view itself as its key, so identity of the view is
            // the match.
            return view.equals(o);
        }

        @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }

        @Override public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // ViewPager calls setPrimaryItem on many layout passes, so this check notifies only
            // once per change. Example: moving 0 to 2 notifies views[2] and requests permission
            // once; going to 1 and back to 2 does both again.
            if (position != currentPosition) {
                currentPosition = position;

                views[position].onSelectedChanged(false);

                // the nearby page needs the location
                if (position == 2) {
                    requestLocationPermission();
                }
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = views[position].getRootView();
            container.addView(view);
            return view;
        }
    }


    /**
     * When this fragment is hidden, the BaseActivity status bar is reset with colorPrimary.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            ((BaseActivity)getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
        }
    }


    @Override public void onResume() {
        super.onResume();

        ((BaseActivity)getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
    }


    private void requestLocationPermission() {
        PermissionGen.with(this)
                .permissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .addRequestCode(96)
                .request();
    }
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the system result to PermissionGen, which calls the annotated method whose
        // requestCode matches.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 96)
    public void requestSuccess() {
        //用户授予了权限，处理相关响应或者操作
        GPSUtils.getInstance(getActivity()).requestLocation(new GPSUtils.OnLocationResultListener() {
            @Override public void onLastKnownLocation(Location location) {
                System.out.println("location res = [" + location + "]");

                ((NearbyView)views[2]).updateLocation(location);
            }

            @Override public void onLocationUpdated(Location location) {
                System.out.println("location change = [" + location + "]");

                ((NearbyView)views[2]).updateLocation(location);
            }
        });
    }
    @PermissionFail(requestCode = 96)
    public void requestFail() {
        //用户拒绝了权限申请
    }
}
