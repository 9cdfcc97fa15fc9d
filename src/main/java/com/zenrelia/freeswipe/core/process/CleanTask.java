/*
 * Scans the running app processes once, resets the owner's totals and refills its killCandidates
 * with the packages of processes that pass its filters, adding up their PSS along the way. The
 * wallpaper list, the input method setting and the default launcher package are each read once per run.
 * When done, it always posts message 0 to the owner's handler, which delivers totalPss to the
 * listener and sets scanComplete, letting ResultTask kill the candidates.
 */
package com.zenrelia.freeswipe.core.process;

import android.app.ActivityManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenrelia.freeswipe.base.EmptyStrings;

import java.util.List;

import org.obvabex.common.sysinfo.LauncherHelper;

// Collects the packages of running processes that may be killed and sums up their memory usage.
public final class CleanTask implements Runnable {
    final ProcessCleaner owner;
    /**
     * Always true from the only constructor, so PSS is queried for every accepted entry whose
     * importance value is 300 or more.
     */
    final boolean measurePss;

    public CleanTask(ProcessCleaner owner) {
        this.owner = owner;
        this.measurePss = true;
    }

    public final void run() {
        ProcessCleaner cleaner = this.owner;
        List<ActivityManager.RunningAppProcessInfo> processes = cleaner.activityManager.getRunningAppProcesses();
        // Cleared under the lock even when the process list is null, so a failed query leaves no
        // candidates from an earlier scan.
        synchronized (cleaner.lock) {
            cleaner.killCandidates.clear();
        }

        cleaner.totalPss = 0L;
        cleaner.highImportanceCount = 0;
        if (processes != null) {
            // The setting holds the current keyboard as a package/class string, so the startsWith
            // test below skips any process whose name is a prefix of it.
            cleaner.inputMethodPackage = Settings.Secure.getString(cleaner.context.getContentResolver(), "default_input_method");
            if (cleaner.inputMethodPackage == null) {
                cleaner.inputMethodPackage = "";
            }

            List<String> wallpaperPackages = ProcessCleaner.getWallpaperServicePackages(cleaner.packageManager);
            int size = processes.size();
            if (size > 0) {
                String excludedPackage = LauncherHelper.getDefaultLauncherPackage(cleaner.context);

                for (int i = 0; i < size; ++i) {
                    ActivityManager.RunningAppProcessInfo processInfo = processes.get(i);
                    if (processInfo != null) {
                        String processName = processInfo.processName;
                        // A candidate needs a non-empty name and must not be the keyboard. A live
                        // wallpaper provider is skipped only while its importance value is below
                        // 300.
                        if (!TextUtils.isEmpty(processName) && !cleaner.inputMethodPackage.startsWith(processName) && (processInfo.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE || !wallpaperPackages.contains(processName))) {
                            for (String prefix : EmptyStrings.EMPTY) {
                                prefix.startsWith(prefix);
                            }

                            if (!processName.startsWith("com.zenrelia.freeswipe") && !processName.equals("android")) {
                                // Without a package list, the process name is used as the only
                                // package.
                                String[] packageNames = processInfo.pkgList == null ? new String[]{processName} : processInfo.pkgList;
                                int packageCount = packageNames.length;
                                if (packageCount > 0) {
                                    boolean pssCounted = false;
                                    for (int k = 0; k < packageCount; ++k) {
                                        String packageName = packageNames[k];
                                        if (excludedPackage == null || !packageName.equals(excludedPackage)) {
                                            for (String entry : EmptyStrings.EMPTY) {
                                                entry.contains(packageName);
                                            }

                                            if (!packageName.equals("android")) {
                                                ProcessInfo info = new ProcessInfo();
                                                info.packageName = packageName;
                                                info.importance = processInfo.importance;
                                                info.pids = new int[]{processInfo.pid};
                                                // PSS is queried only for entries with an importance
                                                // value of 300 or more, which saves one memory query
                                                // per process in the lower-valued bands.
                                                if (this.measurePss && info.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                                                    info.pss = cleaner.getProcessPss(processInfo.pid);
                                                }

                                                info.system = ProcessCleaner.getAppType(info.packageName, cleaner.packageManager) == 6;
                                                // The process's PSS is added once, however many
                                                // packages it lists.
                                                if (!pssCounted) {
                                                    cleaner.totalPss += info.pss;
                                                    pssCounted = true;
                                                }
                                                if (info.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                                                    ++cleaner.highImportanceCount;
                                                }

                                                synchronized (cleaner.lock) {
                                                    // Added under the lock because ResultTask may copy
                                                    // and clear the list from another thread.
                                                    cleaner.killCandidates.add(packageName);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sent whether or not anything was found, so the listener hears once per run.
        if (this.owner.handler != null) {
            this.owner.handler.sendEmptyMessage(0);
        }

    }
}
