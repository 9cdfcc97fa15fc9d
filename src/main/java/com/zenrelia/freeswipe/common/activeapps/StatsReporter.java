/*
 * The app-side event recorder. Each logged event id bumps its count in the preferences file
 * PREFS_NAME (key: the id as text), shared by all processes, where the counts wait for the
 * report CoreService sends, which takes them from getEventCounts(); report() starts them again
 * from zero once that report has gone out.
 * collectActiveApps and joinApps build the list of active apps that report carries.
 */
package com.zenrelia.freeswipe.common.activeapps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenrelia.freeswipe.app.FreeSwipeApplication;
import com.zenrelia.freeswipe.util.UsageStatsHelper;

import java.util.List;
import java.util.Map;

public final class StatsReporter {

    public static final String PREFS_NAME = "fsstats";

    public static synchronized void logEvent(int eventId) {
        SharedPreferences prefs = prefs();
        String key = String.valueOf(eventId);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    /** Each counted event id (as text) with its count. */
    public static synchronized Map<String, ?> getEventCounts() {
        return prefs().getAll();
    }

    public static synchronized void report() {
        prefs().edit().clear().apply();
    }

    /**
     * Adds the packages of the running processes other than this app, then the packages used in
     * the last seven days (empty without usage access), each once.
     */
    public static void collectActiveApps(Context context, List<String> apps) {
        String self = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (proc.pkgList == null) {
                    continue;
                }
                for (String pkg : proc.pkgList) {
                    if (!pkg.equals(self) && !apps.contains(pkg)) {
                        apps.add(pkg);
                    }
                }
            }
        }
        for (String pkg : UsageStatsHelper.getRecentlyUsedPackages(context, Integer.MAX_VALUE)) {
            if (!pkg.equals(self) && !apps.contains(pkg)) {
                apps.add(pkg);
            }
        }
    }

    /** The names separated by commas; an empty list gives "". */
    public static String joinApps(List<String> apps) {
        return TextUtils.join(",", apps);
    }

    private static SharedPreferences prefs() {
        return FreeSwipeApplication.appContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }
}
