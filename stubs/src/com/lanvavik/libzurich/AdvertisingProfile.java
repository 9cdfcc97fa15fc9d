/*
 * Stand-in for ZurichLib's AdvertisingProfile: the offers served for one position, with when they
 * were fetched and how long they stay valid.
 */
package com.lanvavik.libzurich;

import java.util.List;

public final class AdvertisingProfile {
    public List<AdvertisingItem> appList;
    public long timestamp;
    public long expireTime;

    public boolean isExpired() {
        long now = System.currentTimeMillis();
        return now < timestamp || now - timestamp > expireTime;
    }
}
