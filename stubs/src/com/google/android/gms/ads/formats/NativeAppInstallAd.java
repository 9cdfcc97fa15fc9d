/*
 * Stand-in for Google Mobile Ads' NativeAppInstallAd: a plain app-install ad with no icon, images
 * or rating.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeAppInstallAd extends NativeAd {

    public NativeAppInstallAd(CharSequence headline, CharSequence body, CharSequence callToAction,
            AdListener adListener) {
        super(headline, body, callToAction, adListener);
    }

    public Double getStarRating() {
        return null;
    }

    public CharSequence getStore() {
        return "";
    }

    public Image getIcon() {
        return null;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
