/*
 * Process-wide configuration read from "fb_gl_pr.prop", created once with the same double-checked
 * locking. It adds a boolean switch and a lookup that treats empty values as absent.
 */
package com.lanvavik.config;

import android.content.Context;
import android.text.TextUtils;

/**
 * Facebook Global prefs.
 */
public class FacebookGlPrefs extends PropertiesConfig {
  private static volatile FacebookGlPrefs sInstance;

  private FacebookGlPrefs(Context context) {
    super(context, "fb_gl_pr.prop");
  }

  public static FacebookGlPrefs getInstance(Context context) {
    if (sInstance == null) {
      synchronized (FacebookGlPrefs.class) {
        if (sInstance == null) {
          sInstance = new FacebookGlPrefs(context.getApplicationContext());
        }
      }
    }

    return sInstance;
  }

  /**
   * Limit Advertising ID switch, 0 means disable, 1 means enable.
   */
  public final boolean isAdvertisingIdLimited() {
    // Only the exact value 1 enables the switch. A missing, unparseable or other value gives
    // false.
    return getInt("limit.gaid.enable", 0) == 1;
  }

  /**
   * Unlike getStringOrDefault, a key that is present but empty also yields defVal.
   */
  public final String getNonEmptyStringOrDefault(String key, String defVal) {
    String result = getString(key);
    return !TextUtils.isEmpty(result) ? result : defVal;
  }
}
