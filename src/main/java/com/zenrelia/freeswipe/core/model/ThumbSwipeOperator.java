/*
 * Receives package add, change and remove broadcasts and owns the shared app-model state:
 * registry, database access object, icon cache, blacklist, loader and a worker handler thread. The
 * constructor posts an AppLoadTask as the first job on that thread. The task moves state to 2 and
 * then to THREAD_STATE_LOADED, and startMonitor and stopMonitor act only after that. Broadcasts
 * update the blacklist at once and queue added and removed packages as handler messages, which run
 * on the worker thread after the load task.
 */
package com.zenrelia.freeswipe.core.model;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zenrelia.freeswipe.core.model.db.AppDao;
import com.zenrelia.freeswipe.core.model.item.AppRegistry;
import com.zenrelia.freeswipe.util.DeviceUtils;
import com.zenrelia.freeswipe.util.Prefs;

import java.util.concurrent.locks.ReentrantLock;

public class ThumbSwipeOperator extends BroadcastReceiver {

    private static final String TAG = ThumbSwipeOperator.class.getSimpleName();

    static final int THREAD_STATE_LOADED = 4;

    Context context;
    AppRegistry appItems;
    AppDao store;

    /**
     * Zero-length array used only as a monitor for firstLoad, state and monitorThread; AppLoadTask
     * also locks it when changing state.
     */
    byte[] lock = new byte[0];

    ComponentName lastComponent = null;
    int state = 1;

    private boolean firstLoad;

    public final AppListHandler handler;
    IconCache iconCache;
    private UsageRecorder monitorThread = null;
    AppInfoLoader appLoader;
    PackageBlacklist blacklist;

    ReentrantLock stateLock = new ReentrantLock();

    public ThumbSwipeOperator(Context context) {
        super();
        this.context = context.getApplicationContext();
        this.appItems = new AppRegistry();
        this.store = new AppDao(this.context);
        this.firstLoad = Prefs.getBoolean(this.context, "swipe.first.load", true);

        // The icon cache must exist before AppInfoLoader is built, because the loader copies
        // operator.iconCache in its constructor.
        this.iconCache = new IconCache(this.context);
        this.blacklist = PackageBlacklist.getInstance(this.context);
        this.appLoader = new AppInfoLoader(this.context, this);
        HandlerThread ht = new HandlerThread("ts_work");
        ht.start();
        this.handler = new AppListHandler(this, ht.getLooper());
        // Posted before any broadcast can queue a message, so on this single looper the initial
        // load runs first.
        this.handler.post(new AppLoadTask(this.context, this));
    }

    final boolean isFirstLoad() {
        synchronized (lock) {
            return firstLoad;
        }
    }

    /**
     * Persists the cleared flag after releasing the lock, so the next start syncs from the
     * database instead of doing a full scan.
     */
    synchronized final void clearFirstLoad() {
        synchronized (lock) {
            firstLoad = false;
        }
        Prefs.putBoolean(context, "swipe.first.load", firstLoad);
    }

    public final void startMonitor() {
        // A UsageRecorder thread is started only before Lollipop, and only once loading has
        // reached THREAD_STATE_LOADED with no recorder running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            synchronized (lock) {
                if (THREAD_STATE_LOADED == state && monitorThread == null) {
                    monitorThread = new UsageRecorder(context, store);
                    monitorThread.start();
                }
            }
        }
    }

    public final void stopMonitor() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            synchronized (lock) {
                if (THREAD_STATE_LOADED == state && monitorThread != null) {
                    // Clears the running flag and interrupts the thread, then drops the reference
                    // so a later startMonitor can start a fresh recorder.
                    monitorThread.running = false;
                    monitorThread.interrupt();
                    monitorThread = null;
                }
            }
        }
    }

    /**
     * Package change callback
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Uri data = intent.getData();
            if (data == null) {
                return;
            }
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            String packageName = data.getEncodedSchemeSpecificPart();
            // A removal with EXTRA_REPLACING is the first half of an update, which is followed by
            // an add with the same flag, so it is skipped; so are broadcasts about this app itself
            // or with no package name.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && replacing) {
                // ignore
            } else if (this.context.getPackageName().equals(packageName)) {
                // ignore
            } else if (TextUtils.isEmpty(packageName)) {
                // ignore
            }
            else {
                String[] components = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                // Added packages are queued to the worker; a change only blacklists a home
                // package; a plain removal drops the package from the blacklist and queues
                // message 4.
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    // broadcast received when package installed
                    if (DeviceUtils.isHomePackage(this.context, packageName)) {
                        blacklist.addPackage(packageName);
                    }
                    // Message 3 is for a package installed over an existing one, 2 for a new
                    // install; both carry a one-element package array.
                    if (replacing) {
                        handler.sendMessage(handler.obtainMessage(3, new String[] { packageName }));
                    }
                    else {
                        handler.sendMessage(handler.obtainMessage(2, new String[] { packageName }));
                    }
                } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    // broadcast received when package enable/disable status
                    // changed
                    if (DeviceUtils.isHomePackage(this.context, packageName)) {
                        blacklist.addPackage(packageName);
                    }
                } else if (!replacing && Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    // broadcast received when package removed
                    blacklist.packages.remove(packageName);
                    handler.sendMessage(handler.obtainMessage(4, new String[] { packageName }));
                }
            }
        }
    }

}
