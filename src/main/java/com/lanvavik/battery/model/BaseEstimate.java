/*
 * Common base of the charging screen's card models; kind() is the card's view type in
 * ChargeCardAdapter (0 battery, 1 ad, 3 level range, 5 placeholder).
 */
package com.lanvavik.battery.model;

public abstract class BaseEstimate {
    public abstract int kind();
}
