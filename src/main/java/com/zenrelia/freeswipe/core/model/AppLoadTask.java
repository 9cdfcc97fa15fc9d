/*
 * Runs once on the operator's worker thread to build the initial app model. It blacklists this app
 * and every home-screen package. On the first run it scans launcher activities into the registry
 * and saves them; otherwise it reconciles stored rows against the launcher activities present now.
 * It then marks the operator loaded, starts or stops the usage monitor, queues wallpaper loading
 * on a single-thread executor, and drops its references.
 */
package com.zenrelia.freeswipe.core.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.PowerManager;

import com.zenrelia.freeswipe.core.model.db.AppDao;
import com.zenrelia.freeswipe.core.model.item.AppInfo;
import com.zenrelia.freeswipe.core.model.item.AppRegistry;
import com.zenrelia.freeswipe.core.model.wallpaper.WallpaperLoader;
import com.zenrelia.freeswipe.core.model.wallpaper.OnlineWallpaperManager;
import com.zenrelia.freeswipe.ui.core.FloatWindowService;
import com.zenrelia.freeswipe.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.obvabex.common.sysinfo.IoUtils;
import org.obvabex.common.sysinfo.ResolveInfoHelper;

class AppLoadTask implements Runnable {

    private static final String TAG = AppLoadTask.class.getSimpleName();

    private ThumbSwipeOperator operator;
    private Context context;

    AppLoadTask(Context context, ThumbSwipeOperator operator) {
        super();
        this.context = context;
        this.operator = operator;
    }

    /**
     * Collects flattened components of current launcher activities that are neither blacklisted
     * nor home packages. AppDao.readApps then fills the registry from the launch query using that
     * set. Any entries readApps places in keys are deleted only after the database is closed.
     */
    private void syncAppsFromDatabase() {
        Cursor cursor = null;
        HashSet<String> installedApps = new HashSet<>(200);
        {
            List<ResolveInfo> activities = DeviceUtils.getLauncherActivities(context);
            if (activities != null) {
                String packageName;
                ComponentName cn;
                for (int i = activities.size() - 1; i >= 0; i--) {
                    cn = ResolveInfoHelper.getComponentName(activities.get(i));
                    packageName = cn.getPackageName();
                    if (operator.blacklist.containsPackage(packageName)) {
                        continue;
                    }
                    // Home packages found here are added to the blacklist on the way, so later
                    // checks skip them directly.
                    if (DeviceUtils.isHomePackage(context, packageName)) {
                        operator.blacklist.addPackage(packageName);
                        continue;
                    }
                    installedApps.add(cn.flattenToString());
                }
            }
        }
        List<Long> keys = new ArrayList<>(2);
        AppDao store = operator.store;
        Context context = this.context;
        AppRegistry model = operator.appItems;

        // If the database does not open, the query is skipped, yet close still runs and keys stays
        // empty, so no delete follows.
        if (store.database.open()) {
            try {
                cursor = store.database.getDatabase().rawQuery(AppDao.buildLaunchQuery(), null);
                HashSet<String> appSet = new HashSet<String>(installedApps.size());
                if (cursor != null) {
                    AppDao.readApps(context, cursor, installedApps, appSet, model, keys);
                }
            } catch (Exception e) {
                // ignore
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }

        store.database.close();

        if (keys.size() > 0) {
            operator.store.deleteApps(keys);
        }
    }

    @Override
    public void run() {
        ThumbSwipeOperator operator = this.operator;
        // State changes are made under operator.lock, the same monitor startMonitor and
        // stopMonitor check.
        synchronized (operator.lock) {
            operator.state = 2;
        }

        // This app's own package is always excluded, as are the packages of all home activities
        // below.
        operator.blacklist.addPackage(operator.context.getPackageName());

        List<ResolveInfo> homeAppList = DeviceUtils.getHomeActivities(operator.context);
        if (homeAppList != null && !homeAppList.isEmpty()) {
            int homeAppCount = homeAppList.size();
            for (int i = 0; i < homeAppCount; i++) {
                ResolveInfo ri = homeAppList.get(i);
                if (ri.activityInfo != null) {
                    operator.blacklist.addPackage(ri.activityInfo.packageName);
                }
            }
        }

        // First run: launcher activities, walked last to first, go straight into the registry as
        // AppInfo items and are saved in one batch. clearFirstLoad then persists the flag so later
        // runs take syncAppsFromDatabase.
        if (this.operator.isFirstLoad()) {
            AppDao dao = this.operator.store;
            Context context = this.context;
            PackageManager packageManager = context.getPackageManager();
            {
                List<ResolveInfo> activities = DeviceUtils.getLauncherActivities(context);
                if (activities != null) {
                    ResolveInfo info;
                    String packageName;
                    for (int i = activities.size() - 1; i >= 0; i--) {
                        info = activities.get(i);
                        packageName = info.activityInfo.packageName;
                        if (this.operator.blacklist.containsPackage(packageName)) {
                            continue;
                        }
                        if (DeviceUtils.isHomePackage(context, packageName)) {
                            this.operator.blacklist.addPackage(packageName);
                            continue;
                        }
                        AppInfo item = new AppInfo(packageManager, info);
                        this.operator.appItems.addItem(item);
                    }
                }


            }
            AppRegistry model = this.operator.appItems;
            // Copies the registry's items so saveApps works on a separate list.
            List<AppInfo> apps = new ArrayList<>(model.items);
            if (!apps.isEmpty()) {
                dao.saveApps(apps);
            }
            this.operator.clearFirstLoad();
        } else {
            syncAppsFromDatabase();
        }

        operator = this.operator;
        synchronized (operator.lock) {
            // Must be set before startMonitor or stopMonitor, which act only in
            // THREAD_STATE_LOADED; their nested lock on the same monitor is reentrant.
            operator.state = ThumbSwipeOperator.THREAD_STATE_LOADED;
            PowerManager powerManager = (PowerManager) operator.context.getSystemService(Context.POWER_SERVICE);
            // The monitor runs only while the screen is on and the float window is enabled;
            // otherwise any running monitor is stopped.
            if (powerManager.isScreenOn() && FloatWindowService.isFloatWindowEnabled(operator.context)) {
                operator.startMonitor();
            } else {
                operator.stopMonitor();
            }
        }

        OnlineWallpaperManager wm = OnlineWallpaperManager.getInstance(operator.context);
        // Executor and loader are created only if absent on the shared OnlineWallpaperManager instance,
        // then the loader is queued.
        if (wm.executor == null) {
            wm.executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable);
                }
            });
        }
        if (wm.loader == null) {
            wm.loader = new WallpaperLoader(wm);
        }
        wm.executor.execute(wm.loader);

        // Releases the operator and context once the single run finishes.
        this.operator = null;
        this.context = null;
    }
}
