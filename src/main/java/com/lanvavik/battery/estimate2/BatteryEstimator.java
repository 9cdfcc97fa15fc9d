/*
 * Estimates remaining battery time and charging time, both returned in milliseconds. Drain time
 * starts from minutes interpolated out of CurveTable.DRAIN_TABLE for the level. It then subtracts
 * the cost of enabled features and the usage penalty, scaled by the level. Charge time is a linear
 * number of minutes per missing percent, based on plug type.
 */
package com.lanvavik.battery.estimate2;

import android.os.BatteryManager;

/**
 * 电池续航估算
 */
public final class BatteryEstimator {
    public static long estimateDrainTime(final int level,
                                         final boolean screen,
                                         final boolean wifi,
                                         final boolean gps,
                                         final boolean cellular,
                                         final boolean cpu,
                                         final int usageTime,
                                         final boolean charging) {
        final CurveTable item = new CurveTable();
        // capacity is 1488, so the factor is 1 and base equals getDrainTime(level).
        final long base = item.capacity * getDrainTime(level) / 1488;
        // Extra cost of the enabled features, subtracted from the base time
        long sum = 0L;
        sum += screen ? 152L : 0L;
        sum += wifi ? 163L : 0L;
        sum += gps ? 137L : 0L;
        sum += cellular ? 134L : 0L;
        sum += cpu ? 152L : 0L;
        sum += CurveTable.getLevelPenalty(usageTime);
        sum -= charging ? 313L : 0L;
        // The feature cost is scaled by level / 100. For example, screen plus wifi gives 315, and
        // at level 50 that is 157, so 820 - 157 = 663 minutes. Charging lowers the sum by 313,
        // which lengthens the estimate.
        final long drainTime = base - sum * level * item.capacity / 1488L / 100L;
        // Return minutes as millisecond
        return drainTime * 60000L;
    }

    public static long estimateChargeTime(final int level, final int plugged) {
        final EstimateState state = new EstimateState();
        state.plugged = plugged;
        state.level = level;
        int minutes;
        // Level 100 returns fullValue (0). Plug type 1 uses 1.2 min per missing percent, so level
        // 40 gives 72 min. Any other plug type uses 1.5 min, which gives 90 min.
        if (state.level == 100) {
            minutes = state.fullValue;
        } else if (state.plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            minutes = (100 - state.level) * 120 / 100;
        } else {
            minutes = (100 - state.level) * 150 / 100;
        }
        // Return minutes as millisecond
        return minutes * 1000 * 60;
    }

    /**
     * Utility method to get drain time (minute,long) from a battery level.
     */
    static long getDrainTime(final int level) {
        long p = 0L;
        // Levels 1–9 read table entries directly. Levels 10–99 interpolate between the entries at
        // index level/10+9 and level/10+10; for example, 55 gives 820 + (1055 - 820) * 5 / 10 =
        // 937. Level 100 or above gives entry 19.
        if (level <= 0) {
            return p;
        }
        if (level < 10) {
            return CurveTable.DRAIN_TABLE[level];
        }
        if (level < 100) {
            long total = CurveTable.DRAIN_TABLE[level / 10 + 10] - CurveTable.DRAIN_TABLE[level / 10 + 9];
            total = total * (level % 10) / 10L + CurveTable.DRAIN_TABLE[level / 10 + 9];
            return total;
        }
        return CurveTable.DRAIN_TABLE[19];
    }
}
