/*
 * Shows a user's profile page: a header with the cover image, profile fields and a follow button,
 * and below it a paged list of that user's circle posts. onCreate reads the "uid" extra and
 * compares it with the signed-in account to decide whether the page is the viewer's own. It then
 * builds the header and list and requests the first page from App.User.MyWorld. Each response
 * fills the header and appends posts, and the shared page counter grows only after a full page. On
 * the viewer's own page, a popup menu leads to a cover change: permission checks, the image
 * selector, the upload, then App.User.UpdateDetails and a reload of the cover.
 */
package com.ralbetor.edu.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.adapters.CircleAdapter;
import com.ralbetor.edu.android.beans.CircleBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.views.MyRecyclerView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which provides the loading, toast, permission-dialog and status-bar
 * helpers called here.
 */
public class UserPageActivity extends BaseActivity {

    /**
     * Last known follow relation, taken from the server's "isFans" value; above 0 counts as
     * followed, and a toggle flips it with 1 - followState.
     */
    private int followState;
    private String userId;
    private TextView followButton;
    private ImageView moreButton;
    private ImageView coverImage;
    private AccountManager accountManager;
    private int screenWidth;
    private int coverHeight;
    /**
     * Cover image URL; empty means the bundled banner drawable is shown. It is updated from each
     * MyWorld reply and after the server accepts a change.
     */
    private String coverUrl;
    private MyRecyclerView recyclerView;
    private View headerView;
    /**
     * True only when logged in and the "uid" extra equals the account uid; it decides between
     * showing the menu button and the follow button.
     */
    private boolean isOwnPage;
    /**
     * Backing list shared with the adapter; items are only ever appended, and the header view sits
     * before them in adapter positions.
     */
    private List<CircleBean> circleList = new ArrayList<>();
    private CircleAdapter adapter;
    /**
     * 1-based page number sent to App.User.MyWorld; it advances only after a page returns a full
     * 20 items.
     */
    private int page = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userpage);
        setTransparentStatusBar();
        // The "uid" extra is required, because userId.equals is called on it two lines later.
        userId = getIntent().getStringExtra("uid");
        accountManager = AccountManager.getInstance(this);
        Account acc = accountManager.getAccount();
        // On one's own page the starting cover comes from the signed-in account's stored
        // background, read before initViews calls loadCover; bindUserInfo then shows the page
        // owner's.
        coverUrl = "";
        if (acc.isLoggedIn() && userId.equals(acc.getUid())) {
            isOwnPage = true;
            coverUrl = acc.getBackground();
        }
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The cover keeps a 3:2 ratio to the screen width, for example 1080 px wide gives a height
        // of 1080 * 2 / 3 = 720 px.
        coverHeight = screenWidth * 2 / 3;
        // initViews must run before loadUserWorld, because the response handlers write into
        // headerView and adapter.
        initViews();
        loadUserWorld();
    }

    /**
     * Builds a two-item menu when there is no cover, and a three-item menu with a clear option
     * otherwise, so the indexes handled in the listeners differ between the two dialogs.
     */
    private void showCoverDialog() {
        if (TextUtils.isEmpty(coverUrl)) {
            new AlertDialog.Builder(this).setItems(new String[]{"更改封面" , "取消"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == 0) {
                        checkPickPermissions();
                    }
                }
            }).create().show();
        } else {
            new AlertDialog.Builder(this).setItems(new String[]{"更改封面", "清除封面", "取消"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Index 1 exists only in the three-item dialog; an empty path makes
                    // updateCover skip the upload and send an empty background, which clears the
                    // cover.
                    if (which == 1) {
                        updateCover("");
                    } else if (which == 0) {
                        checkPickPermissions();
                    }
                }
            }).create().show();
        }
    }

    /**
     * Runs on the background thread. It returns the uploaded URL only when the file exists, the
     * outer "ret" equals NetUtil.SUCCESS_CODE and the inner data "code" is 1; any other outcome,
     * including a JSON error, returns null.
     */
    private String uploadCover(String path) {
        File file = new File(path);
        if (file.exists()) {
            // Large files are shrunk first; see compressImage for the size threshold.
            String ret = NetUtil.uploadImage(this, compressImage(file));
            if (ret != null) {
                try {
                    JSONObject root = new JSONObject(ret);
                    if (root.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        JSONObject data = root.getJSONObject("data");
                        if (data.getInt("code") == 1) {
                            return data.getString("url");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void loadCover() {
        // With no URL, the bundled userpage_banner drawable is shown instead of making a network
        // request.
        if (TextUtils.isEmpty(coverUrl)) {
            setCoverBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.userpage_banner)).getBitmap());
        } else {
            // Glide loads the URL into coverImage through a custom BitmapTransformation, so the
            // image is cropped to the header's size rather than stretched.
            Glide.with(this).load(coverUrl).apply(new RequestOptions().transform(new BitmapTransformation() {

                // This override leaves the digest empty and adds nothing to the cache key.
                @Override
                public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
                }

                @Override
                protected Bitmap transform(
                        @NonNull BitmapPool bitmapPool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
                    // extractThumbnail scales and center-crops the bitmap to screenWidth by
                    // coverHeight, matching the layout size set in initViews.
                    return ThumbnailUtils.extractThumbnail(bitmap, screenWidth, coverHeight);
                }
            })).into(coverImage);
        }
    }

    /**
     * An empty path clears the cover, and a non-empty path uploads that file first. The task
     * returns null on success or a message to toast on failure.
     */
    private void updateCover(final String path) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingRes(R.string.commiting);
            }

            @Override
            protected String doInBackground(String... args) {
                String url = "";
                if (!TextUtils.isEmpty(path)) {
                    // The assignment and the test share one line: url takes the upload result, and
                    // an empty or null result ends the task with the upload-failure message.
                    if (TextUtils.isEmpty(url = uploadCover(path))) {
                        return "上传图片失败";
                    }
                }
                Map<String, String> data = new HashMap<>();
                data.put("background", url);
                String ret = NetUtil.httpPost(UserPageActivity.this, "App.User.UpdateDetails", data);
                if (!TextUtils.isEmpty(ret)) {
                    try {
                        JSONObject root = new JSONObject(ret);
                        if (root.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            // coverUrl and the account's stored background are written here on the
                            // worker thread, and onPostExecute reads them through loadCover on the
                            // UI thread once the task finishes.
                            coverUrl = url;
                            Account acc = accountManager.getAccount();
                            acc.setBackground(url);
                            acc.saveToPreferences(UserPageActivity.this);
                            return null;
                        } else {
                            // A server rejection passes the server's "msg" through as the toast
                            // text.
                            return root.getString("msg");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the response is empty or cannot be parsed.
                return "更换封面失败";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                hideLoading();
                // A null or empty result means success, so only then is the cover reloaded from
                // the new coverUrl.
                if (!TextUtils.isEmpty(result)) {
                    showToast(result);
                } else {
                    loadCover();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Files under 2 MB (1024 * 1024 * 2 = 2,097,152 bytes) are returned unchanged; for example a
     * 1.5 MB photo skips compression. Larger files go through Compressor, and ret stays null if it
     * throws.
     */
    private File compressImage(File file) {
        if (file.length() < 1024 * 1024 * 2) {
            return file;
        }
        File ret = null;
        try {
            ret = new Compressor(this).setQuality(75).compressToFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private void setCoverBitmap(Bitmap bitmap) {
        coverImage.setImageBitmap(bitmap);
    }

    /**
     * Camera permission is checked first; storage is checked only once camera is granted, and the
     * picker opens only when neither branch issues a request or shows a dialog.
     */
    private void checkPickPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Records that the rationale was offered. When
                // shouldShowRequestPermissionRationale later returns false while this flag is set,
                // the settings dialog is shown instead of another request.
                getSharedPreferences("camera_permission", Context.MODE_PRIVATE).edit().putBoolean("show", true).commit();
                // 996 is only a request code passed to requestPermissions; no result handler in
                // this class checks it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 996);
            } else {
                if (getSharedPreferences("camera_permission", Context.MODE_PRIVATE).getBoolean("show", false)) {
                    showPermissionDialog("在设置-应用-" + getApplicationContext().getString(R.string.app_name) + "-权限中开启相机权限，以正常使用发布内容，上传头像等功能", false);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 996);
                }
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The storage branch follows the same pattern as the camera branch, with its own
            // "storage_permission" preferences file and request code 669.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                getSharedPreferences("storage_permission", Context.MODE_PRIVATE).edit().putBoolean("show", true).commit();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 669);
            } else {
                if (getSharedPreferences("storage_permission", Context.MODE_PRIVATE).getBoolean("show", false)) {
                    showPermissionDialog("在设置-应用-" + getApplicationContext().getString(R.string.app_name) + "-权限中开存储权限，以正常使用发布内容，上传头像等功能", false);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 669);
                }
            }
        } else {
            openImagePicker();
        }
    }

    private void openImagePicker() {
        // Launches the image selector with request code 99, and onActivityResult takes the first
        // selected path from that result.
        MultiImageSelector.create().showCamera(true).count(1).multi().start(UserPageActivity.this, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When returning with request code 777, the selector is opened (with a different option
        // chain) only if camera, read and write storage are all granted by then.
        if (requestCode == 777) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                MultiImageSelector.create().showCamera(true).count(9).single().start(this, 99);
            }
        } else if (requestCode == 99) {
            // A cancelled selection leaves the cover unchanged; on RESULT_OK the "select_result"
            // list is expected to hold at least one path.
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> list = data.getStringArrayListExtra("select_result");
                updateCover(list.get(0));
            }
        }

    }

    /**
     * Switches the highlight between the circle tab and the main tab, shows or hides the ll_info
     * block, and passes the matching flag to the adapter.
     */
    private void switchTab(boolean isCircle) {
        if (isCircle) {
            ((TextView) headerView.findViewById(R.id.tv_circle)).setTextColor(getResources().getColor(R.color.colorPrimary));
            headerView.findViewById(R.id.v_circle).setVisibility(View.VISIBLE);
            ((TextView) headerView.findViewById(R.id.tv_main)).setTextColor(getResources().getColor(R.color.label_color));
            headerView.findViewById(R.id.v_main).setVisibility(View.INVISIBLE);
            headerView.findViewById(R.id.ll_info).setVisibility(View.GONE);

            adapter.setHidden(false);
        } else {
            ((TextView) headerView.findViewById(R.id.tv_main)).setTextColor(getResources().getColor(R.color.colorPrimary));
            headerView.findViewById(R.id.v_main).setVisibility(View.VISIBLE);
            ((TextView) headerView.findViewById(R.id.tv_circle)).setTextColor(getResources().getColor(R.color.label_color));
            headerView.findViewById(R.id.v_circle).setVisibility(View.INVISIBLE);
            headerView.findViewById(R.id.ll_info).setVisibility(View.VISIBLE);

            adapter.setHidden(true);
        }
    }

    /**
     * The annotation covers the MenuBuilder and MenuPopupHelper calls in onMoreClick, which
     * is hooked up here.
     */
    @SuppressLint("RestrictedApi")
    private void initViews() {
        // The header is inflated without a parent and then handed to the adapter, so all header
        // lookups go through headerView and not through findViewById on the activity.
        headerView = LayoutInflater.from(this).inflate(R.layout.userpage_header, null);
        coverImage = headerView.findViewById(R.id.iv_wall);
        // The cover's layout size is fixed before loadCover so it matches the size used by the
        // crop transformation.
        coverImage.getLayoutParams().width = screenWidth;
        coverImage.getLayoutParams().height = coverHeight;
        loadCover();
        moreButton = headerView.findViewById(R.id.iv_more);
        followButton = headerView.findViewById(R.id.tv_follow);
        followButton.setOnClickListener(followClickListener);
        adapter = new CircleAdapter(this, circleList);
        // hideActions is called before the header is added and before the adapter is attached to the
        // list.
        adapter.hideActions();
        adapter.setHeaderView(headerView);
        recyclerView = findViewById(R.id.rv_list);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // A single-span vertical grid, so items are laid out one per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Scrolling to the end calls loadMore, which requests the page now held in page.
        recyclerView.setOnLoadMore(() -> loadMore());
        headerView.findViewById(R.id.iv_back).setOnClickListener(view -> onBackClick(view));
        headerView.findViewById(R.id.ll_circle).setOnClickListener(view -> onCircleTabClick(view));
        headerView.findViewById(R.id.ll_main).setOnClickListener(view -> onMainTabClick(view));

        // Only the owner gets the menu button, with cover and profile actions; other viewers get
        // the follow button.
        if (isOwnPage) {
            followButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(view -> onMoreClick(view));
        } else {
            moreButton.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadMore() {
        loadUserWorld();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onCircleTabClick(View view) {
        switchTab(true);
    }

    private void onMainTabClick(View view) {
        switchTab(false);
    }

    /**
     * Builds a popup menu from R.menu.menu_user anchored to the tapped view; the callback returns
     * true for the two handled items and false for anything else.
     */
    private void onMoreClick(View view) {
        MenuBuilder mb = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        mb.setCallback(new MenuBuilder.Callback() {

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {

            }

            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.modify) {
                    startActivity(new Intent(UserPageActivity.this, ProfileActivity.class));
                    return true;
                } else if (menuItem.getItemId() == R.id.change) {
                    showCoverDialog();
                    return true;
                }
                return false;
            }
        });
        inflater.inflate(R.menu.menu_user, mb);
        MenuPopupHelper popupHelper = new MenuPopupHelper(this, mb, view);
        popupHelper.setForceShowIcon(true);
        popupHelper.show();
    }

    /**
     * Called for every MyWorld response, including later pages, so the header is refreshed with
     * each load. optString and optInt give "" and 0 for missing keys.
     */
    private void bindUserInfo(JSONObject userInfo) {
        // The cover is the page owner's background, loaded again only when it differs.
        if (!TextUtils.equals(coverUrl, userInfo.optString("background"))) {
            coverUrl = userInfo.optString("background");
            loadCover();
        }
        ((TextView)headerView.findViewById(R.id.tv_name)).setText(userInfo.optString("userName"));
        ((TextView)headerView.findViewById(R.id.tv_focus)).setText("关注" + userInfo.optString("focusSum"));
        ((TextView)headerView.findViewById(R.id.tv_fans)).setText("粉丝" + userInfo.optString("fansSum"));
        // The remark text, or the fallback when it is empty, is used for both tv_remark and
        // tv_desc.
        String remark = userInfo.optString("my_marked");
        if (TextUtils.isEmpty(remark)) {
            remark = "这家伙很懒，什么也没留下。。。";
        }
        ((TextView)headerView.findViewById(R.id.tv_remark)).setText(remark);

        // A missing "sex" key also yields 0 and shows the first case; values other than 0 and 1
        // hide the gender icon.
        int sex = userInfo.optInt("sex"); // 0男1女
        ImageView imageView = headerView.findViewById(R.id.iv_gender);
        TextView sexView = headerView.findViewById(R.id.tv_sex);
        if (sex == 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.men);
            sexView.setText("男");
        } else if (sex == 1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.women);
            sexView.setText("女");
        } else {
            imageView.setVisibility(View.GONE);
            sexView.setText("保密");
        }

        String avatarUrl = userInfo.optString("userAvatar");
        ImageView avatarView = headerView.findViewById(R.id.iv_avatar);
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView.setImageResource(R.drawable.avatar);
        } else {
            // The avatar drawable is set as the option passed through error for the remote
            // avatar load.
            Glide.with(this).load(avatarUrl).apply(RequestOptions.circleCropTransform().error(R.drawable.avatar)).into(avatarView);
        }

        // Refreshing followState here means a reload overwrites any local toggle with the server's
        // value.
        followState = userInfo.optInt("isFans");
        updateFollowButton();

        ((TextView)headerView.findViewById(R.id.tv_spec)).setText(userInfo.optString("specialty"));
        ((TextView)headerView.findViewById(R.id.tv_pos)).setText("未填写");
        ((TextView)headerView.findViewById(R.id.tv_proj)).setText(userInfo.optString("academy"));
        ((TextView)headerView.findViewById(R.id.tv_desc)).setText(remark);
    }

    private void updateFollowButton() {
        // Any positive value shows the followed label on the gray background; 0 or a negative
        // value shows the follow prompt.
        if (followState > 0) {
            followButton.setText("已关注");
            followButton.setBackgroundResource(R.drawable.gray_btn);
        } else {
            followButton.setText("+关注");
            followButton.setBackgroundResource(R.drawable.yellow_btn);
        }
    }

    // App.User.MyWorld
    private void loadUserWorld() {
        // Used for both the first load and load-more. The request reads page on the worker thread,
        // and page only changes in appendCircleItems on the UI thread.
        new AsyncTask<String, Integer, String> () {
            @Override
            protected String doInBackground(String... args) {
                Map<String, String> data = new HashMap<>();
                data.put("uid", userId);
                data.put("page", String.valueOf(page));
                // The page size of 20 has to match the threshold in appendCircleItems that decides
                // whether another page exists.
                data.put("perpage", String.valueOf(20));
                return NetUtil.httpPost(UserPageActivity.this, "App.User.MyWorld", data);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                hideLoading();
                if (TextUtils.isEmpty(result)) {
                    showToastRes(R.string.error_network_fail);
                } else {
                    try {
                        JSONObject root = new JSONObject(result);
                        // A success response must contain both "user" and "circle" objects; if
                        // either is missing, getJSONObject throws and the network-failure toast is
                        // shown.
                        if (root.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject data = root.getJSONObject("data");
                            JSONObject userInfo = data.getJSONObject("user");
                            bindUserInfo(userInfo);
                            JSONObject circle = data.getJSONObject("circle");
                            appendCircleItems(circle.optJSONArray("items"));
                        } else {
                            showToast(root.optString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToastRes(R.string.error_network_fail);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null or empty array ends paging. Otherwise the items are appended, the adapter is
     * notified, and paging continues only when a full page came back.
     */
    private void appendCircleItems(JSONArray array) {
        if (array == null || array.length() == 0) {
            adapter.hideFooter();
            recyclerView.setLoadComplete(true);
        } else {
            int pos = circleList.size();
            for (int i = 0; i < array.length(); i++) {
                circleList.add(new CircleBean(array.optJSONObject(i)));
            }
            // The first batch refreshes everything. Later batches insert after the header, for
            // example 20 existing posts with one header give notifyItemRangeInserted(21, n).
            if (pos == 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(pos+adapter.getHeaderCount(), array.length());
            }
            // A short page, for example 7 items, means it was the last page, so load-more is
            // switched off and page stays the same.
            if (array.length() < 20) {
                adapter.hideFooter();
                recyclerView.setLoadComplete(true);
            } else {
                recyclerView.setLoadComplete(false);
                adapter.showFooter();
                // Only a full page of 20 moves the counter forward, so the next scroll to the end
                // asks for the following page.
                page += 1;
            }
        }
    }

    /**
     * The follow button's listener; initViews attaches it before deciding whether the button is
     * visible.
     */
    View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onFollowClick(view);
        }
    };

    /**
     * Logged-out users are sent to LoginActivity and no request is made. Otherwise the opposite of
     * followState is sent as "behavior", so 0 sends 1 and 1 sends 0.
     */
    private void onFollowClick(View view) {
        if (!accountManager.getAccount().isLoggedIn()) {
            startActivity(new Intent(UserPageActivity.this, LoginActivity.class));
            return;
        }
        new AsyncTask<String, Integer, String> () {
            @Override
            protected String doInBackground(String... args) {
                Map<String, String> data = new HashMap<>();
                data.put("behavior", String.valueOf(1 - followState));
                data.put("focusUid", userId);
                return NetUtil.httpPost(UserPageActivity.this, "App.Fans.Focus", data);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject root = new JSONObject(result);
                        System.out.println(result);
                        if (root.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            // The local state flips only after the server confirms. A failed or
                            // empty response leaves the button unchanged, and only a server "msg"
                            // is toasted.
                            followState = 1 - followState;
                            updateFollowButton();
                        } else {
                            showToast(root.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
