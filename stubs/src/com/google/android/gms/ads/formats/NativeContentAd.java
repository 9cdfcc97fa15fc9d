/*
 * Stand-in for Google Mobile Ads' NativeContentAd: a plain content ad with no logo or images.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {

    public NativeContentAd(CharSequence headline, CharSequence body, CharSequence callToAction,
            AdListener adListener) {
        super(headline, body, callToAction, adListener);
    }

    public CharSequence getAdvertiser() {
        return "";
    }

    public Image getLogo() {
        return null;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
