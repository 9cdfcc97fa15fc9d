/*
 * Holds, as a lazily built singleton, the locker's enabled flag and guide counters, read once from
 * the "ch_batt" preferences. The enabled default comes from the remote control value "cg.e".
 * setEnabled persists a change and starts or stops ChargingCoreService while toggling its
 * component. shouldShowGuide throttles the guide by a daily count and an interval. maxCardAds
 * reads the per-card ad limit.
 */
package com.lanvavik.battery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvavik.common.config.ControlConfig;
import com.lanvavik.config.FacebookGlPrefs;
import com.lanvavik.common.config.GuideConfig;
import com.lanvavik.common.prefs.PrefsHelper;
import com.lanvavik.util.AppUtils;

/**
 * Predefined locker configurations.
 */
public class LockerSettings {
    /**
     * Created by the first getInstance call; only that call's context is used.
     */
    private static LockerSettings instance = null;
    /**
     * AppUtils.decode turns these bytes into the tag that ChargingCoreService both sends and
     * checks as its start extra.
     */
    public static final byte[] keyData = {
            0x66, 0x57, 0x36,
            (byte) 0xB6, 0x2,
            (byte) 0x97, (byte) 0xF6,
            0x57
    };

    long previousGuideTime;
    int guideCount;

    // Locker state.
    boolean enabled;

    /**
     * Get an instance of LockerSettings.
     */
    public static LockerSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (LockerSettings.class) {
                if (instance == null) {
                    instance = new LockerSettings(context);
                }
            }
        }

        return instance;
    }

    private LockerSettings(Context context) {
        Context ctx = context.getApplicationContext();
        Context appContext = ctx.getApplicationContext();

        // Get charging enable state.
        ControlConfig cm = ControlConfig.getInstance(appContext);
        int enableValue = cm.getInt("cg.e", 1);
        // A "cg.e" value of 0 or less makes the default disabled. The stored preference still
        // overrides it when present.
        boolean defEnable = enableValue > 0;
        SharedPreferences sharedPrefs = appContext.getSharedPreferences(
                "ch_batt", Context.MODE_PRIVATE);
        enabled = sharedPrefs.getBoolean("sp_key_battery_locker_enable", defEnable);
        if (enabled) {
            // A stored enabled state turns the service component back on if it is off, so later
            // starts can succeed.
            if (!AppUtils.isComponentEnabled(ctx, ChargingCoreService.class)) {
                AppUtils.setComponentEnabled(ctx, ChargingCoreService.class, true);
            }
        }

        // Read counter
        guideCount = PrefsHelper.getInt("ch_batt", appContext,
                "sp_key_battery_locker_guide_count");
        // Both counters are only read here; nothing in this class writes them back.
        previousGuideTime = PrefsHelper.getLong("ch_batt", appContext,
                "sp_key_battery_locker_guide_previous_time", 0L);
    }

    /**
     * Update locker state.
     */
    public final void setEnabled(Context context, boolean enable) {
        // An unchanged value returns early, so the service is neither restarted nor stopped again.
        if (enabled == enable) {
            return;
        }

        enabled = enable;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "ch_batt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("sp_key_battery_locker_enable", enable);
        // commit writes synchronously, so the new value is stored before the service is started or
        // stopped.
        editor.commit();

        // Start or stop the charging service.
        if (enabled) {
            // The component is enabled before startCharging, since a disabled service component
            // cannot be started.
            AppUtils.setComponentEnabled(context, ChargingCoreService.class, true);
            ChargingCoreService.startCharging(context);
        } else {
            try {
                context.stopService(new Intent(context, ChargingCoreService.class));
            } catch (Exception e) {
                // Do nothing.
            }
            // The service is stopped before its component is disabled.
            AppUtils.setComponentEnabled(context, ChargingCoreService.class, false);
        }
    }

    /**
     * Check whether should show guide.
     */
    public final boolean shouldShowGuide(Context context) {
        Context appContext = context.getApplicationContext();
        // The guide is offered only while the locker is disabled.
        if (enabled) {
            return false;
        }

        // Check period
        GuideConfig cm = GuideConfig.getInstance(appContext);

        // Read counter
        int guideCountOneday = cm.getInt("guide_battery_lock_window_count", 2);
        // A negative count means no daily limit.
        if (guideCountOneday < 0) {
            guideCountOneday = Integer.MAX_VALUE;
        }

        long guideInterval = cm.getLong("guide_battery_lock_show_window_interval") * 1000L;
        final long currentTime = System.currentTimeMillis();

        // Check counter
        if (guideCount >= guideCountOneday) {
            return false;
        }

        long elapseTime = currentTime - previousGuideTime;
        // A negative elapsed time means the clock moved back, which allows the guide. For example,
        // an interval of 3600 s with the last guide 30 minutes ago gives false.
        return elapseTime < 0 || elapseTime >= guideInterval;
    }

    /**
     * Get max ads count in locker.
     */
    public static int maxCardAds(Context context) {
        FacebookGlPrefs prefs = FacebookGlPrefs.getInstance(context);
        int value = prefs.getInt("battery.locker.max.show.ads.count.card", 2);
        // Zero or negative config values are raised to 1, so at least one ad slot exists.
        if (value <= 0) {
            value = 1;
        }

        return value;
    }
}
