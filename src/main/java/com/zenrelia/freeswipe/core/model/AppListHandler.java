/*
 * The operator's worker. Message 1 (arg1 = how many, obj = a WeakReference to the asking Handler)
 * is answered with what=1 and the recent apps; messages 2, 3 and 4 (obj = String[] of packages)
 * add, refresh and remove packages in the registry and the apps table.
 */
package com.zenrelia.freeswipe.core.model;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrelia.freeswipe.core.model.item.AppInfo;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.util.DeviceUtils;
import com.zenrelia.freeswipe.util.UsageStatsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class AppListHandler extends Handler {

    private final ThumbSwipeOperator operator;

    AppListHandler(ThumbSwipeOperator operator, Looper looper) {
        super(looper);
        this.operator = operator;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                Handler target = ((WeakReference<Handler>) msg.obj).get();
                if (target != null) {
                    List<AppItem> apps = loadRecentApps(msg.arg1);
                    target.sendMessage(target.obtainMessage(1, apps));
                }
            } break;
            case 2:
                addPackages((String[]) msg.obj);
                break;
            case 3:
            case 4: {
                String[] packages = (String[]) msg.obj;
                operator.iconCache.removePackages(new HashSet<>(Arrays.asList(packages)));
                for (String pkg : packages) {
                    operator.appItems.removePackage(pkg);
                }
                operator.store.deletePackages(packages);
                if (msg.what == 3) {
                    addPackages(packages);
                }
            } break;
            default:
                break;
        }
    }

    /** The recently used apps, then the most launched ones not among them, at most max in all. */
    private List<AppItem> loadRecentApps(int max) {
        AppInfoLoader loader = operator.appLoader;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return loader.getRecentApps(max);
        }
        PackageManager pm = operator.context.getPackageManager();
        List<AppItem> apps = new ArrayList<>(max);
        loader.loadInstalledApps(UsageStatsHelper.getRecentlyUsedPackages(operator.context, max), pm, max, apps, null, 1);
        List<AppItem> mostLaunched = new ArrayList<>(max);
        loader.loadInstalledApps(UsageStatsHelper.getMostLaunchedPackages(operator.context, max), pm, max, mostLaunched, null, 2);
        AppInfoLoader.removeDuplicates(apps, mostLaunched);
        apps.addAll(mostLaunched);
        return apps.size() > max ? new ArrayList<>(apps.subList(0, max)) : apps;
    }

    /** Adds the launcher activities of the packages that are not yet known. */
    private void addPackages(String[] packages) {
        PackageManager pm = operator.context.getPackageManager();
        List<AppInfo> added = new ArrayList<>();
        for (String pkg : packages) {
            if (operator.blacklist.containsPackage(pkg)) {
                continue;
            }
            for (ResolveInfo info : DeviceUtils.getLauncherActivitiesForPackage(operator.context, pkg)) {
                AppInfo item = new AppInfo(pm, info);
                if (!operator.appItems.itemsByKey.containsKey(item.getComponentString())) {
                    operator.appItems.addItem(item);
                    added.add(item);
                }
            }
        }
        if (!added.isEmpty()) {
            operator.store.saveApps(added);
        }
    }
}
