/*
 * Thin wrappers over one shared preferences file, fsdefault, opened on each call with private and
 * multi-process mode. Setters write a single key; getters return the stored value or the given
 * default.
 */
package com.zenrelia.freeswipe.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    private static final String PREFS_NAME = "fsdefault";
    /**
     * MODE_MULTI_PROCESS has getSharedPreferences recheck the file for changes made by other
     * processes, such as the main and ":win" processes started by the application class.
     */
    private static final int LOCAL_MODE = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;

    public static void putString(Context context, String key, String valueStr) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, LOCAL_MODE);
        SharedPreferences.Editor edt = preferences.edit();
        edt.putString(key, valueStr);
        // apply() updates memory at once and writes to disk in the background, so it returns
        // before the write finishes and reports no failure.
        edt.apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, LOCAL_MODE);
        // The stored value must be a String; a key written with another type makes getString throw
        // ClassCastException.
        return preferences.getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, LOCAL_MODE);
        SharedPreferences.Editor edt = preferences.edit();
        edt.putBoolean(key, value);
        edt.apply();
    }

    public static void putBooleanCommit(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, LOCAL_MODE);
        SharedPreferences.Editor edt = preferences.edit();
        edt.putBoolean(key, value);
        // commit() writes synchronously and returns whether it succeeded; it is the one setter
        // here that blocks until the value is on disk.
        edt.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, LOCAL_MODE);
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, LOCAL_MODE);
        SharedPreferences.Editor edt = preferences.edit();
        edt.putInt(key, value);
        edt.apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, LOCAL_MODE);
        return preferences.getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, LOCAL_MODE);
        return preferences.getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, LOCAL_MODE);
        SharedPreferences.Editor edt = preferences.edit();
        edt.putLong(key, value);
        edt.apply();
    }
}
