/*
 * Reads and writes single int and long values in a named private SharedPreferences file. A
 * missing key reads as the given default (0 for getInt).
 */
package com.lanvavik.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {
    private PrefsHelper() {
    }

    private static SharedPreferences prefs(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static int getInt(String name, Context context, String key) {
        return prefs(name, context).getInt(key, 0);
    }

    public static long getLong(String name, Context context, String key, long def) {
        return prefs(name, context).getLong(key, def);
    }

    public static void setInt(String name, Context context, String key, int value) {
        prefs(name, context).edit().putInt(key, value).apply();
    }

    public static void setLong(String name, Context context, String key, long value) {
        prefs(name, context).edit().putLong(key, value).apply();
    }
}
