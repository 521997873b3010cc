/*
 * Shows one partner's detail page: an image carousel with a circle indicator, a brief text, a set
 * of styled tags and a register button. loadData fetches the partner by sid on the AsyncTask
 * thread pool, and the main-thread callback fills the tags, the brief and the image URL list.
 * MyAdapter reads imageUrls directly, so the carousel shows whatever is in that list after
 * notifyDataSetChanged. The register button opens OnlineApplyActivity without passing any data.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;

import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.OnlineApplyActivity;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerView extends BaseView {
    private String sid;
    private ViewPager pager;
    private TextView briefView;
    private CirclePageIndicator indicator;
    private TagContainerLayout tagContainer;
    /**
     * Read live by MyAdapter; it must be changed only on the main thread and followed by
     * pagerAdapter.notifyDataSetChanged.
     */
    private List<String> imageUrls = new ArrayList<>();
    private MyAdapter pagerAdapter = new MyAdapter();

    public PartnerView(Context context, String sid, String title) {
        super(context);
        setTitle(title);
        this.sid = sid;
        initView();
    }

    private void initView(){
        initLayout(R.layout.partner_layout, 0);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The cast applies before the multiplication, so integer division follows. Example: width
        // 1080 px, density 3 gives 1080 - 144 = 936, then 936 * 353 / 660 = 500 px.
        int pagerHeight = (int) (metrics.widthPixels - 48 * metrics.density) * 353 / 660;
        pager = findView(R.id.pager);
        indicator = findView(R.id.indicator);
        // The height is set on the existing layout params before the first layout pass, so no
        // requestLayout is needed here.
        pager.getLayoutParams().height = pagerHeight;
        pager.setAdapter(pagerAdapter);
        // The indicator is bound after the adapter is set so it can read the page count from the
        // pager.
        indicator.setViewPager(pager, 0);

        briefView = findView(R.id.partner_brief);

        tagContainer = findView(R.id.tag_container);
        tagContainer.setTagTextColor(Color.parseColor("#323232"));
        tagContainer.setTagBackgroundColor(Color.WHITE);
        tagContainer.setTagBorderColor(Color.WHITE);
        tagContainer.setBackgroundColor(Color.TRANSPARENT);
        tagContainer.setBorderColor(Color.TRANSPARENT);
        // Tags longer than 13 characters are cut by the tag library.
        tagContainer.setTagMaxLength(13);
        tagContainer.setBorderRadius(0);
        tagContainer.setTagBorderRadius(0);
        // Padding in dp converted to pixels with rounding: density 2 gives 24 px horizontal and 12
        // px vertical.
        tagContainer.setTagHorizontalPadding((int)(12 * metrics.density + 0.5));
        tagContainer.setTagVerticalPadding((int)(6 * metrics.density + 0.5));
        tagContainer.setTagBdDistance(2.5f);

        findView(R.id.partner_reg).setOnClickListener(this::onRegisterClick);
    }

    private void onRegisterClick(View v){
        // Started from the view's context; no extras are put on the intent.
        Intent intent = new Intent(getContext(), OnlineApplyActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    protected void loadData(){
        new AsyncTask<String, String, String>(){
            @Override
            protected String doInBackground(String... strings) {
                return requestData(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            // Only a successful reply calls activate; a non-success "ret" shows the server
            // message and returns without the network error toast.
            protected void handleResult(String s){
                super.onPostExecute(s);
                refresher.setRefreshing(false);
                if(!TextUtils.isEmpty(s)){
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if(jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE){
                            JSONObject data = jsonObject.getJSONObject("data");
                            // setTags loops over the array directly, so this relies on
                            // "art_zhuanye" being present in a successful reply; a
                            // NullPointerException lands in the catch and shows the
                            // network-failure toast.
                            setTags(data.optJSONArray("art_zhuanye"));
                            briefView.setText(data.optString("s_brief"));
                            JSONArray array = data.optJSONArray("s_img");
                            imageUrls.clear();
                            if(array != null) {
                                for (int i = 0; i < array.length(); i++){
                                    String url = array.optString(i);
                                    // Empty strings are skipped so the carousel never tries to
                                    // load a blank path.
                                    if(url != null && !url.isEmpty()){
                                        imageUrls.add(url);
                                    }
                                }
                            }
                            // The pager's parent is hidden as a whole when there are no images, so
                            // the carousel area takes no space.
                            if(imageUrls.isEmpty()){
                                ((View)pager.getParent()).setVisibility(View.GONE);
                            }else{
                                ((View)pager.getParent()).setVisibility(View.VISIBLE);
                            }
                            pagerAdapter.notifyDataSetChanged();
                            // Keeps every image page alive instead of recreating it while swiping;
                            // with few images this avoids reloading through Glide.
                            pager.setOffscreenPageLimit(imageUrls.size());
                            activate();
                        }else{
                            showToast(jsonObject.getString("msg"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 数据出错
                showToastRes(R.string.error_network_fail);
            }

            protected String requestData(String... strings){
                Map<String, String> params = new HashMap<>();
                // sid is the only request parameter; the result has no paging.
                params.put("sid", sid);
                return NetUtil.httpPost(getContext(), "App.Academy.GetPartners", params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setTags(JSONArray array){
        // Each array element is read with optString, so a non-string element becomes its string
        // form and the tag list keeps the array's order.
        List<String> tags = new ArrayList<>();
        for(int i = 0; i < array.length(); i++){
            tags.add(array.optString(i));
        }
        tagContainer.setTags(tags);
    }

    class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reads the shared list each time, so the count follows imageUrls after every
            // notifyDataSetChanged.
            return imageUrls.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is a new ImageView loaded through Glide, with the placeholder shown both
            // while loading and on error.
            ImageView imageView = new ImageView(getContext());
            String path = imageUrls.get(position);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GlideApp.with(getContext()).load(path)
                    .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                    .into(imageView);
            // 注意添加view到container中
            container.addView(imageView, new ViewPager.LayoutParams());
            // The view itself is the page key, which is why isViewFromObject compares identity and
            // destroyItem removes the object as a view.
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }
}
