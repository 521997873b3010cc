/*
 * Shows a tabbed news list and a search screen within one fragment. onViewCreated wires the search
 * bar, restores saved keyword history and starts an async request for tab definitions. When that
 * request returns, applyNavs fills newsNavs and searchNavs, and initNewsPagers builds both pagers
 * and their indicators. Tapping the search box makes it focusable, which shows the guide panel and
 * fetches hot keywords. Submitting a keyword or tapping a tag records it in history and switches
 * to the result pager. History lives in SharedPreferences as a string set whose entries carry an
 * order prefix, so sortHistory and pushHistory must agree on that format.
 */
package com.ralbetor.edu.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.BaseActivity;
import com.ralbetor.edu.android.adapters.NewsPagerAdapter;
import com.ralbetor.edu.android.adapters.SearchNewsPagerAdapter;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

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

public class NewsFragment extends BaseFragment {
    private ViewPager newsPager;
    private ViewPager searchPager;
    private NewsPagerAdapter newsAdapter;
    private SearchNewsPagerAdapter searchAdapter;
    private MagicIndicator newsIndicator;
    private MagicIndicator searchIndicator;

    /**
     * Tab definitions for the news pager as (navId, title) pairs, in server order; the title is
     * what the tab shows.
     */
    private List<Pair<String, String>> newsNavs = new ArrayList<>();
    /**
     * Same pairs as newsNavs but with an extra leading entry with an empty id, so the search pager
     * has one more tab than the news pager.
     */
    private List<Pair<String, String>> searchNavs = new ArrayList<>();
    /**
     * Filled from the hot-keyword response; the first entry also becomes the search box hint.
     */
    private List<String> hotKeywords = new ArrayList<>();
    /**
     * History in display order, most recent first; pushHistory rebuilds it and writes it back to
     * storage.
     */
    private List<String> historyKeywords = new ArrayList<>();
    private View[] titleViews;

    private TextView cancelView;
    private EditText searchEdit;
    private View clearView;
    private TagContainerLayout hotTagLayout;
    private TagContainerLayout historyTagLayout;
    /**
     * Last submitted keyword; it stays null until a search runs and is handed to the search
     * adapter both on search and when the pager is created.
     */
    private String currentKeyword;

