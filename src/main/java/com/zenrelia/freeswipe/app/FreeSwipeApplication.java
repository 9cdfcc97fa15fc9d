/*
 * Runs in every process of the app. After the shared initializer, it stops early for the
 * crash-handler process or an unknown process name. Otherwise it installs the crash handler and
 * hands the rest of start-up to a delegate chosen by process name.
 */
package com.zenrelia.freeswipe.app;

import android.app.Application;
import android.content.Context;

import com.zenrelia.freeswipe.common.crash.CrashHandler;
import com.zenrelia.startup.AppInitializer;

import org.obvabex.common.sysinfo.ProcessHelper;

public class FreeSwipeApplication extends Application {
    public static Context appContext;
    private AppDelegate processDelegate;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
        AppInitializer.init(this);
        String currentProcessName = ProcessHelper.getCurrentProcessName();
        // A null name or the crash-handler process ends start-up here, after AppInitializer has
        // already run.
        if (currentProcessName == null || "com.zenrelia.crashhandler".equals
                (currentProcessName)) {
            return;
        }

        CrashHandler handler = CrashHandler.getInstance(this);
        // The previous default handler is stored on the CrashHandler before the CrashHandler
        // replaces it, so it keeps a reference to the handler it displaced.
        handler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);

        String mainProcessName = getPackageName();
        appContext = this.getApplicationContext();
        processDelegate = DelegateFactory.create(this, mainProcessName, currentProcessName);
        processDelegate.start();
    }
}
