// Stand-in for the QN scale SDK (a device SDK): timestamps kept in the app's preferences.
package com.qn.device.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class TimestampCache {
    private static TimestampCache instance;
    private final SharedPreferences prefs;

    private TimestampCache(Context context) {
        prefs = context.getSharedPreferences("qn_timestamps", Context.MODE_PRIVATE);
    }

    public static synchronized TimestampCache getInstance(Context context) {
        if (instance == null) instance = new TimestampCache(context);
        return instance;
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
