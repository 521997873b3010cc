/*
 * Stand-in for the AddressSelector library's region picker (the library is not served by any
 * registry), written from its callers: a panel with a close button, a tab row (province, city,
 * county, street) and a list of the current level's regions, read from assets/address_regions.json
 * (a tree of {"name", "children"}). Picking a region opens the next level; picking one with no
 * lower level reports the whole choice to the OnAddressSelectedListener.
 */
package com.smarttop.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.smarttop.library.bean.City;
import com.smarttop.library.bean.County;
import com.smarttop.library.bean.Province;
import com.smarttop.library.bean.Street;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AddressSelector {

    public interface OnDialogCloseListener {
        /** The panel's close button was tapped. */
        void dialogclose();
    }

    private static final String DATA_FILE = "address_regions.json";
    private static final int LEVELS = 4;
    private static final int TEXT_COLOR = Color.parseColor("#333333");

    private final Context context;
    private final JSONArray provinces;
    private final LinearLayout view;
    private final TextView[] tabs = new TextView[LEVELS];
    private final View[] indicators = new View[LEVELS];
    private final ArrayAdapter<String> listAdapter;
    private final List<String> names = new ArrayList<>();

    /** Regions of each level as shown: level 0 is the provinces, the rest come from the choice above. */
    private final JSONArray[] levelItems = new JSONArray[LEVELS];
    /** Chosen position of each level, or -1. */
    private final int[] chosen = {-1, -1, -1, -1};
    private int currentLevel;

    private int indicatorColor = Color.parseColor("#E53935");
    private int selectedTextColor = Color.parseColor("#E53935");
    private OnAddressSelectedListener addressSelectedListener;
    private OnDialogCloseListener dialogCloseListener;

    public AddressSelector(Context context) {
        this.context = context;
        this.provinces = readRegions(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        // Taps on the panel stay on the panel and do not reach the views behind it.
        view.setClickable(true);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = newText("所在地区", padding);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = newText("×", padding);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogCloseListener != null) {
                    dialogCloseListener.dialogclose();
                }
            }
        });
        header.addView(close);
        view.addView(header);

        LinearLayout tabRow = new LinearLayout(context);
        for (int i = 0; i < LEVELS; i++) {
            final int level = i;
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(LinearLayout.VERTICAL);
            tabs[i] = newText("", padding);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLevel(level);
                }
            });
            tab.addView(tabs[i]);
            indicators[i] = new View(context);
            tab.addView(indicators[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * density)));
            tabRow.addView(tab);
        }
        view.addView(tabRow);

        listAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setTextColor(position == chosen[currentLevel] ? selectedTextColor : TEXT_COLOR);
                return item;
            }
        };
        ListView list = new ListView(context);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                choose(position);
            }
        });
        view.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        levelItems[0] = provinces;
        showLevel(0);
    }

    private TextView newText(String text, int padding) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(TEXT_COLOR);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private static JSONArray readRegions(Context context) {
        try (InputStream in = context.getAssets().open(DATA_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the region data " + DATA_FILE, e);
        }
    }

    /** Sets the colour (a colour resource) of the line under the current tab. */
    public void setIndicatorBackgroundColor(int colorRes) {
        indicatorColor = ContextCompat.getColor(context, colorRes);
        refresh();
    }

    /** Sets the colour (a colour resource) of the chosen region's text in the tabs and the list. */
    public void setTextSelectedColor(int colorRes) {
        selectedTextColor = ContextCompat.getColor(context, colorRes);
        refresh();
    }

    public void setOnAddressSelectedListener(OnAddressSelectedListener listener) {
        this.addressSelectedListener = listener;
    }

    public void setOnDialogCloseListener(OnDialogCloseListener listener) {
        this.dialogCloseListener = listener;
    }

    /** The panel to place on screen. */
    public View getView() {
        return view;
    }

    private void showLevel(int level) {
        currentLevel = level;
        names.clear();
        JSONArray items = levelItems[level];
        for (int i = 0; i < items.length(); i++) {
            names.add(items.optJSONObject(i).optString("name"));
        }
        refresh();
    }

    private void choose(int position) {
        chosen[currentLevel] = position;
        for (int i = currentLevel + 1; i < LEVELS; i++) {
            chosen[i] = -1;
            levelItems[i] = null;
        }
        JSONArray children = levelItems[currentLevel].optJSONObject(position).optJSONArray("children");
        if (currentLevel + 1 < LEVELS && children != null && children.length() > 0) {
            levelItems[currentLevel + 1] = children;
            showLevel(currentLevel + 1);
            return;
        }
        refresh();
        if (addressSelectedListener != null) {
            Province province = new Province();
            province.name = chosenName(0);
            City city = null;
            County county = null;
            Street street = null;
            if (chosen[1] >= 0) {
                city = new City();
                city.name = chosenName(1);
            }
            if (chosen[2] >= 0) {
                county = new County();
                county.name = chosenName(2);
            }
            if (chosen[3] >= 0) {
                street = new Street();
                street.name = chosenName(3);
            }
            addressSelectedListener.onAddressSelected(province, city, county, street);
        }
    }

    private String chosenName(int level) {
        return levelItems[level].optJSONObject(chosen[level]).optString("name");
    }

    /** Tabs show each chosen level's name and "请选择" on an open level; levels below are hidden. */
    private void refresh() {
        for (int i = 0; i < LEVELS; i++) {
            boolean shown = levelItems[i] != null;
            ((View) tabs[i].getParent()).setVisibility(shown ? View.VISIBLE : View.GONE);
            tabs[i].setText(chosen[i] >= 0 ? chosenName(i) : "请选择");
            tabs[i].setTextColor(i == currentLevel ? selectedTextColor : TEXT_COLOR);
            indicators[i].setBackgroundColor(i == currentLevel ? indicatorColor : Color.TRANSPARENT);
        }
        listAdapter.notifyDataSetChanged();
    }
}