    /**
     * Shared by the hot and history tag containers: a tap fills the box, puts the cursor at the
     * end, moves the word to the front of history and runs the search.
     */
    TagView.OnTagClickListener tagClickListener = new TagView.OnTagClickListener() {
        @Override
        public void onTagClick(int position, String text) {
            searchEdit.setText(text);
            searchEdit.setSelection(text.length());
            pushHistory(text);
            currentKeyword = text;
            showSearchResult();
        }

        @Override
        public void onTagLongClick(int position, String text) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, null);
    }

    /**
     * Returns null when nothing has ever been saved; callers check for this before use.
     */
    private Set<String> loadHistory() {
        SharedPreferences sp = getContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
        return sp.getStringSet("his_key", null);
    }

    // Entries are stored as "<order>_<keyword>"; sort by order and strip the prefix
    private String[] sortHistory(Set<String> history) {
        if (history == null || history.isEmpty()) {
            return new String[]{};
        }

        String[] his = new String[history.size()];
        Iterator<String> iter = history.iterator();
        int i = 0;
        while (iter.hasNext()) {
            his[i] = iter.next();
            i++;
        }
        // Orders by the numeric prefix, so "0_x" comes before "1_y" whatever order the set
        // iterates in.
        Arrays.sort(his, (lhs, rhs) -> compareHistoryKeys(lhs, rhs));
        for (int j = 0; j < his.length; j++) {
            // Only the first underscore is cut, so a keyword that itself holds underscores keeps
            // them; for example "2_a_b" becomes "a_b".
            his[j] = his[j].substring(his[j].indexOf('_') + 1);
        }
        return his;
    }

    /**
     * Compares the integer before the first underscore of each entry; both strings must carry that
     * prefix or parseInt throws.
     */
    private static int compareHistoryKeys(String lhs, String rhs) {
        int lIndex = Integer.parseInt(lhs.substring(0, lhs.indexOf('_')));
        int rIndex = Integer.parseInt(rhs.substring(0, rhs.indexOf('_')));

        return lIndex - rIndex;
    }

    /**
     * Moves the keyword to the front of history, drops its earlier copy and rewrites storage with
     * fresh prefixes 0..n-1. Example: stored {"0_a","1_b"} and keyword "b" give the list [b, a],
     * which is saved as {"0_b","1_a"}. Nothing trims the list, so each new keyword adds one entry.
     */
    private void pushHistory(String keyword) {
        Set<String> orig = loadHistory();
        Set<String> history;
        if (orig == null) {
            history = new HashSet<>();
        } else {
            // Copied into a new set because the stored set is cleared and refilled below.
            history = new HashSet<>(orig);
        }

        String[] his = sortHistory(history);
        int index = -1;
        // Finds the earlier position of the keyword, if any, so the copy loop can skip it; -1
        // means it is new and nothing is skipped.
        for (int i = 0; i < his.length; i++) {
            if (his[i].equals(keyword)) {
                index = i;
                break;
            }
        }

        historyKeywords.clear();
        historyKeywords.add(keyword);
        for (int i = 0; i < his.length; i++) {
            if (index != i) {
                historyKeywords.add(his[i]);
            }
        }
        historyTagLayout.setTags(historyKeywords);

        SharedPreferences sp = getContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
        history.clear();
        for (int i = 0; i < historyKeywords.size(); i++) {
            String key = historyKeywords.get(i);
            // The index becomes the order prefix that sortHistory reads back on the next load.
            history.add(i + "_" + key);
        }
        // commit writes synchronously, so the next loadHistory sees the new set.
        sp.edit().putStringSet("his_key", history).commit();
    }

    private void showSearchResult() {
        hideKeyboard();
        // The adapter gets the keyword before the result panel is shown. Until the tabs have
        // loaded there is none, and initNewsPagers hands the keyword to it.
        if (searchAdapter != null) {
            searchAdapter.setKeyword(currentKeyword);
        }

        // Hides the hot/history guide and shows the tabbed results, always starting from the first
        // tab, which is the all-results tab.
        getView().findViewById(R.id.guide_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_search_result).setVisibility(View.VISIBLE);
        searchPager.setCurrentItem(0, false);
    }

    /**
     * Fetches hot keywords off the main thread each time the search box gains focus; the search
     * panel is revealed only after a successful reply.
     */
    private void loadHotKeywords() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... strings) {
                TreeMap<String, String> params = new TreeMap<>();
                // Posts the service name with an empty parameter map.
                return NetUtil.httpPost(getContext(), "App.News.HotKeyword", params);
            }

            @Override
            protected void onPostExecute(String s) {
                showHotKeywords(s);
            }

            protected void showHotKeywords(String result) {
                // Any parse failure, including a missing "data" array or a null reply, is caught
                // and only printed, so the search panel stays hidden.
                try {
                    JSONObject jret = new JSONObject(result);
                    int ret = jret.getInt("ret");
                    if (ret == NetUtil.SUCCESS_CODE) {
                        JSONArray items = jret.optJSONArray("data");
                        hotKeywords.clear();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject keywordObj = items.optJSONObject(i);
                            hotKeywords.add(keywordObj.optString("keyword"));
                        }

                        // An empty "data" array leaves the hint unchanged.
                        if (!hotKeywords.isEmpty()) {
                            searchEdit.setHint("大家都在搜“" + hotKeywords.get(0) + "”");
                        }
                        hotTagLayout.setTags(hotKeywords);

                        // The panel holding the tag containers is revealed only after a success
                        // code, so a failed request leaves it hidden.
                        getView().findViewById(R.id.fl_search).setVisibility(View.VISIBLE);
                    } else {
                        // A non-success code shows the server's own message.
                        showToast(jret.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Styles both tag containers identically (grey tags, transparent container, text capped at 13
     * characters, 12dp side padding converted to pixels) and restores saved history. It also sets
     * up focus, editor, clear and cancel handlers. searchEdit must already be assigned, which
     * onViewCreated does first.
     */
    private void initSearchBar(View contentView) {
        cancelView = contentView.findViewById(R.id.tv_cancel_search);
        hotTagLayout = contentView.findViewById(R.id.hot_tag_container);
        hotTagLayout.setTagTextColor(getResources().getColor(R.color.label_color));
        hotTagLayout.setTagBackgroundColor(Color.parseColor("#f4f4f4"));
        hotTagLayout.setTagBorderColor(Color.parseColor("#f4f4f4"));
        hotTagLayout.setBackgroundColor(0);
        hotTagLayout.setBorderColor(0);
        hotTagLayout.setTagMaxLength(13);
        hotTagLayout.setTagHorizontalPadding((int) (getResources().getDisplayMetrics().density * 12));

        hotTagLayout.setOnTagClickListener(tagClickListener);

        historyTagLayout = contentView.findViewById(R.id.his_tag_container);
        historyTagLayout.setTagTextColor(getResources().getColor(R.color.label_color));
        historyTagLayout.setTagBackgroundColor(Color.parseColor("#f4f4f4"));
        historyTagLayout.setTagBorderColor(Color.parseColor("#f4f4f4"));
        historyTagLayout.setBackgroundColor(0);
        historyTagLayout.setBorderColor(0);
        historyTagLayout.setTagHorizontalPadding((int) (getResources().getDisplayMetrics().density * 12));

        historyTagLayout.setOnTagClickListener(tagClickListener);
        historyTagLayout.setTagMaxLength(13);

        // History is read once here; later changes come through pushHistory and clearHistory.
        Set<String> history = loadHistory();
        if (history != null && !history.isEmpty()) {
            for (String his : sortHistory(history)) {
                historyKeywords.add(his);
            }
        }

        historyTagLayout.setTags(historyKeywords);

        clearView = contentView.findViewById(R.id.clear);
        clearView.setOnClickListener(v -> onClearClicked(v));

        Drawable drawable = getResources().getDrawable(R.drawable.icon_search);
        // 14dp in pixels, rounded by adding 0.5 before truncation; at density 3.0 this gives 42
        // pixels.
        int width = (int) (14 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        drawable.setBounds(0, 0, width, width);
        // setCompoundDrawables uses the bounds set above, so they must be set first.
        searchEdit.setCompoundDrawables(drawable, null, null, null);

        searchEdit.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(contentView, v, hasFocus));

        searchEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        cancelView.setOnClickListener(v -> onCancelClicked(v));
        // The box starts without focus; focus is then gained only through onSearchClicked.
        searchEdit.clearFocus();
        searchEdit.setOnClickListener(v -> onSearchClicked(v));
    }

    private void onClearClicked(View v) {
        clearHistory();
    }

    /**
     * Gaining focus opens the guide and fetches hot keywords. Losing it resets the box and hides
     * every search panel. It also makes the box unfocusable again, so the next tap is handled by
     * onSearchClicked.
     */
    private void onSearchFocusChanged(View contentView, View v, boolean hasFocus) {
        if (hasFocus) {
            cancelView.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.guide_layout).setVisibility(View.VISIBLE);
            loadHotKeywords();
        } else {
            searchEdit.setText("");
            searchEdit.setFocusable(false);
            searchEdit.setFocusableInTouchMode(false);

            cancelView.setVisibility(View.GONE);
            contentView.findViewById(R.id.fl_search).setVisibility(View.GONE);
            contentView.findViewById(R.id.ll_search_result).setVisibility(View.GONE);
        }
    }

    /**
     * Only the keyboard search action with non-empty text runs a search and consumes the event;
     * empty text or any other action returns false.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = searchEdit.getText().toString();
            if (TextUtils.isEmpty(keyword)) {

            } else {
                pushHistory(keyword);
                currentKeyword = keyword;
                showSearchResult();
                return true;
            }
        }
        return false;
    }

    /**
     * clearFocus triggers onSearchFocusChanged, which hides the search panels. Focusability is
     * then turned off so the next tap goes through onSearchClicked.
     */
    private void onCancelClicked(View v) {
        hideKeyboard();
        searchEdit.setText("");
        searchEdit.clearFocus();
        searchEdit.setFocusable(false);
        searchEdit.setFocusableInTouchMode(false);
    }

    /**
     * Acts only while the box is unfocusable, that is when it is not already active. requestFocus
     * fires onSearchFocusChanged, and the soft keyboard is forced open.
     */
    private void onSearchClicked(View v) {
        if (!searchEdit.isFocusable()) {
            searchEdit.setFocusable(true);
            searchEdit.setFocusableInTouchMode(true);
            searchEdit.requestFocus();

            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Clears the whole "search_history" preferences file. The in-memory list is left as is, but
     * pushHistory rebuilds it from storage, which is then empty.
     */
    private void clearHistory() {
        historyTagLayout.removeAllTags();

        SharedPreferences sp = getContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    /**
     * Views are looked up before loadNavs starts, because initNewsPagers uses them when the
     * request returns.
     */
    @Override
    public void onViewCreated(@NonNull View contentView, @Nullable Bundle savedInstanceState) {
        searchEdit = contentView.findViewById(R.id.et_search);
        initSearchBar(contentView);

        newsPager = contentView.findViewById(R.id.vp_news);
        searchPager = contentView.findViewById(R.id.vp_search_news);
        newsIndicator = contentView.findViewById(R.id.mi_indicator);
        searchIndicator = contentView.findViewById(R.id.mi_search_indicator);

        loadNavs();
    }

    /**
     * Runs only after applyNavs has filled both nav lists. It builds the two adapters and
     * navigators, and ViewPagerHelper.bind keeps each indicator in step with its pager.
     */
    private void initNewsPagers() {
        newsAdapter = new NewsPagerAdapter(getActivity(), newsNavs);
        searchAdapter = new SearchNewsPagerAdapter(getActivity(), searchNavs);
        // Passes on a keyword searched before the tabs finished loading; it may still be null.
        searchAdapter.setKeyword(currentKeyword);
        // The page limit equals the tab count, so every page stays alive once created.
        newsPager.setOffscreenPageLimit(newsNavs.size());
        searchPager.setOffscreenPageLimit(searchNavs.size());

        newsPager.setAdapter(newsAdapter);
        searchPager.setAdapter(searchAdapter);

        // Sized to the news tab count and filled as the navigator builds each title view.
        titleViews = new View[newsNavs.size()];
        CommonNavigator newsNavigator = new CommonNavigator(getActivity());
        newsNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return newsNavs.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(newsNavs.get(index).second);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                simplePagerTitleView.setGravity(Gravity.CENTER);
                // Each tab takes the screen width divided by 4.5, so about four and a half tabs
                // fit; on a 1080-pixel screen that is 240 pixels.
                simplePagerTitleView.setWidth((int) (getResources().getDisplayMetrics().widthPixels / 4.5));
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.label_color));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                // Tapping a tab scrolls the news pager to it; the bound indicator follows.
                simplePagerTitleView.setOnClickListener(v -> onTitleClick(index, v));

                badgePagerTitleView.setBadgeView(null);
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, UIUtil.dip2px(context, 2.0)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, 0));
                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
                badgePagerTitleView.setAutoCancelBadge(false);

                titleViews[index] = badgePagerTitleView;

                return badgePagerTitleView;
            }

            private void onTitleClick(int index, View v) {
                newsPager.setCurrentItem(index);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                // Density plus 0.5, doubled and truncated: density 3.0 gives 7 pixels, and the
                // corner radius is then 3.
                int lineHeight = (int) ((getResources().getDisplayMetrics().density + 0.5) * 2);
                linePagerIndicator.setLineHeight(lineHeight);
                linePagerIndicator.setRoundRadius(lineHeight / 2);

                linePagerIndicator.setColors(getResources().getColor(R.color.colorPrimary));
                return linePagerIndicator;
            }
        });
        newsIndicator.setNavigator(newsNavigator);
        ViewPagerHelper.bind(newsIndicator, newsPager);


        // Built the same way as the news navigator but over searchNavs and searchPager, and it
        // keeps no title views.
        CommonNavigator searchNavigator = new CommonNavigator(getActivity());
        searchNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return searchNavs.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(searchNavs.get(index).second);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                simplePagerTitleView.setGravity(Gravity.CENTER);
                simplePagerTitleView.setWidth((int) (getResources().getDisplayMetrics().widthPixels / 4.5));
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.label_color));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.colorPrimary));
                simplePagerTitleView.setOnClickListener(v -> onTitleClick(index, v));

                badgePagerTitleView.setBadgeView(null);
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, UIUtil.dip2px(context, 2.0)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, 0));
                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
                badgePagerTitleView.setAutoCancelBadge(false);

                return badgePagerTitleView;
            }

            private void onTitleClick(int index, View v) {
                searchPager.setCurrentItem(index);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                int lineHeight = (int) ((getResources().getDisplayMetrics().density + 0.5) * 2);
                linePagerIndicator.setLineHeight(lineHeight);
                linePagerIndicator.setRoundRadius(lineHeight / 2);

                linePagerIndicator.setColors(getResources().getColor(R.color.colorPrimary));
                return linePagerIndicator;
            }
        });
        searchIndicator.setNavigator(searchNavigator);
        ViewPagerHelper.bind(searchIndicator, searchPager);
    }

    /**
     * Fetches tab definitions with a loading indicator; initNewsPagers runs only on a success
     * reply.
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
                return NetUtil.httpPost(getActivity(), "App.News.NewsNav", null);
            }

            @Override
            protected void onPostExecute(String s) {
                applyNavs(s);
            }

            // An empty reply or a parse error ends in the network-failure toast. A non-success
            // code shows the server message instead and returns early.
            protected void applyNavs(String result) {
                // The screen may have gone while the request ran.
                if (getActivity() == null) {
                    return;
                }
                hideLoading();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jret = new JSONObject(result);
                        int ret = jret.getInt("ret");
                        if (ret == NetUtil.SUCCESS_CODE) {
                            newsNavs.clear();
                            searchNavs.clear();
                            // Tabs come from data.nav; each item adds the same (navId, title) pair
                            // to both lists.
                            JSONArray items = jret.getJSONObject("data").optJSONArray("nav");
                            // The extra search tab with an empty id goes first, before the server
                            // tabs.
                            searchNavs.add(new Pair<>("", "综合"));
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                newsNavs.add(new Pair<>(item.getString("navId"), item.getString("title")));
                                searchNavs.add(new Pair<>(item.getString("navId"), item.getString("title")));
                            }

                            initNewsPagers();
                        } else {
                            showToast(jret.getString("msg"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                showToast(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The status bar is reset to the primary color each time the fragment resumes or is shown
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * A hidden fragment does not resume when shown, so the status bar is also reset here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((BaseActivity) getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
        }
    }
}
