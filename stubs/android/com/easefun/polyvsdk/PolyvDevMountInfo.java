/*
 * Plain stand-in for the Polyv video SDK's storage lookup (a vendor SDK not served by any
 * registry), written from its caller DeliApp: finds the app's folders on the device's shared
 * (internal) storage and on a removable SD card, if any, and then calls back.
 */
package com.easefun.polyvsdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PolyvDevMountInfo {
    private static final PolyvDevMountInfo INSTANCE = new PolyvDevMountInfo();

    public interface OnLoadCallback {
        void callback();
    }

    private boolean sdCardAvailable;
    private String externalSDCardPath;
    private String internalSDCardPath;

    public static PolyvDevMountInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Looks the storage up at once and then calls back; the flag is accepted as the caller passes
     * it. The paths are this app's own folders on each volume, which it may write without a
     * permission.
     */
    public void init(Context context, OnLoadCallback callback, boolean flag) {
        File[] dirs = context.getExternalFilesDirs(null);
        sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && dirs.length > 0 && dirs[0] != null;
        internalSDCardPath = sdCardAvailable ? dirs[0].getAbsolutePath() : null;
        // A second volume is a removable card.
        externalSDCardPath = dirs.length > 1 && dirs[1] != null ? dirs[1].getAbsolutePath() : null;
        callback.callback();
    }

    public boolean isSDCardAvaiable() {
        return sdCardAvailable;
    }

    public String getExternalSDCardPath() {
        return externalSDCardPath;
    }

    public String getInternalSDCardPath() {
        return internalSDCardPath;
    }
}
