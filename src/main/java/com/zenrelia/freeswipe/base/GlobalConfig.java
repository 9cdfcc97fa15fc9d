/*
 * Loads key-value settings once from the asset swipe_global.prop into one process-wide instance
 * and answers lookups from it. An asset that can't be opened or parsed leaves the table empty, so
 * every lookup returns null. getRtUrl builds a URL from a host picked among numbered keys plus a
 * path.
 */
package com.zenrelia.freeswipe.base;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class GlobalConfig {

    private final Properties props = new Properties();

    private GlobalConfig(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open("swipe_global.prop");
            props.load(in);
        } catch (Exception e) {
            // the properties stay empty when the asset can't be read
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public final String readProperty(String key) {
        return props.getProperty(key);
    }

    public final String getBucketedValue(String key, int max) {
        // Appends a suffix from 1 to max chosen by the clock: max 4 at a time of ...1007 ms gives
        // 1007 % 4 + 1 = 4, key "rt.host4". max must be above 0, or the modulo throws.
        return readProperty(key + ((System.currentTimeMillis() % max) + 1L));
    }

    public final String getRtUrl() {
        return "http://" + getBucketedValue("rt.host", 4) + readProperty("rt.path");
    }

    private static GlobalConfig instance = null;

    public static GlobalConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (GlobalConfig.class) {
                if (instance == null) {
                    // The application context is kept, so the singleton holds no activity; the
                    // context passed on later calls is ignored.
                    instance = new GlobalConfig(context.getApplicationContext());
                }
            }

        }
        return instance;
    }
}
