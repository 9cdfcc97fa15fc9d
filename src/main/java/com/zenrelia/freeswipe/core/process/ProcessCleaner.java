/*
 * Holds the shared state for one scan-and-kill cycle over running apps. CleanTask fills
 * killCandidates and totalPss, and CleanerHandler reports the total on the main thread and marks
 * the scan complete. ResultTask then kills the collected packages. killCandidates is touched from
 * several threads, so every access goes through synchronized(lock). Static helpers classify
 * packages and look up live wallpaper providers.
 */
package com.zenrelia.freeswipe.core.process;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.obvabex.common.sysinfo.SystemServices;

public final class ProcessCleaner {
    /**
     * Zero-length array used only as the monitor object that guards killCandidates.
     */
    byte[] lock;
    ActivityManager activityManager;
    Context context;
    PackageManager packageManager;
    CleanerHandler handler;
    ScanListener listener;
    String inputMethodPackage;
    long totalPss;
    /**
     * Counts scanned entries whose importance value is 300 or more; it is reset at the start of
     * each scan.
     */
    int highImportanceCount;
    /**
     * Set only by CleanerHandler, and only when a listener exists; ResultTask kills nothing until
     * it is true.
     */
    boolean scanComplete;
    List<String> killCandidates;

    public ProcessCleaner(Context context, ScanListener listener) {
        this.lock = new byte[0];
        this.inputMethodPackage = "";
        this.totalPss = 0L;
        this.highImportanceCount = 0;
        this.scanComplete = false;
        // Keeps the application context, so the cleaner does not hold on to the caller's activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.killCandidates = new ArrayList<String>(100);
        this.activityManager = (ActivityManager) SystemServices.getSystemService(context, "activity");
        this.packageManager = this.context.getPackageManager();
        // Bound to the main looper, so listener callbacks land on the UI thread whatever thread
        // CleanTask runs on.
        this.handler = new CleanerHandler(Looper.getMainLooper());
    }

    /**
     * Returns each package that offers a live wallpaper service once, in query order. A failed
     * query yields an empty list, and any entry that throws is skipped.
     */
    static List<String> getWallpaperServicePackages(PackageManager manager) {
        List<ResolveInfo> services;
        try {
            services = manager.queryIntentServices(new Intent("android.service.wallpaper.WallpaperService"), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            services = new ArrayList<ResolveInfo>(1);
        }

        ArrayList<String> packages = new ArrayList<String>();
        if (services != null) {
            int size = services.size();
            if (size > 0) {
                for (int i = 0; i < size; ++i) {
                    try {
                        String packageName = services.get(i).serviceInfo.packageName;
                        if (!packages.contains(packageName)) {
                            packages.add(packageName);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return packages;
    }

    /**
     * Queries the memory info of a single pid and returns its total PSS in kilobytes, or 0 when
     * the query fails.
     */
    final int getProcessPss(int pid) {
        try {
            return this.activityManager.getProcessMemoryInfo(new int[]{pid})[0].getTotalPss();
        } catch (Exception e) {
            return 0;
        }
    }

    // Returns 6 for system or updated system apps, 1 for other apps and 0 if the package is not found.
    static int getAppType(String packageName, PackageManager manager) {
        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            // Bit 1 is ApplicationInfo.FLAG_SYSTEM and bit 128 is FLAG_UPDATED_SYSTEM_APP; for
            // example, flags 0x81 give 6 and flags 0 give 1.
            boolean isSystem = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean isUpdatedSystem = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            return !isSystem && !isUpdatedSystem ? 1 : 6;
        } catch (Exception e) {
            return 0;
        }
    }

    public interface ScanListener {
        void onTotalPss(long totalPss);
    }

    final class CleanerHandler extends Handler {
        public CleanerHandler(Looper looper) {
            super(looper);
        }

        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // Message 0 is the only one sent, by CleanTask at the end of a scan, and it falls
            // through to an empty default.
            switch (message.what) {
                case 0:
                    if (ProcessCleaner.this.listener != null) {
                        ProcessCleaner.this.scanComplete = true;
                        ProcessCleaner.this.listener.onTotalPss(ProcessCleaner.this.totalPss);
                    }
                default:
            }
        }
    }
}
