package com.lanvavik.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lanvavik.common.config.ControlConfig;
import com.lanvavik.common.config.GuideConfig;
import com.lanvavik.report.ReportClient;
import com.lanvavik.worker.AppEnvironment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the battery tests start from: the ":win" process as it is before the engine starts. */
final class EngineProcess {
    private EngineProcess() {
    }

    /** Pairs of class and static field that the test also clears, after the engine's own. */
    static Application fresh(Object... moreSingletons) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The main process's start (FreeSwipeApplication) asked for FloatWindowService.
        shadowOf(app).clearStartedServices();
        // Robolectric keeps static fields from test to test; a new process starts without them.
        Object[] engine = {ChargingManager.class, "instance", LockerSettings.class, "instance",
                ControlConfig.class, "instance", GuideConfig.class, "instance",
                ReportClient.class, "reporter", AppEnvironment.class, "me"};
        for (Object[] singletons : new Object[][] {engine, moreSingletons}) {
            for (int i = 0; i < singletons.length; i += 2) {
                Field f = ((Class<?>) singletons[i]).getDeclaredField((String) singletons[i + 1]);
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        ChargingManager.resetRefreshTime();
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        return app;
    }

    /** Runs what is due on the main thread after the given time, then on the app's other loopers. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
                shadowOf(l).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sticky battery broadcast, as Android sends it. */
    static void battery(int level, int status, int plugged) {
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(BatteryManager.EXTRA_LEVEL, level);
        i.putExtra(BatteryManager.EXTRA_SCALE, 100);
        i.putExtra(BatteryManager.EXTRA_STATUS, status);
        i.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(i);
        idle(0);
    }
}
