package com.ralbetor.edu.android.polyv.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage folders for the video cache.
 */
public class PolyvStorageUtils {

    /**
     * The app's own folders on each mounted storage volume, the primary volume first; empty when
     * none is mounted.
     */
    public static ArrayList<File> getStorageDirs(Context context) {
        ArrayList<File> dirs = new ArrayList<>();
        File[] candidates = context.getExternalFilesDirs(null);
        if (candidates == null) {
            return dirs;
        }
        for (File dir : candidates) {
            // A volume that is missing or unmounted comes back as null.
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                dirs.add(dir);
            }
        }
        return dirs;
    }
}
