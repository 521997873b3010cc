package com.ralbetor.edu.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * Describes this device for the User-Agent: model, Android version and an id that is made once and
 * kept in preferences until reset() (at logout) drops it, so the next session gets a new one.
 */
public class DeviceUtil {
    private static final String PREFS_NAME = "device";
    private static final String KEY_DEVICE_ID = "device_id";
    private SharedPreferences preferences;

    public DeviceUtil(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getDeviceId() {
        String id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Model, OS version and device id joined by '_', with no '/' since the User-Agent uses it as a
     * separator.
     */
    public String getDeviceInfo() {
        return (Build.MODEL + "_" + Build.VERSION.RELEASE + "_" + getDeviceId()).replace('/', '_');
    }

    public void reset() {
        preferences.edit().remove(KEY_DEVICE_ID).apply();
    }
}
