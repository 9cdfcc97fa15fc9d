/*
 * Stand-in for Google Mobile Ads' formats.NativeAd: the texts every format has, and the click
 * that an ad view reports to the loader's AdListener.
 */
package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAd {
    private final CharSequence headline;
    private final CharSequence body;
    private final CharSequence callToAction;
    private final AdListener adListener;

    NativeAd(CharSequence headline, CharSequence body, CharSequence callToAction, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.adListener = adListener;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public List<Image> getImages() {
        return new ArrayList<>();
    }

    void performClick() {
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdLeftApplication();
        }
    }

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
