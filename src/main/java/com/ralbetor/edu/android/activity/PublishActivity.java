/*
 * Lets the user write a post, attach up to nine local images shown in a three-column grid, and
 * publish it. A live label shows how many of 400 characters remain. Tapping the trailing add tile
 * runs a camera-then-storage permission chain that ends in the multi-image selector, whose result
 * replaces selectedImages and redraws the grid. Publishing runs PublishTask on the thread pool: it
 * uploads each selected image not yet in uploadedUrls, returns the img-error marker if any path
 * still lacks a URL, and otherwise posts the trimmed text with the comma-joined URLs. On success
 * it broadcasts a publish_succ intent and finishes.
 */
package com.ralbetor.edu.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.network.NetUtil;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONObject;

public class PublishActivity extends BaseActivity {

    private EditText contentInput;
    private TextView countText, publishButton;
    private LinearLayout imageLayout;
    /**
     * Trimmed text captured on the UI thread when publish is tapped, then read by PublishTask on
     * its worker thread.
     */
    private String content;
    /**
     * Local file paths of the chosen images in grid order; each selector result replaces the whole
     * list, and the paths serve as keys into uploadedUrls.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();
    /**
     * Maps a local image path to the server URL it was uploaded to; it outlives a failed publish
     * attempt, so a retry uploads only the paths still missing.
     */
    private Map<String, String> uploadedUrls = new HashMap<>();
    /**
     * Reset in PublishTask.onPreExecute and incremented for each fail progress event.
     */
    private int failCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        setTitleRes(R.string.title_publish);


