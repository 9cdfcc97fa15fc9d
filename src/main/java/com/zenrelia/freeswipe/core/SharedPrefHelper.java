/*
 * Writes and reads integer preferences through a content provider, putting the operation, the type
 * and the preference file name into the URI path.
 */
package com.zenrelia.freeswipe.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class SharedPrefHelper {
    public static void putInt(Context context, String key, String prefName, Integer value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        // The key travels as the only ContentValues entry, and the provider uses the last key it
        // finds.
        context.getContentResolver().update(
                Uri.parse("content://com.zenrelia.freeswipe.utils.sharepref/put/integer/" + prefName), values, null, null);
    }

    public static int getInt(Context context, String key, String prefName) {
        Uri uri = Uri.parse("content://com.zenrelia.freeswipe.utils.sharepref/get/integer/" + prefName);
        // The key goes in the selection argument and the default "0" in the sort-order argument,
        // which the provider parses as the fallback value.
        Cursor cursor = context.getContentResolver().query(uri, null, key, null, Integer.toString(0));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // A null or empty cursor also yields 0.
        return 0;
    }
}
