/*
 * Holds one process-wide configuration read from "admob_pr.prop". Double-checked locking on the
 * volatile field creates it once. Keeping the application context means no Activity is retained.
 */
package com.lanvavik.config;

import android.content.Context;

public class AdmobPrefs extends PropertiesConfig {
  private static volatile AdmobPrefs instance;

  private AdmobPrefs(Context context) {
    super(context, "admob_pr.prop");
  }

  public static AdmobPrefs getInstance(Context context) {
    if (instance == null) {
      synchronized (AdmobPrefs.class) {
        if (instance == null) {
          instance = new AdmobPrefs(context.getApplicationContext());
        }
      }
    }

    return instance;
  }
}
