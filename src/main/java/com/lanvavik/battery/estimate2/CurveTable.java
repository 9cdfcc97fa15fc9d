/*
 * Holds the battery capacity used to scale estimates and the drain curve in minutes. Indices 0–9
 * hold single percents and 10–19 hold tens of percent. getLevelPenalty maps a usage value to a
 * stepped extra cost.
 */
package com.lanvavik.battery.estimate2;

final class CurveTable {

    // 电池容量
    int capacity = 1488;

    /**
     * Utility method to get the extra time cost (minute,long) for the given usage value.
     */
    static long getLevelPenalty(final int t) {
        // Above 75 the cost is 308, above 50 it is 252, above 25 it is 189, and 0–25 costs
        // nothing. Negative values cost 71.
        long p = 0L;
        if (t > 75) {
            p = 308;
        }
        if (t > 75) {
            return p;
        }
        if (t > 50) {
            p = 252;
        }
        if (t > 50) {
            return p;
        }
        if (t > 25) {
            p = 189;
        }
        if (t > 25) {
            return p;
        }
        if (t >= 0) {
            p = 0;
        }
        if (t >= 0) {
            return p;
        }
        p = 71L;
        return p;
    }

    // 各电量对应的续航时间, 单位:分钟
    static final long[] DRAIN_TABLE = new long[]{
            0L,
            11L, 22L, 34L, 45L, 57L, 68L, 80L, 91L, 103L, 117L,
            289L, 468L, 675L, 820L, 1055L, 1216L, 1405L, 1606L, 1833L};
}
