/*
 * The ad placements, each with the Facebook placement id and the AdMob unit id its requests use.
 * The ids start as names of the placement; the loader replaces them with configured ids.
 */
package com.lanvavik.common.ads;

public enum AdPlacement {
    CLEAN_TOAST("fb.clean_toast", "admob.clean_toast"),
    LUCKY("fb.lucky", "admob.lucky"),
    APUS_KNOW("fb.apus_know", "admob.apus_know"),
    CHARGING_LOCKER("fb.charging_locker", "admob.charging_locker");

    public String facebookId;
    public String admobId;

    AdPlacement(String facebookId, String admobId) {
        this.facebookId = facebookId;
        this.admobId = admobId;
    }
}
