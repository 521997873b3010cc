/*
 * Application entry point that sets process-wide configuration once at startup, before any
 * component uses it. onCreate relaxes the VM policy, sets Glide defaults, registers a Glide-backed
 * loader for NineGridView and then calls initSdks. initSdks starts Universal Image Loader and the
 * Polyv client, then picks the video download directory. Storage setup has two stages: a
 * synchronous primary directory from PolyvStorageUtils, then an asynchronous callback from
 * PolyvDevMountInfo that records the SD card sub-directories.
 */
package com.ralbetor.edu.android;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.polyv.util.PolyvStorageUtils;
import com.easefun.polyvsdk.PolyvDevMountInfo;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.lzy.ninegrid.NineGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

public class DeliApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // VmPolicy.Builder.detectFileUriExposure exists only from API 18, hence the version guard;
        // the built policy replaces the whole VM policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.detectFileUriExposure();
            StrictMode.setVmPolicy(builder.build());
        }
        // Defaults for the application-context request manager: memory cache kept on, and both
        // source and transformed results cached on disk.
        Glide.with(getApplicationContext()).applyDefaultRequestOptions(
                new RequestOptions().skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
        );
        // getCacheImage returns null, so NineGridView is never handed a cached bitmap and every
        // image goes through onDisplayImage.
        NineGridView.setImageLoader(new NineGridView.ImageLoader() {
            @Override
            public void onDisplayImage(Context context, ImageView imageView, String url) {
                // The application context is used instead of the view's context, so these loads
                // are not tied to an activity lifecycle; the same drawable serves as placeholder
                // and error image.
                Glide.with(getApplicationContext()).load(url)
                        .apply(
                                new RequestOptions().placeholder(R.drawable.placeholder)
                                        .error(R.drawable.placeholder)
                        )
                        .into(imageView);
            }

            @Override
            public Bitmap getCacheImage(String url) {
                return null;
            }
        });
        initSdks();
    }

    public void initSdks() {
        // Universal Image Loader must be initialised before any ImageLoader display call, so this
        // runs during onCreate.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);
        PolyvSDKClient client = PolyvSDKClient.getInstance();
        client.setConfig("YOUR_POLYV_KEY_1", "YOUR_POLYV_KEY_2", "YOUR_POLYV_KEY_3", "YOUR_POLYV_KEY_4", getApplicationContext());
        // The client is configured with setConfig before initSetting and initCrashReport run on
        // the same application context.
        client.initSetting(getApplicationContext());
        client.initCrashReport(getApplicationContext());

        initVideoDownloadDir();
        // 设置允许同时开多少个下载线程同时下载
        PolyvDownloaderManager.setDownloadQueueCount(1);
    }

    // 初始化下载根目录
    private void initVideoDownloadDir() {
        ArrayList<File> dirs = PolyvStorageUtils.getStorageDirs(getApplicationContext());
        // With no storage directory, setup ends here: no download directory is set and the
        // mount-info callback is never registered.
        if (dirs.size() == 0) {
            Log.e("Polyv", "没有可用的存储设备,后续不能使用视频缓存功能");
            return;
        }
        // 获取首个SD卡作为默认下载目录
        File downloaddir = new File(dirs.get(0), "polyvdownload");
        PolyvSDKClient.getInstance().setDownloadDir(downloaddir);

        // The callback runs once PolyvDevMountInfo has loaded mount information; it adds nothing
        // when no SD card is reported.
        PolyvDevMountInfo.getInstance().init(this, new PolyvDevMountInfo.OnLoadCallback() {
            @Override
            public void callback() {
                boolean externalSDCardAvaiable = PolyvDevMountInfo.getInstance().isSDCardAvaiable();
                if (!externalSDCardAvaiable) {
                    return;
                }

                // 保存外置SD卡和内置SD卡的路径
                ArrayList<File> storageDirs = new ArrayList<File>();

                String externalSDCardPath = PolyvDevMountInfo.getInstance().getExternalSDCardPath();
                // The external card is optional: it is added only when its path is non-empty, and
                // mkdirs creates any missing parent folders.
                if (!TextUtils.isEmpty(externalSDCardPath)) {
                    File file = new File(externalSDCardPath + File.separator + "polyvdownload");
                    if (!file.exists())
                        file.mkdirs();
                    storageDirs.add(file);
                }

                // The internal path is not checked for emptiness and is always appended last, so
                // the list holds one or two entries with the external directory first.
                String internalSDCardPath = PolyvDevMountInfo.getInstance().getInternalSDCardPath();
                File file = new File(internalSDCardPath + File.separator + "polyvdownload");
                if (!file.exists())
                    file.mkdirs();
                storageDirs.add(file);

                PolyvSDKClient.getInstance().setSubDirList(storageDirs);
            }
        }, true);
    }
}
