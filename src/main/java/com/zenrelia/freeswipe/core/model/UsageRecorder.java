/*
 * Before Lollipop: polls the foreground activity every second while running and counts a launch
 * in the apps table each time another package comes to the front.
 */
package com.zenrelia.freeswipe.core.model;

import android.content.ComponentName;
import android.content.Context;

import com.zenrelia.freeswipe.core.model.db.AppDao;
import com.zenrelia.freeswipe.util.DeviceUtils;

final class UsageRecorder extends Thread {

    volatile boolean running = true;

    private final Context context;
    private final AppDao store;

    UsageRecorder(Context context, AppDao store) {
        super("ts_usage");
        this.context = context;
        this.store = store;
    }

    @Override
    public void run() {
        String lastPackage = null;
        while (running) {
            ComponentName top = DeviceUtils.getForegroundActivity(context);
            if (top != null && !top.getPackageName().equals(lastPackage)) {
                lastPackage = top.getPackageName();
                store.recordLaunch(lastPackage, System.currentTimeMillis());
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // stopMonitor clears running and interrupts
            }
        }
    }
}
