/*
 * Sends the user to the home screen with a HOME intent aimed at the default launcher's package.
 * When the default is unknown or the "android" resolver, com.lanvavik.launcher is used if
 * installed; otherwise no package is set. Any failure shows a toast and reports a stat code chosen
 * by the launcher that was tried.
 */
package com.zenrelia.freeswipe.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;

import org.obvabex.common.sysinfo.LauncherHelper;
import org.obvabex.common.sysinfo.PackageHelper;

public final class LauncherUtils {

    public static void openHomeScreen(Context context) {
        String launcherPackageName = null;
        try {
            launcherPackageName = LauncherHelper.getDefaultLauncherPackage(context);
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An empty name or "android" means no single default launcher was found; with no
            // package set, the system resolves the home activity itself.
            if (TextUtils.isEmpty(launcherPackageName) || "android".equals(launcherPackageName)) {
                if (PackageHelper.isInstalled(context, "com.lanvavik.launcher")) {
                    launcherPackageName = "com.lanvavik.launcher";
                    i.setPackage("com.lanvavik.launcher");
                }
            } else {
                i.setPackage(launcherPackageName); // home
            }

            context.startActivity(i);

        } catch (Exception e) {
            // launcherPackageName still holds null if the lookup itself threw, which reports 1047.
            ViewUtils.makeToast(context, R.string.activity_not_found);
            reportLauncherOpenFailed(launcherPackageName);
        }
    }

    private static void reportLauncherOpenFailed(String launcherPackageName) {
        if ("com.lanvavik.launcher".equals(launcherPackageName)) {
            StatsReporter.logEvent(1048);
        } else {
            StatsReporter.logEvent(1047);
        }
    }
}
