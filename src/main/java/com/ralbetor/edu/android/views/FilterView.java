/*
 * Builds cascading rows of single-choice tags for filtering, loaded from the server for the
 * current navId and mode. loadFilters sends navId joined with the chosen ids, and buildFilters
 * turns the reply into filterGroups and redraws one row per group, each starting with an entry
 * whose id is empty. A pick in any row above the last collects selectedValues and reloads, so the
 * options of later rows follow earlier picks. A pick in the last row only collects the values and
 * reports them through DataCallBack. setNavID and setMode must be called before loadFilters, since
 * both are sent and mode also steers parsing.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.network.NetUtil;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterView extends FrameLayout {
    private Context context;
    private String navId;
    private String mode;

    /**
     * Holds one chosen id per row, in row order; an empty string selects the leading empty-id
     * entry of that row.
     */
    private List<String> selectedValues = new ArrayList<>();
    /**
     * Each pair is a group title and its (id, label) pairs; the raw List holds the
     * List<Pair<String, String>> built in buildFilters.
     */
    private List<Pair<String, List>> filterGroups = new ArrayList<>();
    /**
     * Holds the row layouts indexed like filterGroups; the array is created with a reply's group
     * count and reused while later replies have as many groups.
     */
    private TagFlowLayout[] tagLayouts;
    private LinearLayout container;
    private DataCallBack dataCallBack;

    /**
     * Used by the last row: it collects the picks and reports them with isClick true, without
     * reloading.
     */
    TagFlowLayout.OnSelectListener onSelectListener = new TagFlowLayout.OnSelectListener() {
        @Override
        public void onSelected(Set<Integer> selectPosSet) {
            collectSelected();
            if (dataCallBack != null) {
                dataCallBack.onFinish(navId, selectedValues, true);
            }
        }
    };

    public FilterView(@NonNull Context context) {
        super(context);
        init();
    }

    public FilterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this frame and keeps its row container, which buildFilters refills.
     */
    private void init() {
        context = getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.filters_layout, null);
        addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container = findViewById(R.id.ll_container);
    }

    /**
     * Used by every row above the last: a change there triggers a reload of the rows.
     */
    TagFlowLayout.OnSelectListener onSelectListenerSecondary = selectPosSet -> {
        onSelectionChanged(selectPosSet);
    };


    /**
     * Appends ",value" for each non-empty value except the last one, which is never included. For
     * example, ["3", "", "7", "9"] gives ",3,7".
     */
    private String joinSelected(List<String> selected) {
        StringBuilder tempSelected = new StringBuilder();
        for (int i = 0; i < selected.size() - 1; i++) {
            if (!TextUtils.isEmpty(selected.get(i))) {
                tempSelected.append("," + selected.get(i));
            }
        }
        return tempSelected.toString();
    }

    public void loadFilters(final boolean isClick) {
        String tempSelected = joinSelected(selectedValues);
        // With navId "12" and the suffix above, the request sends "12,3,7".
        String filterNavId = navId + tempSelected;
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                return requestNav(params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                // Only a successful reply with a non-empty nav array rebuilds the rows. Every
                // other outcome, including a parse error, shows the network-failure toast and
                // keeps the old rows.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jo = new JSONObject(s);
                        if (jo.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONArray ja = jo.optJSONObject("data").optJSONArray("nav");
                            if (ja != null && ja.length() > 0) {
                                buildFilters(ja, isClick);
                                return;
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                showToast(R.string.error_network_fail);
            }

            protected String requestNav(String... params) {
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("navIds", filterNavId);
                args.put("navType", mode);
                return NetUtil.httpPost(context, "App.Nav.GetSubNav", args);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * mode is sent as navType and also chooses the parsing branch in buildFilters.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    private void buildFilters(JSONArray ja, boolean isClick) {
        filterGroups.clear();
        if (ja != null) {
            // Mode "6" yields a single group of course ids and names; every other mode yields one
            // group per nav element, titled from its title field.
            if (mode.equals("6")) {
                List<Pair<String, String>> valuePairs = new ArrayList<>();
                valuePairs.add(new Pair<>("", "不限"));
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.optJSONObject(i);
                    if (jo != null) {
                        String id = jo.optString("coursesId");
                        String name = jo.optString("coursesName");
                        valuePairs.add(new Pair<>(id, name));
                    }
                }
                String filterName = "项目";
                filterGroups.add(new Pair<>(filterName, valuePairs));
            } else {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.optJSONObject(i);
                    if (jo != null) {
                        String filterName = jo.optString("title");
                        JSONArray valueArray = jo.optJSONArray("data");
                        List<Pair<String, String>> valuePairs = new ArrayList<>();
                        valuePairs.add(new Pair<>("", "不限"));
                        if (valueArray != null && valueArray.length() > 0) {
                            for (int j = 0; j < valueArray.length(); j++) {
                                JSONObject valueObject = valueArray.optJSONObject(j);
                                if (valueObject != null) {
                                    // Items of the last group use id/title, or classId/name when
                                    // id is absent; items of earlier groups use navId/name.
                                    if (i == ja.length() - 1) {
                                        if (valueObject.has("id")) {
                                            String id = valueObject.optString("id");
                                            String name = valueObject.optString("title");
                                            valuePairs.add(new Pair<>(id, name));
                                        } else {
                                            String id = valueObject.optString("classId");
                                            String name = valueObject.optString("name");
                                            valuePairs.add(new Pair<>(id, name));
                                        }
                                    } else {
                                        String id = valueObject.optString("navId");
                                        String name = valueObject.optString("name");
                                        valuePairs.add(new Pair<>(id, name));
                                    }
                                } else {
                                    // An item that is not an object, such as a plain string, takes
                                    // its index as the id and its string form as the label.
                                    String id = String.valueOf(j);
                                    String name = valueArray.optString(j);
                                    valuePairs.add(new Pair<>(id, name));
                                }
                            }
                        }
                        filterGroups.add(new Pair<>(filterName, valuePairs));
                    }
                }
            }
        }
        // The rows are rebuilt from scratch on every reply.
        container.removeAllViews();
        // selectedValues is padded with an empty id for each group it has no pick for, e.g. the
        // first time; otherwise it keeps the picks from collectSelected.
        if (selectedValues.size() < filterGroups.size()) {
            for (int i = selectedValues.size(); i < filterGroups.size(); i++) {
                selectedValues.add("");
            }
        }
        if (tagLayouts == null || tagLayouts.length != filterGroups.size()) {
            tagLayouts = new TagFlowLayout[filterGroups.size()];
        }

        for (int i = 0; i < filterGroups.size(); i++) {
            View filter = LayoutInflater.from(getContext()).inflate(R.layout.filter_item, null);
            TextView nameView = filter.findViewById(R.id.tv_filter_name);
            nameView.setText(filterGroups.get(i).first + "：");
            TagFlowLayout flowLayout = filter.findViewById(R.id.tfl_container);
            flowLayout.setMaxSelectCount(1);
            MyAdapter myAdapter = new MyAdapter(filterGroups.get(i).second);
            // Finds the stored id in the new row's options; an id that is no longer offered maps
            // to position 0.
            int selectedPos = indexOfValue(selectedValues.get(i), filterGroups.get(i).second);
            myAdapter.setSelectedList(selectedPos);
            flowLayout.setAdapter(myAdapter);

            tagLayouts[i] = flowLayout;

            // Only the last row gets the listener that reports without reloading.
            if (i == filterGroups.size() - 1) {
                flowLayout.setOnSelectListener(onSelectListener);
            } else {
                flowLayout.setOnSelectListener(onSelectListenerSecondary);
            }

            // A divider goes before every row except the first.
            if (i > 0) {
                View line = getLine();
                container.addView(line);
            }

            container.addView(filter);
        }

        // Reports the current picks after each rebuild, passing on whether a tag pick caused it.
        if (dataCallBack != null) {
            dataCallBack.onFinish(navId, selectedValues, isClick);
        }
    }

    /**
     * Linear search by id; a missing value returns 0, the leading empty-id entry, which every
     * group has.
     */
    private int indexOfValue(String value, List<Pair<String, String>> valuePairs) {
        for (int i = 0; i < valuePairs.size(); i++) {
            if (value.equals(valuePairs.get(i).first)) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Renders each (id, label) pair as a padded, centred tag showing the label.
     */
    class MyAdapter extends TagAdapter<Pair<String, String>> {

        public MyAdapter(List<Pair<String, String>> datas) {
            super(datas);
        }

        @Override
        public View getView(FlowLayout parent, int position, Pair<String, String> o) {
            TextView tv = new TextView(getContext());
            tv.setBackgroundResource(R.drawable.tag_background);
            tv.setTextColor(getResources().getColorStateList(R.color.tag_color));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // Converts 12 dp and 4 dp to pixels with rounding; at density 3.0 that gives 36 and 12
            // px.
            int xPixels = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
            int yPixels = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
            tv.setPadding(xPixels, yPixels, xPixels, yPixels);
            tv.setGravity(Gravity.CENTER);
            tv.setText(o.second);
            // The tag at position 0 starts in the selected state when its view is created.
            if (position == 0) {
                tv.setSelected(true);
            }
            return tv;
        }
    }

    /**
     * Collects the picks, then requests again with isClick true, so the rebuilt rows report as a
     * click.
     */
    private void onSelectionChanged(Set<Integer> selectPosSet) {
        collectSelected();
        loadFilters(true);
    }

    /**
     * Maps the single selected index of each row to its id; setMaxSelectCount(1) caps each row at
     * one. A row whose pick was tapped off maps to its leading empty-id entry.
     */
    private void collectSelected() {
        selectedValues.clear();
        for (int i = 0; i < tagLayouts.length; i++) {
            TagFlowLayout tagFlowLayout = tagLayouts[i];
            Set<Integer> picked = tagFlowLayout.getSelectedList();
            int index = picked.isEmpty() ? 0 : picked.iterator().next();
            List<Pair<String, String>> values = filterGroups.get(i).second;
            Pair<String, String> selected = values.get(index);
            selectedValues.add(selected.first);
        }
    }

    /**
     * Builds a full-width divider 1 dp high, rounded to pixels.
     */
    private View getLine() {
        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.line_color));
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * getResources().getDisplayMetrics().density + 0.5f)));
        return line;
    }

    public void setNavID(String navId) {
        this.navId = navId;
    }

    public void setDataCallBack(DataCallBack dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    /**
     * Receives navId, the chosen id for each row, and whether a tag pick caused the report.
     */
    public interface DataCallBack {
        void onFinish(String navId, List<String> values, boolean isClick);
    }

}
