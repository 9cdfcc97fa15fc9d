/*
 * Keeps a long-running background service that, after screen-on events, sends an activity report
 * at most once per eight hours. onCreate tries to enter the foreground on API levels below 18,
 * starts a "long-task" HandlerThread and registers a screen-on receiver. Each screen-on refreshes
 * charging state and, if no report is in flight, posts message 1 to that thread after two seconds.
 * The handler collects active app names and event counts and runs a ReportTask. pendingTask is
 * shared: the report callback clears it on success, and the receiver reads it to avoid overlapping
 * reports.
 */
package com.zenrelia.freeswipe.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvavik.battery.ChargingManager;
import com.zenrelia.freeswipe.base.GlobalConfig;
import com.zenrelia.freeswipe.util.Prefs;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.stats.report.ReportParams;
import org.stats.report.ReportTask;
import org.stats.report.TaskResult;

public class CoreService extends Service {

    /**
     * Registered dynamically in onCreate and unregistered in onDestroy, so it only runs while the
     * service exists.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // A report is scheduled only when none has started yet, or the last one has
                // finished or been cancelled. A failed report leaves pendingTask set but done, so
                // the next screen-on retries.
                if (pendingTask == null
                        || pendingTask.isDone() || pendingTask.isCancelled()) {
                    // Removing first collapses several screen-on events within two seconds into
                    // one run, 2000 ms after the last event.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 2000);
                }
                // Charging state is refreshed on every screen-on, whether or not a report is
                // scheduled.
                ChargingManager.refreshCharging(CoreService.this.context);
            }
        }
    };

    /**
     * Runs on the "long-task" thread's looper, so collection and report setup happen off the main
     * thread.
     */
    private final class CoreHandler extends Handler {

        public CoreHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    final long now = System.currentTimeMillis();
                    long lastTime = Prefs.getLong(context, "sp_key_last_active", 0);
                    // Report at most once every 8 hours.
                    if (now < lastTime || now - lastTime > 28800000) {
                        List<String> activeApps = new ArrayList<String>();
                        StatsReporter.collectActiveApps(context, activeApps);
                        String activeAppsStr = StatsReporter.joinApps(activeApps);
                        // An empty joined string is passed to ReportParams as null.
                        if (TextUtils.isEmpty(activeAppsStr)) {
                            activeAppsStr = null;
                        }
                        GlobalConfig gc = GlobalConfig.getInstance(context);
                        ReportParams params = new ReportParams(context, activeAppsStr);
                        params.setEvents(StatsReporter.getEventCounts());
                        // execute() returns the Future kept in pendingTask, which the screen-on
                        // receiver checks.
                        pendingTask = new ReportTask(context, gc.getRtUrl(), params) {

                            @Override
                            protected void onTaskFinished(TaskResult.Data task) {
                                // Only status 1 records the time, clears pendingTask and calls
                                // StatsReporter.report. Any other status leaves the old timestamp,
                                // so the next eligible screen-on tries again.
                                if (task.status == 1) {
                                    Prefs.putLong(context, "sp_key_last_active", now);
                                    pendingTask = null;
                                    StatsReporter.report();
                                }
                            }
                        }.execute();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Bound to the HandlerThread looper in onCreate; onDestroy quits that looper.
     */
    private Handler handler;
    /**
     * Written on the handler thread and in the report callback, and read by the screen-on
     * receiver.
     */
    private Future<?> pendingTask;
    private Context context;

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Set service running on foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                Notification notification = new Notification();
                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    notification.priority = Notification.PRIORITY_MAX;
                }
                startForeground(10811, notification);
            } catch (Exception e) {
            }
        }
        HandlerThread ht = new HandlerThread("long-task");
        // The thread must be started before getLooper, which waits for the looper to exist.
        ht.start();
        handler = new CoreHandler(ht.getLooper());
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops new screen-on events, and quitting the looper drops any pending
        // delayed message 1.
        unregisterReceiver(screenReceiver);
        handler.getLooper().quit();
    }
}
