/*
 * Device and platform helpers that wrap Android APIs, reflection and /proc or /sys reads. They
 * return a fallback instead of throwing: null, -1, an empty list, or a toast to the user. They
 * cover dialog show and dismiss, finding the default SMS, home and launcher apps, starting an
 * activity with a package-level fallback, and reading memory and CPU counts. The shared Random and
 * NumberFormat are static, so every caller sees the same instances.
 */
package com.zenrelia.freeswipe.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zenrelia.freeswipe.R;
import org.obvabex.common.sysinfo.SystemServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Utilities for certain devices.
 *
 */
public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName();

    public static final Random random = new Random();

    /**
     * Shared formatter that shows at most two fraction digits, set up once in the static block.
     */
    public static NumberFormat numberFormat;

    static {
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
    }

    /**
     * Does nothing for a null dialog, one already showing, or one whose Activity is finishing; any
     * exception from show is swallowed.
     */
    public static void showDialogSafely(Dialog dialog) {
        if (dialog == null) return;
        try {
            Context context = dialog.getContext();
            if (context != null && context instanceof Activity) {
                if (((Activity) context).isFinishing()) return;
            }
            if (dialog != null && dialog.isShowing()) return;
            dialog.show();
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Dismisses only a dialog that is showing and whose Activity is not finishing; errors are
     * swallowed.
     */
    public static void dismissDialogSafely(Dialog dialog) {
        if (dialog == null) return;
        try {
            Context context = dialog.getContext();
            if (context != null && context instanceof Activity) {
                if (((Activity) context).isFinishing()) return;
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable e) {
            //ignore
        }
    }


    /**
     * Calls Telephony.Sms.getDefaultSmsPackage through reflection; returns null if the class or
     * method is missing or the call fails.
     */
    private static String readDefaultSmsPackage(Context context) {
        String pkg = null;
        try {
            Class<?> clz = Class.forName("android.provider.Telephony$Sms");
            Method m = clz.getMethod("getDefaultSmsPackage", Context.class);
            pkg = (String) m.invoke(null, context);
        } catch (Exception e) {
            //do nothing
        }
        return pkg;
    }

    /** Return the package name of default sms application */
    public static String getDefaultSmsPackage(Context context) {
        String result = null;
        // From API 19 the platform reports the default SMS app directly. Before that, the first
        // app handling an smsto: intent that has preferred-activity entries counts as the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = readDefaultSmsPackage(context);
        } else {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "", null));
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Result stays null when nothing handles smsto: or no handler has preferred
            // activities.
            if (null != resolveInfos && resolveInfos.size() > 0) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    if (resolveInfo == null) {
                        continue;
                    }

                    List<ComponentName> preferredActivities = new ArrayList<ComponentName>();
                    packageManager.getPreferredActivities(new ArrayList<IntentFilter>(),
                            preferredActivities, resolveInfo.activityInfo.packageName);
                    if (preferredActivities.size() > 0) {
                        result = resolveInfo.activityInfo.packageName;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static ComponentName getForegroundActivity(Context context) {
        ActivityManager am = (ActivityManager) SystemServices.getSystemService(context, Context.ACTIVITY_SERVICE);
        try {
            // Only the top task is requested; null is returned if the list is empty or the call
            // throws.
            List<ActivityManager.RunningTaskInfo> runningtask = am.getRunningTasks(1);
            if (runningtask != null && runningtask.size() > 0) {
                return runningtask.get(0).topActivity;
            }
        } catch (Exception e) {
            //do nothing
        }
        return null;
    }

    /**
     * Returns an empty string when either argument is null, otherwise the loaded label.
     */
    public static String getAppLabel(PackageManager pm, ResolveInfo info) {
        String label = "";
        if (info == null || pm == null) {
            return label;
        }
        label = info.loadLabel(pm).toString();
        if (label == null) {
            label = info.activityInfo.name;
        }
        if (label == null) {
            label = info.activityInfo.packageName;
        }
        return label;
    }

    public static Intent createLauncherIntent() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        return i;
    }

    public static List<ResolveInfo> getLauncherActivities(Context context) {
        Intent intent = createLauncherIntent();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> rList;
        // If the single query throws, it falls back to one launcher query per installed
        // application and merges the results.
        try {
            rList = pm.queryIntentActivities(intent, 0);
        } catch (Exception ex) {
            List<ApplicationInfo> infoList = pm.getInstalledApplications(0);
            rList = new ArrayList<ResolveInfo>(0);
            for (int i = 0, n = infoList.size(); i < n; i++) {
                ApplicationInfo infoIter = infoList.get(i);
                intent.setPackage(infoIter.packageName);
                rList.addAll(pm.queryIntentActivities(intent, 0));
            }
        }
        return rList;
    }

    public static List<ResolveInfo> getLauncherActivitiesForPackage(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> rList;

        Intent launcher = createLauncherIntent();
        launcher.setPackage(pkgName);

        rList = pm.queryIntentActivities(launcher, 0);

        // Never returns null, so callers can iterate the result directly.
        return rList != null ? rList : new ArrayList<ResolveInfo>();
    }

    public static boolean isHomePackage(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setPackage(pkgName);

        boolean res = false;
        // True only when the package has an activity that resolves for the HOME category.
        if (pm.resolveActivity(home, 0) != null) {
            res = true;
        }

        return res;
    }

    public static List<ResolveInfo> getHomeActivities(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return pm.queryIntentActivities(i, 0);
    }

    public static void expandStatusBar(Context context) {
        try {
            Object statusbar = SystemServices.getSystemService(context, "statusbar");
            Class<?> clz = Class.forName("android.app.StatusBarManager");

            Method mtd;
            // The StatusBarManager method is chosen by API level and called on the "statusbar"
            // service through reflection; any failure is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // the method name has been changed
                mtd = clz.getMethod("expandNotificationsPanel");
            } else {
                mtd = clz.getMethod("expand");
            }
            mtd.setAccessible(true);

            mtd.invoke(statusbar);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Tries the exact component first. If that throws, it starts whatever launcher activity
     * resolves in the same package. A toast is shown whenever no activity can be started,
     * including for a null target.
     */
    public static void startActivitySafely(Context context, ComponentName target) {
        if (target != null) {
            Intent i = DeviceUtils.createLauncherIntent();
            i.setComponent(target);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                context.startActivity(i);
            } catch (Exception e) {
                try {
                    i = DeviceUtils.createLauncherIntent();
                    i.setPackage(target.getPackageName());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    ResolveInfo info = context.getPackageManager().resolveActivity(i, 0);
                    if (info != null) {
                        target = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                        i.setComponent(target);
                        context.startActivity(i);
                    } else {
                        ViewUtils.makeToast(context, R.string.activity_not_found);
                    }
                } catch (Exception er) {
                    ViewUtils.makeToast(context, R.string.activity_not_found);
                }
            }
        } else {
            ViewUtils.makeToast(context, R.string.activity_not_found);
        }
    }


    /**
     * Get total physical memory on the device, by reading the information from "/proc/meminfo".
     * <p>The size is filled in KB in string beginning with "MemTotal:"</p>
     *
     * @return the total memory size, in KB
     */
    public static long getTotalMemory() {
        long result = -1;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // A line like "MemTotal:      2048000 kB" splits on runs of spaces into
                    // "MemTotal:", "2048000" and "kB", so index 1 is the size in KB.
                    result = Long.valueOf(line.split(" +")[1]);
                    break;
                }
            }
        } catch (Exception ignore) {
            //do nothing
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignore) {
                //do nothing
            }
        }

        // -1 when the file can't be read or has no MemTotal line.
        return result;
    }

    /**
     * Available memory in KB is taken as the sum of the MemFree, Buffers and Cached lines of
     * /proc/meminfo.
     */
    private static long getAvailableMemory() {
        long result = -1;
        int count = 0;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            String free = null, buffer = null, cache = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemFree")) {
                    count += 1;
                    free = line.split(" +")[1];
                } else if (line.startsWith("Buffers")) {
                    count += 1;
                    buffer = line.split(" +")[1];
                } else if (line.startsWith("Cached")) {
                    count += 1;
                    cache = line.split(" +")[1];
                }

                // Reading stops as soon as three matching lines have been seen.
                if (count >= 3) {
                    break;
                }
            }
            // a missing value makes parsing fail and leaves the result at -1
            result = Long.valueOf(free) + Long.valueOf(buffer) + Long.valueOf(cache);
        } catch (Exception ignore) {
            //do nothing
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignore) {
                //do nothing
            }
        }

        return result;
    }

    /**
     * Result layout: [0] total memory KB, [1] available memory KB, [2] CPU count, [3] SDK level;
     * the memory entries are -1 when unreadable.
     */
    public static long[] getMemoryInfo() {
        long[] result = new long[]{0, 0, 0, 0};
        result[0] = getTotalMemory();
        result[1] = getAvailableMemory();
        result[2] = getCpuCount();
        result[3] = Build.VERSION.SDK_INT;
        return result;
    }

    private static final class CpuCoreFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            // Matches "cpu" followed by digits, so entries like cpufreq or cpuidle are not counted.
            return Pattern.matches("cpu[0-9]+", pathname.getName());
        }
    }

    private static int getCpuCount() {
        int result;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // listFiles returns null if the directory can't be listed; the resulting exception
            // leads to the runtime processor count instead.
            File[] files = dir.listFiles(new CpuCoreFilter());

            // Return the number of cores (virtual CPU devices)
            result = files.length;
        } catch (Exception e) {
            result = Runtime.getRuntime().availableProcessors();
        }

        return result;
    }

    /**
     * 获取文件名
     */
    public static String getFileName(String str) {
        // Returns the text after the last '/', so "a/b.txt" gives "b.txt" and "a/" gives an empty
        // string; null for empty input or a string with no slash.
        if (TextUtils.isEmpty(str)) return null;
        String name = null;
        int index = str.lastIndexOf('/');
        if (index >= 0) {
            name = str.substring(index + 1);
        }
        return name;
    }

}
