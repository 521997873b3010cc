/*
 * Fetches one index payload in the background and fills a banner carousel, a video pager, a book
 * pager and a three-cell image grid from its arrays, hiding any section whose array is missing or
 * empty. loadIndexData runs the request on the thread pool and passes the reply to bindIndexData,
 * which hands each array to bindBanners, bindVideos, bindBooks or bindGridImages. These methods
 * refill list fields that the adapters read directly, then either create the adapters or notify
 * them. Pull-to-refresh and reloadData rerun the same path. Scrolling switches the status bar
 * style once the search bar's measured position is passed, and pause and resume stop and restart
 * banner auto-scroll.
 */
package com.ralbetor.edu.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.BaseActivity;
import com.ralbetor.edu.android.activity.DeliShowActivity;
import com.ralbetor.edu.android.activity.MainActivity;
import com.ralbetor.edu.android.activity.MaterialActivity;
import com.ralbetor.edu.android.activity.PartnerActivity;
import com.ralbetor.edu.android.activity.SearchActivity;
import com.ralbetor.edu.android.activity.WebActivity;
import com.ralbetor.edu.android.adapters.BookAdapter;
import com.ralbetor.edu.android.adapters.VideoAdapter;
import com.ralbetor.edu.android.beans.BookBean;
import com.ralbetor.edu.android.beans.VideoBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.ImageUtils;
import com.ralbetor.edu.android.views.ScalePageTransformer;
import com.ralbetor.edu.android.views.UserScrollView;
import com.ralbetor.edu.android.views.WrapContentAutoPager;
import com.ralbetor.edu.android.views.WrapContentPager;
import com.ralbetor.edu.android.views.viewpagerindicator.LinePageIndicator;
import com.lzy.ninegrid.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexFragment extends BaseFragment {

    private WrapContentAutoPager bannerPager;
    private LinePageIndicator indicator;
    private WrapContentPager videoPager;
    private WrapContentPager bookPager;

    /**
     * Each pair holds the banner image URL first and the click-through URL second, read from
     * "tubm" and "url"; BannerAdapter indexes this list directly, so it is refilled before
     * notifyDataSetChanged is called.
     */
    private List<Pair<String, String>> bannerList = new ArrayList<>();
    private List<VideoBean> videoList = new ArrayList<>();
    private List<BookBean> bookList = new ArrayList<>();
    /**
     * Pairs of "DLId" and image URL; after bindGridImages it holds at least three entries, because
     * short lists are padded by repetition.
     */
    private List<Pair<String, String>> gridList = new ArrayList<>();
    /**
     * Receives one ImageInfo per received grid entry, with the thumbnail and large URLs both set
     * to the same image URL.
     */
    private List<ImageInfo> gridImageInfos = new ArrayList<>();

    private VideoAdapter videoAdapter;
    private BookAdapter bookAdapter;
    private BannerAdapter bannerAdapter = new BannerAdapter();
    private LinearLayout gridLayout;
    private SwipeRefreshLayout refresher;

    /**
     * Window y position of the search bar, read on the first scroll callback; 0 means it has not
     * been measured yet.
     */
    private int statusBarThreshold = 0;
    /**
     * 1 means the light status bar is cleared (near the top), 0 means it is set; it starts at 1
     * and lets updateStatusBarColor call the activity only when the state changes, not on every
     * scroll event.
     */
    private int statusBarState = 1;
    private AccountManager accountManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout's root layout attributes are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_index, null);
        accountManager = AccountManager.getInstance(getActivity());
        return view;
    }

    @Override
    public void reloadData() {
        loadIndexData();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Below Lollipop the menu icon gets a 12dp top margin, converted to pixels with +0.5
        // rounding; at density 1.5 this is 18 + 0.5 = 18.5, truncated to 18px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View ivMenu = view.findViewById(R.id.iv_menu);
            ((ViewGroup.MarginLayoutParams) ivMenu.getLayoutParams()).topMargin = (int) (12.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);
        }
        view.findViewById(R.id.ll_search).setOnClickListener(v -> onSearchClick(v));
        view.findViewById(R.id.ll_school).setOnClickListener(v -> onSchoolClick(v));
        view.findViewById(R.id.ll_material).setOnClickListener(v -> onMaterialClick(v));
        view.findViewById(R.id.ll_online).setOnClickListener(v -> onOnlineClick(v));
        view.findViewById(R.id.ll_exam).setOnClickListener(v -> onExamClick(v));
        // Captured here so the scroll listener can measure the search bar's position later.
        LinearLayout searchBar = view.findViewById(R.id.ll_search);

        refresher = view.findViewById(R.id.srl_refresher);
        refresher.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // Pulling down goes through refreshIndex, which reruns the same request as the first load.
        refresher.setOnRefreshListener(() -> refreshIndex());

        UserScrollView scrollView = view.findViewById(R.id.usv_scrollview);
        scrollView.setOnScrollListener((newX, newY, oldX, oldY) -> updateStatusBarColor(searchBar, newX, newY, oldX, oldY));

        bannerPager = view.findViewById(R.id.vp_banner);
        bannerPager.setScrollDurationFactor(2);
        bannerPager.setBorderAnimation(true);
        bannerPager.setSlideBorderMode(1);

        // Keeps up to 30 banner pages on each side alive, so swiping through a normal-sized banner
        // list does not destroy and reload its images.
        bannerPager.setOffscreenPageLimit(30);
        bannerPager.setInterval(3000);
        bannerPager.setAdapter(bannerAdapter);
        indicator = view.findViewById(R.id.lpi_indicator);

        view.findViewById(R.id.iv_menu).setOnClickListener(v -> onMenuClick(v));

        videoPager = view.findViewById(R.id.vp_video);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoPager.getLayoutParams();
        // 24dp side margins, so the neighbouring video pages show at the edges; at density 2.0
        // each margin is 48px.
        params.leftMargin = (int) (24.0f * getResources().getDisplayMetrics().density + 0.5f);
        params.rightMargin = (int) (24.0f * getResources().getDisplayMetrics().density + 0.5f);
        videoPager.setPageTransformer(false, new ScalePageTransformer(false));

        bookPager = view.findViewById(R.id.vp_book);
        LinearLayout.LayoutParams bookParams = (LinearLayout.LayoutParams) bookPager.getLayoutParams();
        // The book pager is half the screen wide and centered: on a 1080px screen padding is 270,
        // width is 1080 - 540 = 540, and the 270px left margin centers it.
        int padding = getResources().getDisplayMetrics().widthPixels / 4;
        bookParams.width = getResources().getDisplayMetrics().widthPixels - padding * 2;
        bookParams.leftMargin = padding;
        bookPager.setPageTransformer(false, new ScalePageTransformer(true));
        // touches on the surrounding area are forwarded to the book pager
        View bookParent = (View) bookPager.getParent();
        // Returning true consumes every event after forwarding it, so drags on the strips beside
        // the narrow pager still move it.
        bookParent.setOnTouchListener((v, event) -> onBookAreaTouch(v, event));

        gridLayout = view.findViewById(R.id.ll_grid);
        // Waits until the grid has a real width, then sets height to width / 1.3151 (1000px wide
        // gives 760px), and removes itself so this runs once.
        gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                if (gridLayout.getWidth() > 0) {
                    int height = (int) (gridLayout.getWidth() / 1.3151f);
                    gridLayout.getLayoutParams().height = height;
                    gridLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        // The first load runs as soon as the view exists; later loads come from reloadData.
        loadIndexData();
    }

    private void onSearchClick(View v) {
        startActivity(new Intent(getActivity(), SearchActivity.class));
    }

    private void onSchoolClick(View v) {
        startActivity(new Intent(getActivity(), PartnerActivity.class));
    }

    private void onMaterialClick(View v) {
        Intent intent = new Intent(getActivity(), MaterialActivity.class);
        // MaterialActivity is opened by all three entries, which differ only in the "mode" extra:
        // "1" here, "2" for online, "3" for exam.
        intent.putExtra("mode", "1");
        startActivity(intent);
    }

    private void onOnlineClick(View v) {
        Intent intent = new Intent(getActivity(), MaterialActivity.class);
        intent.putExtra("mode", "2");
        startActivity(intent);
    }

    private void onExamClick(View v) {
        Intent intent = new Intent(getActivity(), MaterialActivity.class);
        intent.putExtra("mode", "3");
        startActivity(intent);
    }

    private void refreshIndex() {
        // Shows the spinner when the refresh comes from a pull; handleResult hides it again
        // whether the request succeeds or fails.
        refresher.setRefreshing(true);
        reloadData();
    }

    /**
     * With a threshold of 150, scrolling to y 200 sets state 0 and the light status bar; scrolling
     * back to y 100 sets state 1 and clears it; events that stay on one side make no calls.
     */
    private void updateStatusBarColor(LinearLayout view, int newX, int newY, int oldX, int oldY) {
        // Measured on first scroll, after layout has placed the bar; if the bar really sits at y 0
        // it is measured again on every call.
        if (statusBarThreshold == 0) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            statusBarThreshold = location[1];
        }
        if (newY > statusBarThreshold) {
            if (statusBarState != 0) {
                statusBarState = 0;
                ((BaseActivity) getActivity()).setLightStatusBar(getResources().getColor(R.color.colorPrimary));
            }
        } else {
            if (statusBarState != 1) {
                statusBarState = 1;
                ((BaseActivity) getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
            }
        }
    }

    private void onMenuClick(View view) {
        ((MainActivity) getActivity()).openDrawer();
    }

    private boolean onBookAreaTouch(View v, MotionEvent event) {
        // Replays the touch on the book pager, as if it had landed on the pager itself.
        bookPager.dispatchTouchEvent(event);
        return true;
    }

    /**
     * Builds one ImageView per bannerList entry; getCount reads the list size, so the page count
     * follows the list after each notify.
     */
    class BannerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Pair<String, String> pair = bannerList.get(position);
            ImageView imageView = new ImageView(getActivity());
            // FIT_XY stretches the image to the full page, ignoring its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(true);
            container.addView(imageView);

            // downloadOnly stores the image as a file; onResourceReady decodes that file at full
            // size and sets it on this page's view. Returning false lets Glide go on notifying the
            // request's target.
            GlideApp.with(getActivity())
                    .downloadOnly()
                    .load(pair.first)
                    .listener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                    Target<File> target, boolean isFirstResource) {
                            e.printStackTrace();
                            System.out.println("BannerAdapter.onLoadFailed " + e);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(File resource, Object model,
                                                       Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            System.out.println("BannerAdapter.onResourceReady " + resource.getAbsolutePath());
                            Bitmap bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath());
                            imageView.setImageBitmap(bitmap);
                            return false;
                        }
                    })
                    .submit();
            // The click URL is captured per page; an empty or null URL makes the click do nothing.
            String url = pair.second;
            imageView.setClickable(true);
            imageView.setOnClickListener((v) -> onBannerClick(url, v));
            return imageView;
        }

        private void onBannerClick(String url, View v) {
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object returned by instantiateItem is the ImageView itself, so removing it is
            // enough.
            container.removeView(((View) object));
        }

        @Override
        public int getCount() {
            return bannerList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Pages are their own keys, because instantiateItem returns the view it adds.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A new banner list rebuilds every page, so no page keeps an old image or link.
            return POSITION_NONE;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are just the position as text, such as "0" or "1".
            return String.valueOf(position);
        }
    }

    /**
     * Each call starts a new task. THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks instead
     * of queuing it behind them on the serial default executor.
     */
    private void loadIndexData() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs on a worker thread; the raw response text goes to onPostExecute on the main
                // thread.
                return fetchIndex(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);
                // The screen may have gone while the request ran.
                if (getView() == null) {
                    return;
                }
                // Stopped before parsing, so the spinner ends on success, server error and failure
                // alike.
                refresher.setRefreshing(false);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // On SUCCESS_CODE the "data" object is bound; any other code shows the
                        // server's "msg". A missing key, bad JSON or an exception thrown while
                        // binding falls to the catch and then to the generic network toast.
                        int ret = jsonObject.getInt("ret");
                        if (ret == NetUtil.SUCCESS_CODE) {
                            bindIndexData(jsonObject.getJSONObject("data"));
                        } else {
                            showToast(jsonObject.getString("msg"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the result is null or empty, or when any exception was caught
                // above.
                showToast(R.string.error_network_fail);
            }

            protected String fetchIndex(String[] params) {
                // Posts the "App.Index.Index" action with no parameters; the reply string is
                // returned as it comes.
                return NetUtil.httpPost(getActivity(), "App.Index.Index", null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The list is refilled in place, so an existing adapter that holds it sees the new items after
     * notify. Only the first call sets the offscreen limit and the starting page (middle item: 5
     * videos start at index 2, 4 also at 2); later calls keep those settings.
     */
    private void bindVideos(JSONArray array) {
        videoList.clear();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, and that null goes to
            // VideoBean unchanged.
            VideoBean videoBean = new VideoBean(array.optJSONObject(i));
            videoList.add(videoBean);
        }
        if (videoAdapter == null) {
            videoAdapter = new VideoAdapter(getActivity(), videoList);
            videoPager.setOffscreenPageLimit(array.length());
            videoPager.setAdapter(videoAdapter);
            videoPager.setCurrentItem(array.length() / 2);
        } else {
            videoAdapter.notifyDataSetChanged();
        }
    }

    private void bindGridImages(JSONArray array) {
        gridList.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            // "tubm" holds the image URL; "DLId" becomes the first element of the pair.
            String imageUrl = jsonObject.optString("tubm");
            gridList.add(new Pair<>(jsonObject.optString("DLId"), imageUrl));

            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setThumbnailUrl(imageUrl);
            imageInfo.setBigImageUrl(imageUrl);
            gridImageInfos.add(imageInfo);
        }
        // repeat entries so that all three grid cells have an image
        for (int i = 0; gridList.size() < 3; i++) {
            gridList.add(gridList.get(i));
        }
        ImageView iv_grid1 = getView().findViewById(R.id.iv_grid1);
        ImageView iv_grid2 = getView().findViewById(R.id.iv_grid2);
        ImageView iv_grid3 = getView().findViewById(R.id.iv_grid3);

        // Image loading waits for the first cell to be laid out, because drawGridImage crops to
        // each view's current width and height.
        iv_grid1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                if (iv_grid1.getHeight() > 0) {
                    iv_grid1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    loadGridImage(iv_grid1, gridList.get(0).second, ImageUtils.HalfType.LEFT, false);
                    loadGridImage(iv_grid2, gridList.get(1).second, ImageUtils.HalfType.TOP_RIGHT, false);
                    TextView tv_more = getView().findViewById(R.id.tv_more);
                    // The "+N" label takes the third cell's exact size so that it covers that
                    // cell.
                    tv_more.getLayoutParams().height = iv_grid3.getHeight();
                    tv_more.getLayoutParams().width = iv_grid3.getWidth();
                    // Only lists with more than three entries before padding reach this branch: 5
                    // entries show "+2" over a darkened third image. Padded lists are exactly
                    // three long and take the else branch.
                    if (gridList.size() > 3) {
                        int more = gridList.size() - 3;
                        tv_more.setVisibility(View.VISIBLE);
                        tv_more.setText("+" + more);
                        loadGridImage(iv_grid3, gridList.get(2).second, ImageUtils.HalfType.BOTTOM_RIGHT, true);
                    } else {
                        loadGridImage(iv_grid3, gridList.get(2).second, ImageUtils.HalfType.BOTTOM_RIGHT, false);
                        tv_more.setVisibility(View.GONE);
                    }

                    // All four cells open the same DeliShowActivity, whichever one is tapped.
                    iv_grid1.setOnClickListener(deliShowClickListener);
                    iv_grid2.setOnClickListener(deliShowClickListener);
                    iv_grid3.setOnClickListener(deliShowClickListener);
                    tv_more.setOnClickListener(deliShowClickListener);
                }
            }
        });
    }

    View.OnClickListener deliShowClickListener = (v) -> onDeliShowClick(v);
    /**
     * Center-crops the bitmap to the view's size, optionally darkens it, then clips it with a 12dp
     * corner radius for its grid position through ImageUtils.clipHalf.
     */
    private void drawGridImage(Bitmap bitmap, ImageView imageView, ImageUtils.HalfType type, boolean maskEnabled, boolean isPlaceHolder) {
        // A detached fragment has no context for resources, so nothing is drawn.
        if (getContext() == null) {
            return;
        }
        if (bitmap != null) {
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
                    imageView.getWidth(), imageView.getHeight());
            // The decoded source is recycled only when extractThumbnail returned a new bitmap; the
            // placeholder bitmap belongs to the resource drawable, so it is left alone.
            if (!isPlaceHolder && bitmap != thumbnail) {
                bitmap.recycle();
            }
            if (maskEnabled) {
                Canvas canvas = new Canvas(thumbnail);
                // The color's alpha is 0x77, about 47% black, painted over the thumbnail so the
                // "+N" text stands out.
                canvas.drawColor(Color.parseColor("#77000000"));
            }

            int cornerRadius = (int) (12.0f * getResources().getDisplayMetrics().density);
            Bitmap clipped = ImageUtils.clipHalf(thumbnail, cornerRadius, type);
            // The intermediate thumbnail is recycled only if clipping produced a new bitmap and
            // the thumbnail is not the source itself.
            if (!isPlaceHolder && clipped != thumbnail && thumbnail != bitmap) {
                thumbnail.recycle();
            }
            imageView.setImageBitmap(clipped);
        }
    }

    /**
     * Downloads the image to a file and draws it; on failure the placeholder drawable goes through
     * the same crop, mask and clip path, so the cell's shape stays the same.
     */
    private void loadGridImage(ImageView imageView, String imageUrl, ImageUtils.HalfType type, boolean maskEnabled) {
        GlideApp.with(getContext())
                .downloadOnly()
                .load(imageUrl)
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<File> target, boolean isFirstResource) {
                        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.placeholder);
                        drawGridImage(drawable.getBitmap(), imageView, type, maskEnabled, true);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model,
                                                   Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        Bitmap bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath());
                        drawGridImage(bitmap, imageView, type, maskEnabled, false);
                        return false;
                    }
                })
                .submit();
    }

    /**
     * Same refill pattern as bindVideos: the first call sets the adapter, offscreen limit and
     * middle page, and later calls only notify.
     */
    private void bindBooks(JSONArray array) {
        bookList.clear();
        for (int i = 0; i < array.length(); i++) {
            BookBean bookBean = new BookBean(array.optJSONObject(i));
            bookList.add(bookBean);
        }
        if (bookAdapter == null) {
            bookAdapter = new BookAdapter(getActivity(), bookList);
            bookPager.setOffscreenPageLimit(array.length());
            bookPager.setAdapter(bookAdapter);
            bookPager.setCurrentItem(array.length() / 2);
        } else {
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Entries that are not objects are skipped. Auto-scroll starts only with more than one banner,
     * which is the same condition onPause and onResume check.
     */
    private void bindBanners(JSONArray array) {
        bannerList.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            if (jsonObject != null) {
                bannerList.add(new Pair<>(jsonObject.optString("tubm"), jsonObject.optString("url")));
            }
        }
        // With getItemPosition returning POSITION_NONE, this rebuilds every page from the new
        // list.
        bannerAdapter.notifyDataSetChanged();
        if (bannerList.size() > 1) {
            bannerPager.startAutoScroll();
        }
        // After the pager has a height, the indicator is attached with the banner count and the
        // search bar is raised by 4dp. Each bind adds a new listener, and each one removes itself
        // after it runs.
        bannerPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                if (bannerPager.getHeight() > 0) {
                    bannerPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setViewPager(bannerPager);
                    indicator.setRealCount(bannerList.size());
                    LinearLayout searchBar = getView().findViewById(R.id.ll_search);
                    ViewCompat.setElevation(searchBar, (int) (4.0f * getActivity().getResources().getDisplayMetrics().density));
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // bannerPager is null if the fragment pauses before onViewCreated, so it is checked before
        // use.
        if (bannerList.size() > 1) {
            if (bannerPager != null) {
                bannerPager.stopAutoScroll();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerList.size() > 1) {
            if (bannerPager != null) {
                bannerPager.startAutoScroll();
            }
        }
    }

    /**
     * Each of the four sections is shown or hidden on its own, based on whether its array is
     * present and non-empty.
     */
    private void bindIndexData(JSONObject data) {
        JSONArray banners = data.optJSONArray("banner");
        if (banners != null && banners.length() != 0) {
            bannerPager.setVisibility(View.VISIBLE);
            bindBanners(banners);
        } else {
            bannerPager.setVisibility(View.GONE);
        }
        JSONArray learningVideo = data.optJSONArray("learningVideo");
        if (learningVideo != null && learningVideo.length() != 0) {
            getView().findViewById(R.id.ll_video).setVisibility(View.VISIBLE);
            bindVideos(learningVideo);
        } else {
            getView().findViewById(R.id.ll_video).setVisibility(View.GONE);
        }
        JSONArray bookShop = data.optJSONArray("bookShop");
        if (bookShop != null && bookShop.length() != 0) {
            getView().findViewById(R.id.ll_book).setVisibility(View.VISIBLE);
            bindBooks(bookShop);
        } else {
            getView().findViewById(R.id.ll_book).setVisibility(View.GONE);
        }
        JSONArray dlExhibition = data.optJSONArray("DLexhibition");
        if (dlExhibition != null && dlExhibition.length() != 0) {
            getView().findViewById(R.id.ll_grid).setVisibility(View.VISIBLE);
            bindGridImages(dlExhibition);
        } else {
            getView().findViewById(R.id.ll_grid).setVisibility(View.GONE);
        }
    }

    private void onDeliShowClick(View v) {
        startActivity(new Intent(getActivity(), DeliShowActivity.class));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (statusBarState == 1) {
                ((BaseActivity) getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
            } else {
                ((BaseActivity) getActivity()).setLightStatusBar(getResources().getColor(R.color.colorPrimary));
            }
        }
    }
}
