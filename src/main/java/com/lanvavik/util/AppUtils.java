/*
 * Static helpers that split a duration into hours and minutes, test whether a touch falls on a
 * view, read and toggle a component's enabled state through PackageManager, and build a String
 * from bytes after swapping each byte's nibbles. They share no state apart from the public Random.
 */
package com.lanvavik.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public final class AppUtils {

    public static final Random random = new Random();

    /**
     * 将毫秒转换为小时和分.
     *
     * @param millis 毫秒
     * @return 小时和分
     */
    public static int[] toHoursMinutes(final long millis) {
        int[] ret = new int[2];
        // Integer division truncates: 5,430,000 ms is 5430 s, then 90 minutes, giving 1 hour and
        // 90 % 60 = 30 minutes.
        final int hours = (int) (millis / 1000 / 60 / 60);
        final int minutes = (int) (millis / 1000 / 60 % 60);
        ret[0] = hours;
        ret[1] = minutes;

        // A minute value at or below zero becomes 1, so exactly 2 hours yields {2, 1}.
        if (ret[1] <= 0) {
            // 如果分钟为0，置为1，避免显示为-时-0分
            ret[1] = 1;
        }

        return ret;
    }

    /**
     * 判断Event在对应的view区域里.
     *
     * @param ev   需要判断的Event
     * @param view view
     * @return true:在指定的View里
     */
    public static boolean isInsideView(final MotionEvent ev, final View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        final int left = location[0];
        final int top = location[1];
        final int right = left + view.getWidth();
        final int bottom = top + view.getHeight();
        final int rawX = (int) ev.getRawX();
        final int rawY = (int) ev.getRawY();
        // All four edges are inclusive, so a touch landing exactly on the right or bottom edge
        // counts as inside.
        return (rawX >= left && rawX <= right && rawY >= top && rawY <= bottom);
    }

    public static boolean isComponentEnabled(final Context context,
                                             final Class<?> clse) {
        final Context appCtx = context.getApplicationContext();
        final PackageManager pManager = appCtx.getPackageManager();
        final ComponentName cmpName = new ComponentName(appCtx, clse);
        int status = pManager.getComponentEnabledSetting(cmpName);
        // The default state counts as enabled, so a component reads as on unless it was explicitly
        // disabled or set to another state.
        return status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static void setComponentEnabled(final Context context,
                                           final Class<?> clse, final boolean enabled) {
        final Context appCtx = context.getApplicationContext();
        final PackageManager pManager = appCtx.getPackageManager();
        final ComponentName cmpName = new ComponentName(appCtx, clse);
        final int status = pManager.getComponentEnabledSetting(cmpName);
        // The setting changes only when the requested state differs from the current one.
        // Re-enabling restores DEFAULT rather than ENABLED, and DONT_KILL_APP keeps the process
        // running.
        if (status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // Previous state is enabled.
            if (!enabled) {
                pManager.setComponentEnabledSetting(cmpName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } else {
            // Previous state is disabled.
            if (enabled) {
                pManager.setComponentEnabledSetting(cmpName,
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    private static byte[] swapNibbles(final byte[] data) {
        byte[] dup = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The low four bits move to the high half and the high four to the low half. Masking
            // after the right shift drops the sign bits that a negative byte would otherwise carry
            // in.
            dup[i] = (byte) (((data[i] & 0xF) << 4) | ((data[i] >> 4) & 0xF));
        }

        return dup;
    }

    public static String decode(final byte[] data) {
        // The bytes are turned into a String with the platform default charset.
        return new String(swapNibbles(data));
    }
}
