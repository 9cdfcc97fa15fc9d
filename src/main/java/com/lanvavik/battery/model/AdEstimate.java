/*
 * Holds a loaded ad object with its load time and validity period, reported as estimate kind 1.
 */
package com.lanvavik.battery.model;

import com.pribetix.stark.nativeads.NativeAd2;

public final class AdEstimate extends BaseEstimate {
    public NativeAd2 ad;
    public long loadedAtMs;
    public long validityMs;

    @Override
    public final int kind() {
        return 1;
    }

    /**
     * 广告是否过期
     *
     * @return true: 过期
     */
    public final boolean isExpired() {
        long now = System.currentTimeMillis();
        // A clock set before loadedAtMs also counts as expired. Loaded at 1000 with validity 500,
        // the ad is still valid at 1500 and expired at 1501.
        return now < loadedAtMs || now - loadedAtMs > validityMs;
    }
}
