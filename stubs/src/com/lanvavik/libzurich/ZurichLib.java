/*
 * Stand-in for the ZurichLib offer library (com.lanvavik.libzurich), which can't be had here. Its
 * offer service is not reachable, so no offer profile is ever available.
 */
package com.lanvavik.libzurich;

import android.content.Context;

public final class ZurichLib {
    private static ZurichLib instance;

    private ZurichLib() {
    }

    public static synchronized ZurichLib getInstance(Context context) {
        if (instance == null) {
            instance = new ZurichLib();
        }
        return instance;
    }

    public AdvertisingProfile getAndUpdateOffers(int entryId, int subType, int position) {
        return null;
    }
}
