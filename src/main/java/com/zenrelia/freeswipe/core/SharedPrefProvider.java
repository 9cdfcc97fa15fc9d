/*
 * Exposes SharedPreferences files through a ContentProvider so that values can be read and written
 * by URI. Paths take the form op/type/name: update handles "put", query handles "get", and delete
 * handles "clear/name". The type segment must be a key of typeCodes, and an empty or missing name
 * falls back to DEFAULT_NAME. Query returns the value in a one-column cursor named "value", using
 * the sort-order argument as the default text.
 */
package com.zenrelia.freeswipe.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SharedPrefProvider extends ContentProvider {

    // CONTANTS
    static final Uri putUri = Uri.parse("content://com.zenrelia.freeswipe.utils.sharepref/put");
    static final Uri getUri = Uri.parse("content://com.zenrelia.freeswipe.utils.sharepref/get");

    static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.zenrelia.freeswipe.utils.sharepref", "put", 100);
        uriMatcher.addURI("com.zenrelia.freeswipe.utils.sharepref", "get", 101);
    }

	private static final String DEFAULT_NAME = "fsdefault";

    /**
     * Maps the type path segment to the switch codes used by query and update; any other segment
     * makes both reject the request.
     */
    static final HashMap<String, Integer> typeCodes = new HashMap<>();

    static {
        typeCodes.put("string", 202);
        typeCodes.put("integer", 201);
        typeCodes.put("long", 200);
        typeCodes.put("boolean", 203);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Expects clear/<name>, so here the name is the second segment, whereas query and update
        // take it from the third.
        List<String> paths = uri.getPathSegments();
        if (paths.size() < 2) {
            return -1;
        }

        String prefName = paths.get(1);
        String op = paths.get(0);

        if ("clear".equals(op)) {
            SharedPreferences pref = getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // A null selection wipes the whole file; otherwise only the key named by selection
            // goes, e.g. clear/myprefs with selection "count" drops just that key.
            if (selection == null) {
                editor.clear();
            } else {
                editor.remove(selection);
            }
            // commit writes synchronously, so the change is stored before delete returns; the
            // result is 0 whether or not anything changed.
            editor.commit();
        }

        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String selection, String[] args, final String sortOrder) {
        List<String> paths = uri.getPathSegments();
        // The selection carries the preference key, so a query without one returns null instead of
        // a cursor.
        if (paths.size() < 2 || typeCodes.get(paths.get(1)) == null || selection == null) return null;
        final String op = paths.get(0);
        String prefName = paths.size() >= 3 ? paths.get(2) : null;
        if (TextUtils.isEmpty(prefName)) prefName = DEFAULT_NAME;

        SharedPreferences pref = getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (pref == null)  return null;
        // If op is not "get", this cursor comes back with no rows.
        MatrixCursor ret = new MatrixCursor(new String[] { "value" });
        int t = typeCodes.get(paths.get(1));
        if ("get".equals(op)) {
            switch (t) {
                case 203:
                    // Booleans come back as the strings "true" or "false"; Boolean.valueOf treats
                    // any default text other than "true", ignoring case, as false.
                    ret.addRow(new Object[] {
                            String.valueOf(pref.getBoolean(selection, Boolean.valueOf(sortOrder).booleanValue()))
                    });
                    break;
                case 200:
                    // For long and int, the default text is parsed with valueOf, so it must be a
                    // decimal number; getInt, for example, passes "0".
                    ret.addRow(new Object[] {
                            Long.valueOf(pref.getLong(selection, Long.valueOf(sortOrder).longValue()))
                    });
                    break;
                case 202:
                    ret.addRow(new Object[] {
                            pref.getString(selection, sortOrder)
                    });
                    break;
                case 201:
                    ret.addRow(new Object[] {
                            Integer.valueOf(pref.getInt(selection, Integer.valueOf(sortOrder).intValue()))
                    });
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> paths = uri.getPathSegments();
        if (paths.size() < 2) {
            return -1;
        }
        String op = paths.get(0);
        // Return codes: -1 means too few segments, -2 an unknown type, -3 no values, and -4 no
        // preferences object; 0 covers everything else, including ops other than "put".
        if (typeCodes.get(paths.get(1)) == null) {
            return -2;
        }
        String prefName = paths.size() >= 3 ? paths.get(2) : null;
        if (TextUtils.isEmpty(prefName)) prefName = DEFAULT_NAME;
        
        String key = null;
        // Only the last key the iterator yields is used, so with several entries the rest are
        // ignored; an empty set returns -3.
        Iterator<String> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            key = iterator.next();
        }
        if (key == null)
            return -3;
        final SharedPreferences pref = getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (pref == null)
            return -4;
        final SharedPreferences.Editor editor = pref.edit();
        final int t = typeCodes.get(paths.get(1));
        if ("put".equals(op)) {
            switch (t) {
                case 201:
                    // For example, put/integer/myprefs with values {count=5} stores count=5 in
                    // myprefs, and commit writes it before update returns.
                    editor.putInt(key, values.getAsInteger(key));
                    editor.commit();
                    break;
                case 200:
                    editor.putLong(key, values.getAsLong(key));
                    editor.commit();
                    break;
                case 202:
                    editor.putString(key, values.getAsString(key));
                    editor.commit();
                    break;
                case 203:
                    editor.putBoolean(key, values.getAsBoolean(key));
                    editor.commit();
                    break;
                default:
                    break;
            }

        }
        return 0;
    }

}
