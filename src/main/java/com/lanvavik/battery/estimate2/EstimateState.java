package com.lanvavik.battery.estimate2;

/**
 * Light-weight battery state
 */
final class EstimateState {
    // Battery level, 0 - 100
    int level = 0;
    // Battery plugged type, 1 uses the faster charge rate
    int plugged = 1;
    // Minutes returned when the level is already 100
    int fullValue = 0;
}
