/*
 * Runs a started-only service that, once it accepts a start intent with the expected action and
 * tag, listens on its own handler thread for screen on/off and package-install broadcasts and
 * queues power-monitor messages. startCharging chooses which installed service to start. It keeps
 * only services signed like the caller, prefers one whose package name passes the substring check,
 * and otherwise falls back to the caller's own package. onStartCommand checks the action, the tag
 * and shouldRun again, and stops the service when any of them fails. onDestroy undoes the setup:
 * it unregisters the receiver, releases the detector, queues the opposite power-monitor messages
 * and quits the thread.
 */
package com.lanvavik.battery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.lanvavik.battery.power.PowerMonitor;
import com.lanvavik.util.AppUtils;

import org.obvabex.common.sysinfo.PackageHelper;

/**
 * Charging base service.
 */
public final class ChargingCoreService extends Service {
    /**
     * Guards the one-time registration in onStartCommand, because repeated or redelivered start
     * commands reach the same service instance.
     */
    private boolean started = false;
    /**
     * Set in onCreate; the receiver uses it for ChargingManager lookups and for shouldRun.
     */
    private Context appContext;
    /**
     * Handler bound to the "charging" thread made in onCreate; both receivers are dispatched on
     * it, and its looper is quit in onDestroy.
     */
    private Handler handler;
    private ChargingReceiver receiver;

