/*
 * Reads and writes long values in one preferences file opened in multi-process mode, reaching it
 * through whatever Context the caller passes.
 */
package com.lanvavik.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provide access to private Preference file.
 */
public final class ChargePrefs {

    /**
     * Prefs filename.
     */
    public static final String PREFS_FILE = "mod_charg";

    /**
     * Save a long Preference value.
     *
     * @param context Context
     * @param key   Key of this value
     * @param value The value to be saved
     */
    public static void writeLong(final Context context, final String key,
                                 final long value) {
        final SharedPreferences sp = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(key, value);
        // apply returns at once and writes to disk in the background, while readLong in this
        // process already sees the new value.
        ed.apply();
    }

    /**
     * Read a long Preference value.
     *
     * @param context Context
     * @param key   Key of this value
     * @return the saved value
     */
    public static long readLong(final Context context, final String key) {
        final SharedPreferences sp = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_MULTI_PROCESS);
        // A key that was never written reads as 0, so a missing entry and a stored zero look the
        // same.
        return sp.getLong(key, 0L);
    }
}
