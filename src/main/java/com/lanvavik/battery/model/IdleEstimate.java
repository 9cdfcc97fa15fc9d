/*
 * An estimate with no data of its own, reported as kind 5.
 */
package com.lanvavik.battery.model;

public final class IdleEstimate extends BaseEstimate {
    @Override
    public final int kind() {
        return 5;
    }
}
