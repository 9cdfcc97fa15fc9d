/*
 * Builds AppItem lists from three sources: recent tasks (pre-Lollipop only), launcher activities
 * looked up by name, and single components read back through AppDao's item factory. Every path
 * skips packages in the operator's shared blacklist and gives each item the operator's icon cache.
 * removeDuplicates then reconciles an installed list with another list by package and title.
 * createEntry also records each item it builds in infoByComponent.
 */
package com.zenrelia.freeswipe.core.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.zenrelia.freeswipe.core.model.db.AppDao;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AppInfoLoader implements AppDao.ItemFactory {

    private static final String TAG = AppInfoLoader.class.getSimpleName();

    ThumbSwipeOperator operator;
    Context context;
    private IconCache iconCache;
    /**
     * Filled only by createEntry; maps a flattened component name to the item created for it.
     */
    final HashMap<String, AppItem> infoByComponent;

    AppInfoLoader(Context context, ThumbSwipeOperator operator) {
        super();
        this.context = context;
        this.operator = operator;
        this.iconCache = operator.iconCache;
        this.infoByComponent = new HashMap<>(12);
    }

    final List<AppItem> getRecentApps(int numApps) {
        // A negative count only changes the initial capacity to 4.
        List<AppItem> recentApps = new ArrayList<>(numApps < 0 ? 4 : numApps);
        Context context = this.context;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        // Recent tasks are read only before Lollipop and only when GET_TASKS is granted; otherwise
        // the list comes back empty.
        if (am != null && pm != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (pm.checkPermission(android.Manifest.permission.GET_TASKS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                // Twice the wanted count is requested, since tasks are dropped below for being
                // excluded, unresolvable, unlabeled or blacklisted.
                int maxValue = numApps * 2;
                List<ActivityManager.RecentTaskInfo> tasks = null;
                try {
                    tasks = am.getRecentTasks(maxValue, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                } catch (Exception ignore) {
                    // ignore
                }
                if (tasks != null) {
                    int numTasks = tasks.size();
                    int index = 0;
                    for (int i = 0; i < numTasks; i++) {
                        ActivityManager.RecentTaskInfo task = tasks.get(i);
                        Intent baseIntent = new Intent(task.baseIntent);
                        // When the task was started through an alias, origActivity holds the
                        // component actually started, so it replaces the base intent's component.
                        if (task.origActivity != null) {
                            baseIntent.setComponent(task.origActivity);
                        }

                        boolean excluded = false;
                        ComponentName component = baseIntent.getComponent();
                        if (component != null) {
                            String componentString = component.flattenToString();
                            // These two Settings app-details screens are never offered as recent
                            // apps.
                            if ("com.android.settings/com.android.settings.applications.InstalledAppDetails".equals(componentString)) {
                                excluded = true;
                            } else if ("com.android.settings/com.android.settings.applications.InstalledAppDetailsTop".equals(componentString)) {
                                excluded = true;
                            }
                        }

                        if (!excluded) {
                            // Clears FLAG_ACTIVITY_RESET_TASK_IF_NEEDED and sets
                            // FLAG_ACTIVITY_NEW_TASK before resolving, the same change createEntry
                            // makes.
                            baseIntent.setFlags((baseIntent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            ResolveInfo resolveInfo = pm.resolveActivity(baseIntent, 0);
                            if (resolveInfo != null) {
                                ActivityInfo info = resolveInfo.activityInfo;
                                String label = info.loadLabel(pm).toString();
                                Drawable icon = null;
                                try {
                                    icon = info.loadIcon(pm);
                                } catch (Throwable e) {
                                    // ignore
                                }
                                // Tasks with an empty label or an icon that failed to load are
                                // skipped without advancing the counter.
                                if (TextUtils.isEmpty(label) || icon == null) {
                                } else if (!operator.blacklist.containsPackage(resolveInfo.activityInfo.packageName)) {
                                    // Recent-task items are created with type 1; the counter
                                    // advances only for items actually added.
                                    recentApps.add(new AppItem(pm, resolveInfo, iconCache, 1));
                                    index++;
                                    if (index >= numApps) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return recentApps;
    }

    /**
     * For each name, fetches launcher activities through DeviceUtils and walks them last to first.
     * Each non-blacklisted one becomes an AppItem of appType, mapped by flattened component when
     * appInfoMap is given. Stops once maxApps items were added: with maxApps 3 and two names of
     * two activities each, both of the first name's and only the last-listed of the second's are
     * added.
     */
    final void loadInstalledApps(HashSet<String> componentNames,
                                 PackageManager packageManager,
                                 int maxApps,
                                 List<AppItem> apps,
                                 HashMap<String, AppItem> appInfoMap,
                                 int appType) {
        int index = 0;
        for (String cn : componentNames) {
            List<ResolveInfo> launchableActivities = DeviceUtils.getLauncherActivitiesForPackage(context, cn);
            if (launchableActivities != null) {
                for (int i = launchableActivities.size() - 1; i >= 0; i--) {
                    ResolveInfo resolveInfo = launchableActivities.get(i);
                    if (!operator.blacklist.containsPackage(resolveInfo.activityInfo.packageName)) {
                        AppItem appInfo = new AppItem(packageManager, resolveInfo, iconCache, appType);
                        apps.add(appInfo);
                        if (appInfoMap != null) {
                            appInfoMap.put(appInfo.getComponent().flattenToString(), appInfo);
                        }
                        index++;
                    }

                    if (index >= maxApps) {
                        break;
                    }
                }
                if (index >= maxApps) {
                    break;
                }
            }
        }
    }

    /**
     * Matches by title, not package: true when any item in apps has exactly the same title as app.
     */
    private static boolean containsTitle(List<AppItem> apps, AppItem app) {
        int len = apps.size();
        String title = app.getTitle();
        for (int i = 0; i < len; i++) {
            if (apps.get(i).getTitle().equals(title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups installedApps by package, marking any later item whose title already appears in its
     * package group. Then apps loses every item whose package and title match a group. Example:
     * installed [a:Mail, a:Mail, b:Cam] becomes [a:Mail, b:Cam], and apps [a:Mail, c:Notes]
     * becomes [c:Notes].
     */
    static void removeDuplicates(List<AppItem> installedApps, List<AppItem> apps) {
        AppItem app;
        String pkg;
        String title;
        List<AppItem> pkgApps;
        List<Integer> deletedIndexes;
        HashMap<String, List<AppItem>> pkgItems = new HashMap<>(10);
        int len = installedApps.size();
        deletedIndexes = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            app = installedApps.get(i);
            pkg = app.getPackageName();
            pkgApps = pkgItems.get(pkg);
            if (pkgApps == null) {
                pkgApps = new ArrayList<>(4);
                pkgApps.add(app);
                pkgItems.put(pkg, pkgApps);
            } else {
                if (containsTitle(pkgApps, app)) {
                    deletedIndexes.add(i);
                } else {
                    pkgApps.add(app);
                }
            }
        }
        // Removes from the highest index down so earlier indexes stay valid; intValue selects
        // remove(int) rather than remove(Object).
        for (int i = deletedIndexes.size() - 1; i >= 0; i--) {
            installedApps.remove(deletedIndexes.get(i).intValue());
        }
        int recentAppsLen = apps.size();
        // Walking backwards lets remove(j) run without skipping the following element.
        for (int j = recentAppsLen - 1; j >= 0; j--) {
            app = apps.get(j);
            pkgApps = pkgItems.get(app.getPackageName());
            if (pkgApps != null && containsTitle(pkgApps, app)) {
                apps.remove(j);
            }
        }
        pkgItems.clear();
    }

    @Override
    public final AppItem createEntry(PackageManager pm, ComponentName cn) {
        AppItem item = null;
        Intent intent = DeviceUtils.createLauncherIntent();
        intent.setComponent(cn);
        intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A component that no longer resolves yields null, and nothing is recorded.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        if (resolveInfo != null) {
            // Created with type 2 here, whereas recent-task items use type 1.
            item = new AppItem(pm, resolveInfo, iconCache, 2);
            infoByComponent.put(item.getComponent().flattenToString(), item);
        }
        return item;
    }
}
