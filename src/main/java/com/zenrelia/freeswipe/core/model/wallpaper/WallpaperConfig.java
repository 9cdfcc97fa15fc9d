/*
 * Holds a wallpaper list, a map from id to entry, plus a start and end value, read from the
 * service's JSON reply. parseJson fills this object straight from a string. loadFromFile instead
 * reads a cached JSON file into a fresh instance, checks it, and only then copies its map, start
 * and end over its own, so a bad file leaves the current data untouched.
 */
package com.zenrelia.freeswipe.core.model.wallpaper;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.obvabex.common.sysinfo.IoUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperConfig {

    public HashMap<Integer, WallpaperEntry> wallpapers = new HashMap<Integer, WallpaperEntry>(6);

    public int start = 0;
    public int end = 0;

    @SuppressLint("UseSparseArrays")
    public WallpaperConfig() {
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Parse JsonString to set config
     */
    public final boolean parseJson(final String jsonString)
            throws JSONException {
        // Empty input returns false at once; a missing record or result field throws JSONException
        // to the caller.
        if (TextUtils.isEmpty(jsonString)) {
            return false;
        }

        JSONObject json = new JSONObject(jsonString);
        if (1002 == json.getInt("record")) {
            return false;
        }

        // start and end are stored before they are checked, so a rejected reply still changes
        // them; start 200 with end 100 passes, while start 100 with end 200 fails.
        end = json.optInt("end", 0);
        start = json.optInt("start", 0);
        if (start < end) {
            return false;
        }
        JSONArray array = json.getJSONArray("result");
        if (null != array) {
            // Entries are added without clearing the map, and any without an id are skipped; the
            // result is true only if the map ends up non-empty.
            for (int i = 0, size = array.length(); i < size; i++) {
                JSONObject item = array.getJSONObject(i);
                if (item != null) {
                    int id = item.optInt("id", -1);
                    if (id != -1) {
                        WallpaperEntry entry = new WallpaperEntry();
                        entry.id = id;
                        entry.url = item.optString("url");
                        entry.thumbUrl = item.optString("turl");
                        wallpapers.put(entry.id, entry);
                    }
                }
            }
            return wallpapers.size() > 0;
        }
        return false;
    }

    /**
     * Loads and caches wallpaper info.
     *
     * @return True if succeeded, false otherwise.
     */
    public final boolean loadFromFile(final File file) {
        final int maxFileSize = 10 * 1024;
        if (!file.exists()) {
            return false;
        }
        final int fileSize = (int) file.length();
        // Files over 10240 bytes, or of 20 bytes or fewer, are refused before reading.
        if (fileSize > maxFileSize || fileSize <= 20) {
            return false;
        }

        FileInputStream inputStream = null;
        boolean result = false;
        WallpaperConfig cache = null;

        try {
            final byte[] buffer = new byte[fileSize];
            inputStream = new FileInputStream(file);
            if (inputStream.read(buffer) <= 0) {
                return false;
            }
            final String json = new String(buffer);
            cache = new WallpaperConfig();
            result = cache.parseJson(json);
            if (!result) {
                return false;
            }
            // Reset so that an exception thrown past this point still yields false.
            result = false;

            // Beyond the parseJson checks, start must be positive and not below end.
            if (cache.start <= 0) {
                return false;
            }

            if (cache.end > cache.start) {
                return false;
            }
            wallpapers.clear();
            wallpapers.putAll(cache.wallpapers);
            this.start = cache.start;
            this.end = cache.end;
            result = true;
        } catch (Exception ignored) {
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return result;
    }
}
