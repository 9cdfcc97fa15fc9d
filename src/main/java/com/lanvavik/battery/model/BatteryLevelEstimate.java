/*
 * Carries a battery level and a BatteryManager status, reported as estimate kind 0, with helpers
 * for low level and charging.
 */
package com.lanvavik.battery.model;

import android.os.BatteryManager;

public final class BatteryLevelEstimate extends BaseEstimate {
    public int level;
    public int status;
    public long lastChangeMs = -1;
    public int plugged = 0;

    @Override
    public final String toString() {
        return super.toString();
    }

    /**
     * @return 电量低标志
     */
    public final int levelBucket() {
        // Levels 25 and below give 1; 26 and above give 0.
        return (level <= 25) ? 1 : 0;
    }

    public final boolean isCharging() {
        // A positive plugged value counts as charging whatever the status is; BATTERY_STATUS_FULL
        // alone does not.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || plugged > 0;
    }

    @Override
    public final int kind() {
        return 0;
    }
}
