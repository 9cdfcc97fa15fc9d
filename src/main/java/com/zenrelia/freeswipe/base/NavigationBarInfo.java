/*
 * Measures the screen and system bars once, in the constructor, and keeps the results in final
 * fields. The status bar height and the navigation bar sizes come from the framework's own
 * dimension resources, and each drops to 0 when it is missing or above its cap. The smallest
 * screen side in dp comes from the display metrics. Navigation bar sizes are read only when showsSoftBar()
 * reports a soft bar. That check combines the API level, the framework config flag and the
 * qemu.hw.mainkeys value the static initializer loads once.
 */
package com.zenrelia.freeswipe.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Method;

public final class NavigationBarInfo {
    /**
     * Shorter screen side in dp: for example, 1080 by 1920 px at density 3.0 gives min(360, 640) =
     * 360.
     */
    public final float smallestWidthDp;

    /**
     * 0 on model MX4, when no soft bar is detected, or when the resource is missing or at least
     * 200 px; hasNavigationBar is derived from it.
     */
    public final int navigationBarHeight;
    private final boolean hasNavigationBar;
    private final int navigationBarWidth;
    private final boolean portrait;
    private final boolean useDefaultLayout;

    private final boolean useDefaultMetrics;

    private final int statusBarHeight;

    // value of qemu.hw.mainkeys; when set it overrides the navigation bar config
    private static final String mainKeysProperty;

    static {
        String value = null;
        // Any reflection failure, or a level below 19, leaves the value null, which
        // hasSoftNavigationBar treats like any value other than "1" or "0".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getDeclaredMethod("get", String.class);
                get.setAccessible(true);
                value = (String) (get.invoke(null, "qemu.hw.mainkeys"));
            } catch (Throwable ignored) {
            }
        }
        mainKeysProperty = value;
    }

    /**
     * Caps in pixels handed to readDimension; a resource value at or above them is replaced by 0.
     */
    private final int MAX_STATUS_BAR_HEIGHT = 200;
    private final int MAX_NAV_BAR_HEIGHT = 200;

    public NavigationBarInfo(Context context) {
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;

        statusBarHeight = readDimension(resources, "status_bar_height", MAX_STATUS_BAR_HEIGHT);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)(context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE));
        // Real metrics include the area taken by system bars, while getMetrics on older levels can
        // report the smaller app area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            wm.getDefaultDisplay().getMetrics(dm);
        }

        smallestWidthDp = Math.min(dm.widthPixels / dm.density, dm.heightPixels / dm.density);

        // Portrait reads navigation_bar_height, any other orientation reads
        // navigation_bar_height_landscape.
        navigationBarHeight = (!"MX4".equalsIgnoreCase(Build.MODEL)) ? readNavigationBarSize(
                context.getResources(),
                portrait,
                MAX_NAV_BAR_HEIGHT,
                "navigation_bar_height",
                "navigation_bar_height_landscape",
                showsSoftBar(context)
        ) : 0;

        // Width ignores orientation and passes a limit of 0, so any resource value is kept without
        // a cap.
        navigationBarWidth = readNavigationBarSize(
                context.getResources(),
                false,
                0,
                "navigation_bar_width",
                "navigation_bar_width",
                showsSoftBar(context));

        hasNavigationBar = (navigationBarHeight > 0);

        useDefaultLayout = true;
        useDefaultMetrics = true;
    }

    private boolean showsSoftBar(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && hasSoftNavigationBar(context);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static boolean hasSoftNavigationBar(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the framework defines no such boolean, which sends the
        // decision to the menu-key fallback; the mainkeys override only applies when the flag
        // exists.
        int softKeysId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasSoftBar = false;
        if (softKeysId != 0)
        {
            boolean softKeysAvailable = resources.getBoolean(softKeysId);
            if ("1".equals(mainKeysProperty)) // Unconditionally hide nav bar
            {
                hasSoftBar = false;
            }
            else
            if ("0".equals(mainKeysProperty)) // Unconditionally show nav bar
            {
                hasSoftBar = true;
            }
            else
            {
                hasSoftBar = softKeysAvailable;
            }
        }
        else // No config value found, so decide by the permanent menu key
            hasSoftBar = !ViewConfiguration.get(context).hasPermanentMenuKey();

        return hasSoftBar;
    }

    private static int readDimension(Resources resources, String resourceName, int maxLimit) {
        int result = 0;
        int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        // Returns the pixel size only when the resource exists and is below maxLimit, or maxLimit
        // is 0; with maxLimit 200, a value of 144 is returned and 210 becomes 0.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
            if (maxLimit == 0 || result < maxLimit) {
                return result;
            }
            result = 0;
        }
        return result;
    }

    private int readNavigationBarSize(Resources resources,
                                      boolean portrait,
                                      int maxLimit,
                                      String resourcePort,
                                      String resourceLand,
                                      boolean softBarShown) {
        int result = 0;
        String resourceName = (portrait ?
                resourcePort :
                resourceLand
        );

        // When softBarShown is false no resource is read and the result stays 0; maxLimit acts only
        // as the cap.
        if (softBarShown) {
            result = readDimension(resources, resourceName, maxLimit);
        }

        return result;
    }
}