        contentInput = (EditText) findViewById(R.id.input);
        contentInput.requestFocus();
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remaining count is 400 minus the current length, so 37 typed characters show
                // 363.
                countText.setText("还可以输入" + (400 - s.length()) + "字");
            }
        });
        contentInput.setHint("分享新鲜事...");

        publishButton = (TextView) findViewById(R.id.toolbar_right_title);
        publishButton.setVisibility(View.VISIBLE);
        publishButton.setText("发表");
        publishButton.setOnClickListener(publishClickListener);

        countText = (TextView) findViewById(R.id.count);
        countText.setText("还可以输入400字");

        imageLayout = (LinearLayout) findViewById(R.id.image_layout);
        // With no images yet this builds a single row holding only the add tile.
        refreshImageGrid();
    }

    /**
     * Builds a row of three square ImageViews sized from the screen width minus 16dp side padding
     * and two 14dp gaps. For example, at 1080px and density 3 the padding is 48, the margin 42 and
     * the usable width 900, so each square is 300px.
     */
    private LinearLayout createImageRow() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        int margin = (int) (14 * getResources().getDisplayMetrics().density);
        int totalWidth = getResources().getDisplayMetrics().widthPixels;
        totalWidth = totalWidth - padding*2 - margin*2;
        int base = totalWidth / 3;
        int rem = totalWidth % 3;
        int left = padding;
        // spread the leftover pixels so the three squares fill the row exactly
        if (rem == 1) {
            // Remainder 1: at 1081px the usable width is 901, so squares grow to 301 and side
            // padding shrinks to 47, giving 94+903+84 = 1081.
            base = base + 1;
            left = padding - 1;
        } else if (rem == 2) {
            // Remainder 2: at 1082px the usable width is 902, so squares stay 300 and each gap
            // grows to 43, giving 96+900+86 = 1082.
            margin = margin + 1;
        }
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, base);
        // The bottom margin equals the horizontal gap, so rows are spaced like columns.
        rp.bottomMargin = margin;
        row.setPadding(left, 0, left, 0);
        row.setLayoutParams(rp);
        for (int i = 0; i < 3; i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(base, base);
            row.addView(imageView, lp);
            // Only the middle tile gets side margins, which form the two gaps. Setting them after
            // addView works because the row holds this same params object and has not been laid
            // out yet.
            if (i == 1) {
                lp.rightMargin = margin;
                lp.leftMargin = margin;
            }
        }
        return row;
    }

    /**
     * Redraws the grid as n image tiles followed by one add tile, first adding or removing rows so
     * there are n/3+1 of them. With 4 images, count is 5 and the add tile sits at index 4 in the
     * second row, next to image 3 and one invisible slot. With 9 images the add tile sits alone in
     * a fourth row.
     */
    private void refreshImageGrid() {
        final int count = selectedImages.size() + 1;
        final int max = count - 1;

        int rowCount = max/3 + 1;
        // Removing surplus rows matters when a new selection is shorter than the previous one.
        while (imageLayout.getChildCount() > rowCount) {
            imageLayout.removeViewAt(imageLayout.getChildCount()-1);
        }
        for (int i = imageLayout.getChildCount(); i < rowCount; i++) {
            imageLayout.addView(createImageRow());
        }


        for (int m = 0; m < count; m+=3) {
            LinearLayout parent = (LinearLayout) imageLayout.getChildAt(m/3);
            // m是开始的位置
            for (int i = m; i < m + 3; i++) {
                final int index = i;
                ImageView imageView = (ImageView) parent.getChildAt(i - m);
                if (i >= count) {
                    // Slots past the add tile are made invisible rather than gone, so the visible
                    // squares keep their positions.
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    if (i == max) {
                        imageView.setImageResource(R.drawable.add_image);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    } else {
                        File file = new File(selectedImages.get(i));
                        GlideApp.with(this)
                                .load(file)
                                .into(imageView);
                        imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    }
                }
                // Each tile gets a listener carrying its index; onImageClick ignores every index
                // except the add tile's.
                imageView.setOnClickListener(v -> onImageClick(index, v));
            }
        }
    }

    private void onImageClick(int position, View v) {
        if (position == selectedImages.size()) {
            checkPermissionsAndPick();
        }
    }

    /**
     * Checks camera first, then storage, and opens the selector only when neither needs a request.
     * After each grant, onRequestPermissionsResult calls back in here, so the chain advances one
     * step at a time.
     */
    private void checkPermissionsAndPick() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown after an earlier denial, so the show flag is saved. If the
            // rationale later stops appearing while the flag is set, further prompts are blocked,
            // so the settings dialog is shown instead of a request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                SharedPreferences preferences = getSharedPreferences("camera_permission", Context.MODE_PRIVATE);
                preferences.edit().putBoolean("show", true).commit();
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                        996);
            } else {
                SharedPreferences preferences = getSharedPreferences("camera_permission", Context.MODE_PRIVATE);
                // With the flag unset this is a first request, so the system prompt is shown.
                if (preferences.getBoolean("show", false)) {
                    showPermissionDialog("在设置-应用-" + getApplicationContext().getString(R.string.app_name) + "-权限中开启相机权限，以正常使用发布内容，上传头像等功能", false);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                            996);
                }
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage is handled the same way, under its own preferences file and request code
            // 669.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                SharedPreferences preferences = getSharedPreferences("storage_permission", Context.MODE_PRIVATE);
                preferences.edit().putBoolean("show", true).commit();
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        669);
            } else {
                SharedPreferences preferences = getSharedPreferences("storage_permission", Context.MODE_PRIVATE);
                if (preferences.getBoolean("show", false)) {
                    showPermissionDialog("在设置-应用-" + getApplicationContext().getString(R.string.app_name) + "-权限中开存储权限，以正常使用发布内容，上传头像等功能", false);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            669);
                }
            }
        } else {
            openImageSelector();
        }
    }

    /**
     * A grant for request 996 or for any other code reruns the chain; a denial does nothing
     * further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 996) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsAndPick();
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionsAndPick();
        }
    }

    /**
     * Opens the selector for up to nine images, with a camera entry and the current selection
     * preselected; the result returns under request code 99.
     */
    private void openImageSelector() {
        MultiImageSelector.create()
                .showCamera(true)
                .count(9)
                .multi()
                .origin(selectedImages)
                .start(PublishActivity.this, 99);
    }

    View.OnClickListener publishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            content = contentInput.getText().toString().trim();
            // A post needs text or at least one image; text that is only whitespace counts as
            // empty after the trim.
            if (TextUtils.isEmpty(content) && selectedImages.size() == 0) {
                showToast("您填写发布内容或者上传图片");
                return;
            }

            PublishTask publishTask = new PublishTask();
            // Runs on the shared thread pool instead of the default serial executor.
            publishTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Joins the uploaded URLs with commas in selectedImages order. It is called only after
     * doPublish has checked that every selected path has an entry.
     */
    private String joinUploadedUrls() {
        StringBuilder builder = new StringBuilder();
        for (String imagePath : selectedImages) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(uploadedUrls.get(imagePath));
        }
        return builder.toString();
    }

    /**
     * Files under 2097152 bytes are returned unchanged; larger ones are replaced by a quality-75
     * copy from Compressor, and if compression throws the result is null.
     */
    private File compressImage(File file){
        int size = 2097152;
        if (file.length() < size) {
            return file;
        }
        File newFile = null;
        try {
            newFile = new Compressor(this)
                    .setQuality(75)
                    .compressToFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newFile;
    }

    /**
     * Returns the server URL only when the file exists, the response parses, ret equals
     * NetUtil.SUCCESS_CODE and data.code is 1. Every other outcome, including a parse exception,
     * yields null.
     */
    private String uploadImage(String path) {
        File file = new File(path);
        if (file.exists()) {
            file = compressImage(file);
            String result = NetUtil.uploadImage(this, file);
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        json = json.getJSONObject("data");
                        if (json.getInt("code") != 1) {
                            return null;
                        }
                        return json.getString("url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * onPreExecute shows the loading state, doPublish uploads and posts on the worker thread,
     * progress events update the loading text, and handlePublishResult reports the outcome on the
     * UI thread.
     */
    class PublishTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            failCount = 0;
            showLoadingRes(R.string.commiting);
        }

        /**
         * Receives the triple kind, image number, status from onProgressUpdate on the UI thread;
         * the number goes into the loading text and a fail status increments failCount.
         */
        protected void showUploadProgress(String... progress) {
            if (progress[0].equals("upload")) {
                showLoading("正在上传第" + progress[1] + "张图片");
                if (progress[2].equals("fail")) {
                    failCount++;
                }
            }
        }

        /**
         * An empty result means the post returned nothing, and img-error is the marker doPublish
         * returns when an upload is missing. Otherwise ret chooses between broadcasting success
         * and finishing, or showing the server's msg; a JSON error is only printed.
         */
        protected void handlePublishResult(String result) {
            super.onPostExecute(result);
            hideLoading();
            if (TextUtils.isEmpty(result)) {
                showToastRes(R.string.error_network_fail);
            } else {
                if (result.equals("img-error")) {
                    showToast("上传图片失败，请重试");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        showToast("发布成功");
                        sendBroadcast(new Intent("com.ralbetor.edu.android.publish_succ"));
                        finish();
                    } else {
                        showToast(json.getString("msg"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        protected void onProgressUpdate(String... values) {
            showUploadProgress(values);
        }

        @Override
        protected String doInBackground(String... params) {
            return doPublish(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handlePublishResult(result);
        }

        /**
         * Each image first reports an empty status, then succ or fail. A path already in
         * uploadedUrls skips the upload and does not advance the counter.
         */
        protected String doPublish(String...params) {
            if (!selectedImages.isEmpty()) {
                int i = 1;
                for (String imagePath : selectedImages) {
                    publishProgress("upload", String.valueOf(i), "");
                    if (uploadedUrls.containsKey(imagePath)) {
                        continue;
                    }
                    String url = uploadImage(imagePath);
                    if (TextUtils.isEmpty(url)) {
                        publishProgress("upload", String.valueOf(i), "fail");
                    } else {
                        uploadedUrls.put(imagePath, url);
                        publishProgress("upload", String.valueOf(i), "succ");
                    }
                    i++;
                }
                // A single missing URL stops the post, while the URLs that did upload stay cached
                // for the next attempt.
                if (!uploadedUrls.keySet().containsAll(selectedImages)) {
                    return "img-error";
                }
            }


            // TreeMap keeps the parameters in key order. Empty parts are left out, so an
            // image-only post sends just imgs.
            Map<String,String> map = new TreeMap<>();
            if (!TextUtils.isEmpty(content)) {
                map.put("content", content);
            }
            if (!selectedImages.isEmpty()) {
                map.put("imgs", joinUploadedUrls());
            }
            return NetUtil.httpPost(PublishActivity.this, "App.Circle.Insert", map);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 777 opens the selector in single mode only when all three permissions are now
        // granted; its result still arrives under 99.
        if (requestCode == 777) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED) {
                MultiImageSelector.create()
                        .showCamera(true)
                        .count(9)
                        .single()
                        .start(PublishActivity.this, 99);
            }
        } else if (requestCode == 99 && resultCode == RESULT_OK) {
            // The selector was seeded with the current list and returns the full selection, so the
            // list is replaced rather than appended to.
            List<String> images = data.getStringArrayListExtra("select_result");
            selectedImages.clear();
            selectedImages.addAll(images);
            System.out.println("totalimage " + images.size());
            for (String s : selectedImages) {
                System.out.println(s);
            }
            refreshImageGrid();
        }
    }
}
