/*
 * Holds process-wide state: the application context, a background HandlerThread started as soon as
 * the class loads, and a lazily built singleton that owns a BatteryMonitor. init must run before
 * the first getInstance call, because the private constructor throws IllegalStateException while
 * no context has been stored.
 */
package com.lanvavik.worker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.HandlerThread;

import com.lanvavik.battery.estimate.monitor.BatteryMonitor;

/**
 * Environment for current application.
 *
 */
@SuppressLint("NewApi")
public final class AppEnvironment {

    private static Context appContext;

    /**
     * The static block starts this thread, so every caller of getWorker receives a running thread
     * whose looper can back a Handler.
     */
    private static final HandlerThread worker = new HandlerThread(
            "light-work");

    static {
        worker.start();
    }

    /**
     * Battery power monitor.
     */
    public BatteryMonitor batteryMonitor;

    /**
     * Singleton Instance.
     */
    private static AppEnvironment me;

    /**
     * Get environment instance.
     *
     * @return global environment
     */
    public static synchronized AppEnvironment getInstance() {
        // The method is synchronized on the class, so concurrent first calls still build only one
        // instance.
        if (me == null) {
            me = new AppEnvironment();
        }
        return me;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Initialize environment with context.
     *
     * @param context Context
     */
    public static void init(final Context context) {
        // Only the application context is kept, so this static field never holds on to a
        // short-lived Activity.
        appContext = context.getApplicationContext();
    }

    private AppEnvironment() {
        if (appContext == null) {
            // Inited before context
            throw new IllegalStateException("Inited before context");
        }
        // Realize resources at first.
        appContext.getResources();
        batteryMonitor = new BatteryMonitor();
    }

    /**
     * @return the shared background worker thread
     */
    public static HandlerThread getWorker() {
        return worker;
    }
}
