/*
 * The ":win" process's app model: holds the application context and the ThumbSwipeOperator, which
 * it registers for package broadcasts.
 */
package com.zenrelia.freeswipe.core.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class CoreModel {

    /** Written by WindowProcessDelegate before getInstance. */
    public static Context appContext;
    /** Filled from appContext by init. */
    public static Context context;

    private static CoreModel instance;

    public final ThumbSwipeOperator operator;

    public static void init() {
        context = appContext;
    }

    public static synchronized CoreModel getInstance() {
        if (instance == null) {
            init();
            instance = new CoreModel(context);
        }
        return instance;
    }

    private CoreModel(Context context) {
        operator = new ThumbSwipeOperator(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        operator.context.registerReceiver(operator, filter);
    }
}
