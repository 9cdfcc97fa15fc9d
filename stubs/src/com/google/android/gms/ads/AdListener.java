/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): the callbacks the app
 * overrides, all empty by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
