/*
 * Looks up Settings.Global getInt and putInt reflectively once, at class load, and caches them in
 * static fields for subclasses. This happens only on API 17 or later. On older versions, or if the
 * lookup fails, both stay null, so every user must check for null before invoking.
 */
package com.lanvavik.device.state;

import android.content.ContentResolver;
import android.os.Build;

import java.lang.reflect.Method;

public abstract class SettingsCompat {
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    static Method settingsGetIntMethod;
    static Method settingsPutIntMethod;

    static {
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Class settingsGlobalCls = Class.forName("android.provider.Settings$Global");
                settingsGetIntMethod = settingsGlobalCls.getDeclaredMethod("getInt", new Class[]{ContentResolver.class, String.class, Integer.TYPE});
                settingsGetIntMethod.setAccessible(true);
                settingsPutIntMethod = settingsGlobalCls.getDeclaredMethod("putInt", new Class[]{ContentResolver.class, String.class, Integer.TYPE});
                settingsPutIntMethod.setAccessible(true);
            } catch (Exception e) {
            }
        }
    }

    SettingsCompat() {
    }
}
