/*
 * Shows nearby academies as a swipeable card deck, fetched 20 at a time from
 * "App.Academy.AcademyList" for the chosen academy. The filter icon fetches city and academy lists
 * into two single-choice tag rows. Picking a city reloads the academy row; picking an academy
 * hides the overlay and restarts the deck. When the card three from the end shows, onShow either
 * loads the next page and splices it in after the current cards, or rotates the deck so swiping
 * can go on. deckNumber ties each page request to the deck it was made for, so replies for a
 * replaced deck are dropped.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.NearbyAdapter;
import com.ralbetor.edu.android.beans.NearbyBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.huxq17.swipecardsview.SwipeCardsView;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyView extends BaseView {

    private SwipeCardsView cardsView;
    private List<NearbyBean> cardList = new ArrayList<NearbyBean>();
    private NearbyAdapter adapter;
    private String cityId = "", academyId = "";
    /**
     * Index of the card that was showing when a page was asked for; -1 means new cards are simply
     * appended.
     */
    private int pendingIndex = -1;
    /**
     * Counts the decks that an academy pick restarted; a page asked for an earlier deck is dropped.
     */
    private int deckNumber = 0;
    /**
     * hasMoreData is true only after a full page of 20. refreshing is set by an academy pick and
     * cleared in addCards.
     */
    private boolean hasMoreData = false, refreshing = false;

    public NearbyView(Context context) {
        super(context);
        title = "附近学校";
        initView();
    }

    private void bindFilters(JSONObject json) {
        TagFlowLayout locFilter = findView(R.id.tfl_locs);
        JSONArray locs = json.optJSONArray("nav");
        List<Pair<String, String>> locList = new ArrayList<>();
        // Index of the tag whose id equals the current pick, so a reopened row shows it selected.
        // It stays -1 if the current id is not in the list.
        int index = -1;
        for (int i = 0; i < locs.length(); i++) {
            JSONObject o = locs.optJSONObject(i);
            String locId = o.optString("cityId");
            if(locId.equals(cityId)) {
                index = i;
            }
            locList.add(new Pair<>(locId, o.optString("name")));
        }
        // Caps the city row at one selected tag, which the select listener relies on when it reads
        // a single index.
        locFilter.setMaxSelectCount(1);
        MyAdapter myAdapter = new MyAdapter(locList);
        if (index > -1) {
            myAdapter.setSelectedList(index);
        }
        locFilter.setAdapter(myAdapter);
        locFilter.setOnSelectListener(ids -> onCityFilterSelected(locList, ids));
        TagFlowLayout schoolFilter = findView(R.id.tfl_schs);
        JSONArray schools = json.optJSONArray("academy");
        List<Pair<String, String>> schoolList = new ArrayList<>();
        index = -1;
        for (int i = 0; i < schools.length(); i++) {
            JSONObject o = schools.optJSONObject(i);
            String schoolId = o.optString("academyId");
            if(schoolId.equals(academyId)) {
                index = i;
            }
            schoolList.add(new Pair<>(schoolId, o.optString("academyName")));
        }
        MyAdapter adapter = new MyAdapter(schoolList);
        if (index > -1) {
            adapter.setSelectedList(index);
        }
        schoolFilter.setAdapter(adapter);
        schoolFilter.setMaxSelectCount(1);
        schoolFilter.setOnSelectListener(ids -> onAcademyFilterSelected(schoolList, ids));

        findView(R.id.fl_filter).setVisibility(View.VISIBLE);
        // Tapping the overlay closes it without changing any pick.
        findView(R.id.fl_filter).setOnClickListener(v -> hideFilter(v));
    }

    private void onCityFilterSelected(List<Pair<String, String>> locList, Set<Integer> ids) {
        // With max select 1 the set holds one index; it is empty when the chosen tag is tapped
        // off, which goes back to no city, as before any pick.
        cityId = ids.isEmpty() ? "" : locList.get(ids.iterator().next()).first;
        // The academy list depends on the city, so a city pick fetches it again, and bindFilters
        // rebuilds both rows.
        loadAcademies();
    }

    private void onAcademyFilterSelected(List<Pair<String, String>> schoolList, Set<Integer> ids) {
        academyId = ids.isEmpty() ? "" : schoolList.get(ids.iterator().next()).first;
        // Starts a new deck. refreshing makes the request ask for page 1 and makes addCards clear
        // the list. pendingIndex -1 means a plain append. Bumping deckNumber makes replies still
        // pending for the old deck be ignored.
        findView(R.id.fl_filter).setVisibility(View.GONE);
        refreshing = true;
        pendingIndex = -1;
        deckNumber++;
        loadData();
    }

    private void hideFilter(View layout) {
        findView(R.id.fl_filter).setVisibility(View.GONE);
    }

    private void loadAcademies() {
        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {

                Map<String, String> data = new HashMap<String, String>();
                data.put("cityId", cityId);
                return NetUtil.httpPost(getContext(), "App.Academy.AcademyNav", data);
            }

            @Override
            protected void onPostExecute(String jsonStr) {
                handleResult(jsonStr);
            }

            protected void handleResult(String jsonStr) {
                super.onPostExecute(jsonStr);
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            // Each success rebuilds both tag rows and shows the overlay.
                            bindFilters(json.getJSONObject("data"));
                        } else {
                            showToast(json.getString("msg"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView() {

        initLayout(R.layout.layout_nearby, 0);
        findView(R.id.iv_nearby_filter).setOnClickListener(v -> onFilterIconClick(v));
        cardsView = findView(R.id.scv_container);
        cardsView.setCardsSlideListener(new SwipeCardsView.CardsSlideListener() {
            @Override
            public void onCardVanish(int position, SwipeCardsView.SlideType slideType) {

                System.out.println("okok " + position);


            }

            @Override
            public void onItemClick(View view, int position) {

                System.out.println("okok onItemClick = [" + position + "]");
            }

            @Override
            public void onShow(int position) {
                // near the end of the deck: load the next page, or rotate the deck so it starts at the current card
                if(position == cardList.size() - 3) {
                    if(hasMoreData) {
                        refreshing = false;
                        adapter.clearDistanceCache();
                        pendingIndex = position;
                        loadData();
                    } else {
                        // With no more pages the deck is rotated to start at the showing card:
                        // with 10 cards and position 7 the new order is 7, 8, 9, 0, ..., 6. The
                        // adapter is then set again so the view picks up the new order.
                        adapter.clearDistanceCache();
                        List<NearbyBean> newList = new ArrayList<>();
                        for (int i = position; i < cardList.size() + position; i++) {
                            newList.add(cardList.get(i % cardList.size()));
                        }
                        cardList.clear();
                        cardList.addAll(newList);
                        cardsView.setAdapter(adapter);
                    }
                }
            }
        });
        cardsView.retainLastCard(true);

        adapter = new NearbyAdapter(getContext(), cardList);
    }

    private void onFilterIconClick(View layout) {
        loadAcademies();
    }

    @Override
    protected void loadData() {

        new AsyncTask<String, Void, String>(){
            // Captured when the task is created, so it records the deck that was current when the
            // request was made.
            private final int forDeck = deckNumber;

            @Override
            protected String doInBackground(String... params) {

                Map<String, String> data = new HashMap<String, String>();
                // This view keys page 1 on its own refreshing flag rather than the inherited one.
                data.put("page", refreshing ? "1" : String.valueOf(page));
                data.put("perpage", String.valueOf(20));
                data.put("academyId", academyId);
                return NetUtil.httpPost(getContext(), "App.Academy.AcademyList", data);
            }

            @Override
            protected void onPostExecute(String jsonStr) {
                handleResult(jsonStr);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!destroyed) {
                    showLoadingMessage(R.string.loading);
                }
            }

            protected void handleResult(String jsonStr) {
                super.onPostExecute(jsonStr);
                if (!destroyed) {
                    dismissLoading();
                }
                // The loading message is dismissed before this check, so a dropped reply does not
                // leave it showing.
                if (forDeck != deckNumber) {
                    return;
                }

                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject jObj = json.getJSONObject("data");
                            addCards(jObj.optJSONArray("itemss"));
                            activate();
                        } else {
                            showToast(json.getString("msg"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void addCards(JSONArray jsonArray) {
        // The flag is cleared as soon as it is used. With page reset here and raised at the end,
        // the next request asks for page 2.
        if(refreshing) {
            refreshing = false;
            cardList.clear();
            page = 1;
        }
        if(pendingIndex != -1) {

            // cards from the current one on, then the new page, then the cards already seen
            List<NearbyBean> newList = new ArrayList<>();
            // With 20 cards, pendingIndex 17 and 20 new cards, the new deck is cards 17 to 19,
            // then the 20 new ones, then 0 to 16: 43 cards, with the showing card first.
            for (int i = pendingIndex; i < cardList.size(); i++) {
                newList.add(cardList.get(i));
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                NearbyBean bean = new NearbyBean(json);
                newList.add(bean);
            }
            for (int i = 0; i < pendingIndex; i++) {
                newList.add(cardList.get(i));
            }
            cardList.clear();
            cardList.addAll(newList);
            pendingIndex = -1;
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                NearbyBean bean = new NearbyBean(json);
                cardList.add(bean);
            }
        }
        // duplicate a short deck so it can keep cycling
        if(cardList.size() > 1 && cardList.size() < 4) {
            cardList.addAll(cardList);
        }
        // Advanced on every reply, including a refresh that has just reset it to 1.
        page++;
        // Only a full page of 20 counts as having more; a short page makes onShow rotate the deck
        // instead of loading.
        hasMoreData = jsonArray.length() < 20 ? false : true;
        adapter.clearDistanceCache();
        cardsView.setAdapter(adapter);
    }

    public void updateLocation(Location location) {
        adapter.updateDistances(location);
    }

    class MyAdapter extends TagAdapter<Pair<String, String>> {

        public MyAdapter(List<Pair<String, String>> datas) {
            super(datas);
        }

        @Override
        public View getView(FlowLayout parent, int position, Pair<String, String> bean) {
            TextView tv = new TextView(getContext());
            tv.setBackgroundResource(R.drawable.tag_background);
            tv.setTextColor(getContext().getResources().getColorStateList(R.color.tag_color));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // Padding is 12dp across and 4dp up and down; at density 3.0 that gives 36 px and 12
            // px.
            int pading = (int) (12 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            int padingV = (int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            tv.setPadding(pading, padingV, pading, padingV);
            tv.setGravity(Gravity.CENTER);
            tv.setText(bean.second);
            if(position == 0) {
                tv.setSelected(true);
            }
            return tv;
        }
    }
}
