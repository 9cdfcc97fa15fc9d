/*
 * Reads per-package usage for the last seven days from the system UsageStatsManager through
 * reflection, including private launch-count and last-used fields, and sums each package's entries
 * into one PkgUsageStats. The two public queries sort these with UsageComparator, by launch count
 * or by last use, largest first. They return the first limit package names in a LinkedHashSet that
 * keeps that order. Every reflection or system failure is swallowed, so callers get an empty set
 * instead of an exception. hasUsageStatsPermission checks the app-op that gates this data.
 */
package com.zenrelia.freeswipe.util;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public final class UsageStatsHelper {
    /**
     * Returns up to limit package names, most launched first. A limit of 0 or below, no stats, or
     * any exception gives an empty set. The declared type is HashSet, but the object is a
     * LinkedHashSet, so iteration follows the sort order.
     */
    public static HashSet<String> getMostLaunchedPackages(Context context, int limit) {
        HashSet<String> packages = new LinkedHashSet<String>();
        try {
            List<PkgUsageStats> list = queryUsageStats(context);
            int size = 0;
            if (list != null && !list.isEmpty()) {
                UsageComparator comparator = new UsageComparator(UsageComparator.MOST);
                Collections.sort(list, comparator);
                size = list.size();
                // Clamps limit to the list size: limit 10 with 4 entries reads indices 0 to 3.
                if (limit >= size) {
                    limit = size;
                }
            } else {
                limit = 0;
            }

            if (limit > 0) {
                for (int i = 0; i < limit; i++) {
                    PkgUsageStats stats = list.get(i);
                    packages.add(stats.packageName);
                }
            }
        } catch (Exception ignored) {
        }

        return packages;
    }

    /**
     * Same flow as getMostLaunchedPackages, but ordered by last-used time, most recent first.
     */
    public static HashSet<String> getRecentlyUsedPackages(Context context, int limit) {
        HashSet<String> packages = new LinkedHashSet<String>();
        try {
            List<PkgUsageStats> list = queryUsageStats(context);
            int size = 0;
            if (list != null && !list.isEmpty()) {
                UsageComparator comparator = new UsageComparator(UsageComparator.RECENT);
                Collections.sort(list, comparator);
                size = list.size();
                if (limit >= size) {
                    limit = size;
                }
            } else {
                limit = 0;
            }

            if (limit > 0) {
                for (int i = 0; i < limit; i++) {
                    PkgUsageStats stats = list.get(i);
                    packages.add(stats.packageName);
                }
            }
        } catch (Exception ignored) {
        }

        return packages;
    }

    /**
     * Reads the usage stats of the last seven days through reflection.
     *
     * @param context any context
     * @return the stats per package, or null when there are none
     */
    private static List<PkgUsageStats> queryUsageStats(Context context) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchFieldException {
        long endTime = System.currentTimeMillis();
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in int before it widens to long.
        long startTime = endTime - (7 * 24 * 60 * 60 * 1000); // 7 days
        @SuppressLint("WrongConstant")
        String USAGE_STATS_SERVICE = "usagestats";

        final Class<?> classUsageStatsManager = Class.forName("android.app.usage.UsageStatsManager");
        Context appContext = context.getApplicationContext();
        Object usageStatsManager = appContext.getSystemService(USAGE_STATS_SERVICE);
        // 0 matches UsageStatsManager.INTERVAL_DAILY, so the system returns daily buckets within
        // the range.
        final int INTERVAL_DAILY = 0;
        // The class and its queryUsageStats method are reached by name; if either is missing, the
        // call throws and the public callers swallow it.
        final Method queryUsageStats = classUsageStatsManager.getMethod("queryUsageStats", int.class,
                long.class, long.class);
        @SuppressWarnings({"unchecked"})
        List<Object> origUsageStats = (List<Object>) queryUsageStats.invoke(usageStatsManager,
                INTERVAL_DAILY, startTime, endTime);
        // Returns null rather than an empty list; both callers treat null and empty alike.
        if (origUsageStats == null || origUsageStats.isEmpty()) {
            return null;
        }

        final List<PkgUsageStats> usageStatsList = new ArrayList<PkgUsageStats>();
        // One entry per package: the daily buckets of a package add up their launch counts and
        // keep the latest use.
        final HashMap<String, PkgUsageStats> statsByPackage = new HashMap<String, PkgUsageStats>();
        for (int i = 0, size = origUsageStats.size(); i < size; i++) {
            Object stats = origUsageStats.get(i);
            Method getPackageName = stats.getClass().getMethod("getPackageName");
            String packageName = "";
            if (getPackageName != null) {
                packageName = (String) getPackageName.invoke(stats);
            }

            // Launch count and last-used time come from private fields by reflection; if either
            // field doesn't exist, NoSuchFieldException ends the whole query.
            Field mLaunchCount = stats.getClass().getDeclaredField("mLaunchCount");
            mLaunchCount.setAccessible(true);
            int launchCount = (Integer) mLaunchCount.get(stats);

            PkgUsageStats wrapper = statsByPackage.get(packageName);
            if (wrapper == null) {
                wrapper = new PkgUsageStats();
                wrapper.packageName = packageName;
                statsByPackage.put(packageName, wrapper);
                usageStatsList.add(wrapper);
            }
            wrapper.launchCount += launchCount;
            Field mLastTimeUsed = stats.getClass().getDeclaredField("mLastTimeUsed");
            mLastTimeUsed.setAccessible(true);
            wrapper.lastTimeUsed = Math.max(wrapper.lastTimeUsed, (Long) mLastTimeUsed.get(stats));
        }

        return usageStatsList;
    }

    /**
     * True only when the get_usage_stats app-op mode for this app's uid is MODE_ALLOWED. Any other
     * mode, such as default or ignored, or a missing package, gives false.
     */
    @SuppressLint("InlinedApi")
    public static boolean hasUsageStatsPermission(Context context) {
        if (context != null) {
            context = context.getApplicationContext();
        }

        boolean granted = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            final String OPSTR_GET_USAGE_STATS = "android:get_usage_stats";
            int mode = appOpsManager.checkOpNoThrow(OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            granted = mode == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return granted;
    }

    /**
     * Sorts PkgUsageStats by launch count (MOST) or last-used time (RECENT); descending is always
     * false here, and that branch places the larger value first.
     */
    private static final class UsageComparator implements Comparator<PkgUsageStats> {
        private int sortField = MOST;

        public static final int MOST = 0;
        public static final int RECENT = 1;

        private boolean descending;

        @Override
        public final int compare(PkgUsageStats a, PkgUsageStats b) {
            int i = 0;
            switch (sortField) {
                // Note the swap: count1 is b's count and count2 is a's. With a = 5 and b = 3,
                // count2 <= count1 is false, giving -1, so a sorts before b; equal counts give 0.
                case MOST:
                    int count1 = b.launchCount;
                    int count2 = a.launchCount;
                    if (descending) {
                        i = (count2
                        ) >= count1 ?
                                ((
                                        count1
                                        == count2) ? 0 : 1
                                ) : -1;
                    } else {
                        i = (count2
                        ) <= count1 ?
                                ((
                                        count1
                                        == count2) ? 0 : 1
                                ) : -1;
                    }
                    break;
                // Same comparison on lastTimeUsed, so the most recent package comes first.
                case RECENT:
                    long time1 = b.lastTimeUsed;
                    long time2 = a.lastTimeUsed;
                    if (descending) {
                        i = time2
                                >= time1 ?
                                (time1
                                        == time2 ? 0 : 1
                                ) : -1;
                    } else {
                        i = (time2
                        ) <= time1 ?
                                ((
                                        time1
                                        == time2) ? 0 : 1
                                ) : -1;
                    }
                    break;
            }

            return i;
        }

        private UsageComparator(int sortField) {
            this.sortField = sortField;
            this.descending = false;
        }
    }
}
