/*
 * Plain stand-in for the Polyv video SDK's client (a vendor SDK not served by any registry),
 * written from its caller DeliApp: it only records the configuration and the download folders and
 * does no video work.
 */
package com.easefun.polyvsdk;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class PolyvSDKClient {
    private static final PolyvSDKClient INSTANCE = new PolyvSDKClient();

    private String[] config;
    private Context context;
    private File downloadDir;
    private ArrayList<File> subDirList = new ArrayList<>();

    public static PolyvSDKClient getInstance() {
        return INSTANCE;
    }

    public void setConfig(String value1, String value2, String value3, String value4, Context context) {
        this.config = new String[]{value1, value2, value3, value4};
        this.context = context.getApplicationContext();
    }

    public void initSetting(Context context) {
        this.context = context.getApplicationContext();
    }

    /** No crash reporting in the stand-in. */
    public void initCrashReport(Context context) {
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    public void setSubDirList(ArrayList<File> subDirList) {
        this.subDirList = subDirList;
    }
}
