/*
 * Every value passes through String.valueOf, so the store keeps only text.
 */
package com.by.yuquan.base;

import android.content.Context;

/**
 * The app's key-value store: one SharedPreferences file, values kept as text.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "share_data";

    public static void put(Context context, String key, Object object) {
        // A null object is stored as the text null.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, String.valueOf(object)).apply();
    }

    public static String get(Context context, String key) {
        // A missing key reads as empty text.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