    // Start the charging service through an implicit intent, preferring an apus package.
    static void startCharging(Context context) {
        // Check whether we need to start the charging engine.
        if (shouldRun(context)) {
            // queryIntentServices with this action returns every installed service, in any
            // package, whose filter declares it.
            Intent i = new Intent("com.battery.c.model.ACTION_CHARGING");

            try {
                // The signature filter runs first, so pickChargingService only chooses among
                // same-signature services; it returns null when none match.
                ResolveInfo info = pickChargingService(sameSignature(context,
                        context.getPackageManager().queryIntentServices(i, 0)));
                if (info != null) {
                    String packageName = info.serviceInfo.packageName;
                    String className = info.serviceInfo.name;
                    ComponentName cn = new ComponentName(packageName, className);
                    // Setting an explicit component means only the chosen package's service
                    // receives this start.
                    i = new Intent(i);
                    i.setComponent(cn);
                } else {
                    // With no matching service, limiting the intent to the caller's own package
                    // keeps it resolvable only inside this app.
                    i.setPackage(context.getPackageName());
                }

                // Mark the intent so that onStartCommand accepts it.
                i.putExtra("extra_t", AppUtils.decode(LockerSettings.keyData));
                // Any exception from the lookup or from startService is swallowed, so callers get
                // no sign of failure.
                context.startService(i);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds a new list holding only entries whose package has a signature matching the caller's.
     * A null input gives an empty list, never null. Example: three resolved services, one from a
     * differently signed package, gives two entries.
     */
    private static List<ResolveInfo> sameSignature(Context context, List<ResolveInfo> list) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>();
        if (list == null) {
            return result;
        }

        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : list) {
            if (info != null && info.serviceInfo != null
                    && pm.checkSignatures(context.getPackageName(), info.serviceInfo.packageName)
                    == PackageManager.SIGNATURE_MATCH) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Returns the first entry whose package name passes the substring check, else the first entry.
     * It returns null only for a null or empty list. It reads serviceInfo without a null check,
     * which holds for lists from sameSignature.
     */
    private static ResolveInfo pickChargingService(List<ResolveInfo> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        for (ResolveInfo info : list) {
            if (info.serviceInfo.packageName.contains("apus")) {
                return info;
            }
        }

        // Use the first ResolveInfo.
        return list.get(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // A dedicated thread keeps broadcast handling off the main thread.
        HandlerThread handlerThread = new HandlerThread("charging");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // The receiver keeps this service so it can reach appContext and call stopSelf.
        receiver = new ChargingReceiver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean startCharging = false;
        if (intent != null) {
            // Check caller
            String action = intent.getAction();
            // Both the action and the tag extra must match; an intent missing either, or a null
            // intent, leads to stopSelf.
            if (!TextUtils.isEmpty(action) && action.equals("com.battery.c.model.ACTION_CHARGING")) {
                String tag = intent.getStringExtra("extra_t");
                String expectTag = AppUtils.decode(LockerSettings.keyData);
                if (!TextUtils.isEmpty(tag) && tag.equals(expectTag)) {
                    startCharging = true;
                }
            }
        }

        // A valid start is still rejected when shouldRun is false, for example when getVersionCode returns
        // 143 for the launcher package.
        if (!startCharging || !shouldRun(appContext)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Registration and the power-monitor kick happen only on the first accepted start; later
        // starts just return.
        if (!started) {
            // Add package listeners
            IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // Package broadcasts carry a package: URI, so the filter needs this scheme or it would
            // match none of them.
            packageFilter.addDataScheme("package");
            try {
                // Passing the handler makes onReceive run on the charging thread.
                registerReceiver(receiver, packageFilter, null, handler);
            } catch (Exception e) {
                // Ignore.
            }

            // Listen to screen events.
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
            try {
                registerReceiver(receiver, screenFilter, null, handler);
            } catch (Exception e) {
                // Ignored.
            }

            // Start the power monitor.
            ChargingManager manager = ChargingManager.getInstance(this);
            // Each of 257 and 259 is cleared together with its counterpart (258, 260) and then
            // queued with a 500 ms delay, so only the latest request of each pair stays pending.
            // onDestroy queues 258 and 260 instead.
            if (manager.detector != null) {
                PowerMonitor locker = manager.locker;
                locker.handler.removeMessages(257);
                locker.handler.removeMessages(258);
                locker.handler.sendEmptyMessageDelayed(257, 500L);
                locker.handler.removeMessages(259);
                locker.handler.removeMessages(260);
                locker.handler.sendEmptyMessageDelayed(259, 500L);
            }

            started = true;
        }
        // On redelivery after the process is killed, the last intent is sent again with its tag,
        // so it passes the check again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            try {
                // unregisterReceiver throws if nothing was registered, for example when the start
                // was rejected before registration. The catch covers that case, and receiver then
                // stays non-null.
                unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception e) {
                // OK
            }
        }

        ChargingManager manager = ChargingManager.getInstance(this);
        if (manager.detector != null) {
            // The detector is released before the 258 and 260 messages are queued.
            manager.detector.release();
            PowerMonitor locker = manager.locker;
            locker.handler.removeMessages(258);
            locker.handler.removeMessages(257);
            locker.handler.sendEmptyMessageDelayed(258, 500L);
            locker.handler.removeMessages(259);
            locker.handler.removeMessages(260);
            locker.handler.sendEmptyMessageDelayed(260, 500L);
        }

        if (handler != null) {
            // Quitting the looper ends the charging thread, and messages still queued on its
            // handler are dropped.
            handler.getLooper().quit();
        }
    }

    // Check whether the locker may run alongside the installed launcher version.
    private static boolean shouldRun(Context context) {
        // Inside the launcher package itself the result is always true. In any other package it is
        // false only when getVersionCode for that package name returns 142, 143 or 144; for example, 141 or
        // 145 gives true.
        if (!context.getPackageName().equals("com.lanvavik.launcher")) {
            int ver = PackageHelper.getVersionCode(context, "com.lanvavik.launcher");
            return !(142 <= ver && ver <= 144);
        } else {
            // Launcher always runs locker service.
            return true;
        }
    }

    /**
     * Handles both registered filters on the service's handler thread.
     */
    private static final class ChargingReceiver extends BroadcastReceiver {
        private ChargingCoreService service;

        private ChargingReceiver(ChargingCoreService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String act = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(act)) {
                ChargingManager.getInstance(service.appContext).setScreenState(true);
            } else if (Intent.ACTION_SCREEN_OFF.equals(act)) {
                ChargingManager.getInstance(service.appContext).setScreenState(false);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(act)) {
                // Every package install re-runs shouldRun, so an install that changes getVersionCode's result
                // stops the service.
                if (!shouldRun(service.appContext)) {
                    service.stopSelf();
                    return;
                }

                String encodedSchemeSpecificPart = intent.getData().getEncodedSchemeSpecificPart();

                // Updates of an already installed package carry EXTRA_REPLACING and are ignored,
                // so only fresh installs go on.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }

                // A fresh install whose package name passes the substring check stops this
                // service.
                if (!TextUtils.isEmpty(encodedSchemeSpecificPart)
                        && encodedSchemeSpecificPart.contains("apus")) {
                    // An apus package is installed, stop this service.
                    service.stopSelf();

                    // Next time when service start, we should restart whole locker engine.
                    ChargingManager.getInstance(service.appContext);
                    // Zeroing the refresh time makes the next refreshCharging call start the
                    // service at once instead of waiting out the hour.
                    ChargingManager.resetRefreshTime();
                }
            }
        }
    }
}
