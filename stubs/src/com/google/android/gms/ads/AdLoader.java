/*
 * Stand-in for Google Mobile Ads' AdLoader, which can't be had here. loadAd is answered later on
 * the main thread with a plain content ad made from the request (its ad unit id), or an app-install
 * ad when only that format was asked for, numbered so that each load serves a new ad. The ad's
 * clicks reach the loader's AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
    /** How long the stand-in network takes to answer a load. */
    private static final long ANSWER_DELAY_MS = 100;
    private static int served;

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String headline = "AdMob ad";
                String body = "Sample ad " + (++served) + " for unit " + builder.adUnitId;
                if (builder.contentListener != null) {
                    builder.contentListener.onContentAdLoaded(
                            new NativeContentAd(headline, body, "Open", builder.adListener));
                } else if (builder.appInstallListener != null) {
                    builder.appInstallListener.onAppInstallAdLoaded(
                            new NativeAppInstallAd(headline, body, "Install", builder.adListener));
                }
            }
        }, ANSWER_DELAY_MS);
    }

    public static class Builder {
        final String adUnitId;
        NativeContentAd.OnContentAdLoadedListener contentListener;
        NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
