/*
 * Carries start and end levels with minimum and maximum times, reported as estimate kind 3.
 */
package com.lanvavik.battery.model;

public final class LevelRangeEstimate extends BaseEstimate {
    public long startLevel;
    public long endLevel;
    public long minMs;
    public long maxMs;

    @Override
    public final int kind() {
        return 3;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
