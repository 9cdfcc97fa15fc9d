/*
 * Process-wide configuration of the guides (how often and how many times a day they show) read
 * from "guide_pr.prop", created once with double-checked locking. Without the file every lookup
 * returns its default.
 */
package com.lanvavik.common.config;

import android.content.Context;

import com.lanvavik.config.PropertiesConfig;

public class GuideConfig extends PropertiesConfig {
  private static volatile GuideConfig instance;

  private GuideConfig(Context context) {
    super(context, "guide_pr.prop");
  }

  public static GuideConfig getInstance(Context context) {
    if (instance == null) {
      synchronized (GuideConfig.class) {
        if (instance == null) {
          instance = new GuideConfig(context.getApplicationContext());
        }
      }
    }

    return instance;
  }
}
