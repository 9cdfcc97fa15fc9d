/*
 * Process-wide remote control configuration (the "cg.*" keys: charging screen enabled, app white
 * list and show schedule) read from "cg_pr.prop", created once with double-checked locking. Without
 * the file every lookup returns the caller's default.
 */
package com.lanvavik.common.config;

import android.content.Context;

import com.lanvavik.config.PropertiesConfig;

public class ControlConfig extends PropertiesConfig {
  private static volatile ControlConfig instance;

  private ControlConfig(Context context) {
    super(context, "cg_pr.prop");
  }

  public static ControlConfig getInstance(Context context) {
    if (instance == null) {
      synchronized (ControlConfig.class) {
        if (instance == null) {
          instance = new ControlConfig(context.getApplicationContext());
        }
      }
    }

    return instance;
  }
}
