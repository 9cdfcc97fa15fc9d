/*
 * Stand-in for ZurichLib's JSONUtil: a string field of a JSON object, or the default.
 */
package com.lanvavik.libzurich.utils;

import org.json.JSONObject;

public final class JSONUtil {
    public static String getString(JSONObject object, String key, String defValue) {
        return object.optString(key, defValue);
    }
}
