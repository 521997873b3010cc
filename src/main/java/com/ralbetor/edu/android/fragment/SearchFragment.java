/*
 * Drives a search screen made of a text field, a panel of hot and history keyword tags, and a
 * results area filled by a NewsView. When the field gains focus, the panel appears and hot
 * keywords are fetched in the background; the JSON reply fills the hot tags and the field's hint.
 * Tapping a tag or pressing the keyboard's search action records the keyword in history, then
 * swaps the panel for the results area. History lives in a private preferences file as a set of
 * "index_keyword" strings, with index 0 the newest, and is read back in index order.
 * searchEditText must be found in onViewCreated before initViews wires the rest.
 */
package com.ralbetor.edu.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.BaseActivity;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.NewsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment {

    private TextView cancelView;
    private EditText searchEditText;
    private TagContainerLayout hotTagLayout;
    private TagContainerLayout historyTagLayout;
    private View clearHistoryButton;

    /**
     * Keywords from the last successful hot-keyword reply, shown as hot tags; the first one also
     * feeds the field's hint.
     */
    private List<String> hotKeywords = new ArrayList<>();
    /**
     * History keywords, newest first; filled from preferences in initViews and rebuilt entirely
     * from preferences by each addHistory.
     */
    private List<String> historyKeywords = new ArrayList<>();
    /**
     * Keyword of the search being shown; set just before showSearchResult, which hands it to
     * newsView.
     */
    private String currentKeyword;

    private NewsView newsView;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, null);

        // Built with empty arguments; the keyword reaches it later through setKeyword in
        // showSearchResult.
        newsView = new NewsView(getActivity(), "", "");
        ViewGroup newsContainer = view.findViewById(R.id.news_container);
        // The results view's root fills news_container in both directions.
        newsContainer.addView(newsView.getRootView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    /**
     * Returns null when nothing was ever saved under his_key, so callers must handle both null and
     * an empty set.
     */
    private Set<String> getSearchHistory() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
        return sharedPreferences.getStringSet("his_key", null);
    }

    /**
     * 从preference里面加载出来的set，顺序是乱的，需要按ID排好序
     */
    private String[] parseHistory(Set<String> history) {
        // Null or empty history gives an empty array rather than null.
        if (null == history || history.isEmpty()) {
            return new String[0];
        }
        String[] ret = new String[history.size()];
        Iterator<String> it = history.iterator();
        int i = 0;
        while (it.hasNext()) {
            ret[i++] = it.next();
        }
        // Orders by the numeric prefix, newest first: {"1_java", "0_kotlin"} becomes "0_kotlin",
        // "1_java".
        Arrays.sort(ret, (String s, String s1) -> compareHistoryKeys(s, s1));
        for (int j = 0; j < ret.length; j++) {
            // Cuts everything up to the first underscore only, so "2_a_b" yields "a_b" and
            // underscores inside a keyword survive.
            ret[j] = ret[j].substring(ret[j].indexOf('_') + 1);
        }
        return ret;
    }

    /**
     * Orders two stored entries by the integer before their first underscore; each key must have a
     * numeric prefix and an underscore, or substring or parseInt throws. The prefixes are list
     * positions written by addHistory, so the subtraction stays small.
     */
    private static int compareHistoryKeys(String key1, String key2) {
        int id1 = Integer.parseInt(key1.substring(0, key1.indexOf('_')));
        int id2 = Integer.parseInt(key2.substring(0, key2.indexOf('_')));
        return id1 - id2;
    }

    /**
     * Puts a keyword at the front of the history, removes an earlier copy of it, refreshes the
     * history tags, and rewrites the stored set with fresh indices.
     */
    private void addHistory(String newHistory) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
        // Works on a copy, never on the set the preferences returned, and starts from an empty set
        // when nothing was stored.
        Set<String> oldHistory = getSearchHistory();
        Set<String> newHistorySet = null;
        if (oldHistory == null) {
            newHistorySet = new HashSet<>();
        } else {
            newHistorySet = new HashSet<>(oldHistory);
        }
        String[] parsedOldHistory = parseHistory(newHistorySet);
        // Position of an earlier copy of the same keyword, or -1; stopping at the first match is
        // enough because this method keeps stored keywords unique.
        int oldIndex = -1;
        for (int i = 0; i < parsedOldHistory.length; i++) {
            if (parsedOldHistory[i].equals(newHistory)) {
                oldIndex = i;
                break;
            }
        }
        // Example: stored ["kotlin", "java"] plus "java" gives oldIndex 1 and the new list
        // ["java", "kotlin"].
        historyKeywords.clear();
        historyKeywords.add(newHistory);
        for (int i = 0; i < parsedOldHistory.length; i++) {
            if (oldIndex == i) {
                continue;
            }
            historyKeywords.add(parsedOldHistory[i]);
        }
        historyTagLayout.setTags(historyKeywords);
        // The copy is reused as the output and every entry is renumbered, so the example is saved
        // as {"0_java", "1_kotlin"}.
        newHistorySet.clear();
        for (int i = 0; i < historyKeywords.size(); i++) {
            newHistorySet.add(i + "_" + historyKeywords.get(i));
        }
        // commit writes synchronously on the calling thread, which here is the main thread of a
        // click or editor action.
        sharedPreferences.edit().putStringSet("his_key", newHistorySet).commit();
    }

    /**
     * 点击搜索后，显示搜索结果页面
     */
    private void showSearchResult() {
        hideKeyboard();
        View root = getView();
        View searchLayout = root.findViewById(R.id.fl_search);
        // The tag panel and the results area are swapped; losing focus in onFocusChanged hides
        // both again.
        searchLayout.setVisibility(View.GONE);
        View newsLayout = root.findViewById(R.id.news_container);
        newsLayout.setVisibility(View.VISIBLE);
        newsView.setKeyword(currentKeyword);
        newsView.onSelectedChanged(false);
    }

    /**
     * Fetches hot keywords on the shared AsyncTask thread pool and hands the raw reply back to the
     * main thread; called on every focus gain, so each gain sends a new request.
     */
    private void loadHotKeywords() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Runs on a pool thread, blocking until a reply arrives or the client's timeouts
                // expire.
                return fetchHotKeywords(params);
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread, where the tag layouts and views may be changed.
                handleHotKeywords(result);
            }

            @Override
            protected void onPreExecute() {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    protected String fetchHotKeywords(String... params) {
        Map<String, String> paramMap = new TreeMap<String, String>();
        // Sends only the service name; httpPost adds sign, service, version and any user token
        // itself, and returns null without a network or on failure.
        return NetUtil.httpPost(getContext(), "App.News.HotKeyword", paramMap);
    }

    /**
     * Checks the reply's ret code; on success it rebuilds hotKeywords from each element's keyword
     * field and reopens the tag panel, otherwise it shows the server's msg as a toast.
     */
    protected void handleHotKeywords(String json) {
        try {
            JSONObject result = new JSONObject(json);
            int errcode = result.getInt("ret");
            if (errcode == NetUtil.SUCCESS_CODE) {
                JSONArray data = result.optJSONArray("data");
                hotKeywords.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject keyword = data.optJSONObject(i);
                    // An element without a keyword field adds an empty string.
                    hotKeywords.add(keyword.optString("keyword"));
                }
                // Only a non-empty list changes the hint, so an empty reply keeps the previous
                // hint.
                if (!hotKeywords.isEmpty()) {
                    searchEditText.setHint("大家都在搜“" + hotKeywords.get(0) + "”");
                }
                hotTagLayout.setTags(hotKeywords);

                View root = getView();
                View searchLayout = root.findViewById(R.id.fl_search);
                searchLayout.setVisibility(View.VISIBLE);

            } else {
                String message = result.getString("msg");
                showToast(message);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Shared by the hot and history tag layouts, so tapping either kind of tag runs the same
     * search.
     */
    TagView.OnTagClickListener tagClickListener = new TagView.OnTagClickListener() {
        @Override
        public void onTagClick(int position, String text) {
            //点击历史搜索和热门搜索
            searchEditText.setText(text);
            searchEditText.setSelection(text.length());
            // History is recorded first, so a tapped history tag moves to the front before the
            // results appear.
            addHistory(text);
            currentKeyword = text;
            showSearchResult();
        }

        @Override
        public void onTagLongClick(int position, String text) {
        }
    };

    /**
     * Styles both tag layouts alike, shows stored history, and wires the field, cancel, clear and
     * clear-history controls; expects searchEditText already assigned.
     */
    private void initViews(View root) {
        cancelView = root.findViewById(R.id.tv_cancel_search);
        root.findViewById(R.id.tv_clear).setOnClickListener((View view) -> clearInput(view));
        hotTagLayout = root.findViewById(R.id.hot_tag_container);
        hotTagLayout.setTagTextColor(getResources().getColor(R.color.label_color));
        hotTagLayout.setTagBackgroundColor(Color.parseColor("#f4f4f4"));
        hotTagLayout.setTagBorderColor(Color.parseColor("#f4f4f4"));
        // Zero is a fully transparent color, so the containers draw no background or border of
        // their own.
        hotTagLayout.setBackgroundColor(0);
        hotTagLayout.setBorderColor(0);
        // Tag text is capped at 13 characters.
        hotTagLayout.setTagMaxLength(13);
        // Converts 12 dp to pixels by truncation: at density 2.0 this is 24 px.
        hotTagLayout.setTagHorizontalPadding((int) (12 * getResources().getDisplayMetrics().density));
        hotTagLayout.setOnTagClickListener(tagClickListener);

        historyTagLayout = root.findViewById(R.id.his_tag_container);
        historyTagLayout.setTagTextColor(getResources().getColor(R.color.label_color));
        historyTagLayout.setTagBackgroundColor(Color.parseColor("#f4f4f4"));
        historyTagLayout.setTagBorderColor(Color.parseColor("#f4f4f4"));
        historyTagLayout.setBackgroundColor(0);
        historyTagLayout.setBorderColor(0);
        historyTagLayout.setTagHorizontalPadding((int) (12 * getResources().getDisplayMetrics().density));
        historyTagLayout.setOnTagClickListener(tagClickListener);
        historyTagLayout.setTagMaxLength(13);

        Set<String> history = getSearchHistory();
        // With nothing stored, the history tags are still set, to an empty list.
        if (history != null && !history.isEmpty()) {
            String[] parsedHistory = parseHistory(history);
            for (String historyKeyword : parsedHistory) {
                historyKeywords.add(historyKeyword);
            }
        }
        historyTagLayout.setTags(historyKeywords);
        clearHistoryButton = root.findViewById(R.id.clear);
        clearHistoryButton.setOnClickListener((View view) -> onClearHistoryClick(view));

        Drawable drawable = getResources().getDrawable(R.drawable.icon_search);
        // Rounds 14 dp to the nearest pixel: at density 2.625, 36.75 + 0.5 truncates to 37.
        int size = (int) (14 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        drawable.setBounds(0, 0, size, size);
        // setCompoundDrawables draws using the bounds set just above, without which the icon has
        // no size.
        searchEditText.setCompoundDrawables(drawable, null, null, null);
        searchEditText.setOnFocusChangeListener((View v, boolean hasFocus) -> onFocusChanged(root, v, hasFocus));
        searchEditText.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) -> onEditorAction(textView, actionId, keyEvent));
        cancelView.setOnClickListener((View view) -> onCancelClick(view));
        searchEditText.setOnClickListener((View view) -> onInputClick(view));
        // Focus is requested now and a tap is simulated 800 ms later; that tap only acts, through
        // onInputClick, if the field is not focusable by then.
        searchEditText.requestFocus();
        new Handler().postDelayed(() -> performInputClick(), 800);
    }

    private void clearInput(View view) {
        searchEditText.setText("");
    }

    private void onClearHistoryClick(View view) {
        clearHistory();
    }

    /**
     * Gaining focus shows the cancel control and the tag panel and reloads hot keywords; losing it
     * empties the field, makes it unfocusable and hides both the tag panel and the results.
     */
    private void onFocusChanged(View root, View view, boolean hasFocus) {
        if (hasFocus) {
            cancelView.setVisibility(View.VISIBLE);
            View searchLayout = root.findViewById(R.id.fl_search);
            searchLayout.setVisibility(View.VISIBLE);
            loadHotKeywords();
        } else {
            searchEditText.setText("");
            // Once unfocusable, the field becomes focusable again only when a tap reaches
            // onInputClick.
            searchEditText.setFocusable(false);
            searchEditText.setFocusableInTouchMode(false);
            cancelView.setVisibility(View.GONE);
            root.findViewById(R.id.fl_search).setVisibility(View.GONE);
            root.findViewById(R.id.news_container).setVisibility(View.GONE);
        }
    }


    /**
     * Handles only the keyboard's search action; empty text and other actions return false, so the
     * event is not consumed.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String text = searchEditText.getText().toString();
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            addHistory(text);
            currentKeyword = text;
            showSearchResult();
            return true;
        }
        return false;
    }

    private void onCancelClick(View view) {
        // Cancel closes the whole hosting activity, not just this fragment.
        getActivity().finish();
    }

    /**
     * Does nothing while the field is focusable. Otherwise it restores focusability and takes
     * focus, which fires onFocusChanged and reloads hot keywords, then forces the soft keyboard
     * open.
     */
    private void onInputClick(View view) {
        if (!searchEditText.isFocusable()) {
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    private void performInputClick() {
        searchEditText.performClick();
    }

    /**
     * Clears every entry in the search_history file and the visible tags; historyKeywords is left
     * as is, but the next addHistory rebuilds it from the now empty preferences.
     */
    private void clearHistory() {
        historyTagLayout.removeAllTags();
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Assigned before initViews, which uses the field directly.
        searchEditText = view.findViewById(R.id.et_search);
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Reapplies the status bar color when the fragment is shown again by show/hide, a change that
     * does not call onResume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((BaseActivity) getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
        }
    }
}
