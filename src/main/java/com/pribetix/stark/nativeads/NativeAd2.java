/*
 * A filled native ad as the app holds it: wraps the adapter's NativeAdBase, binds it to a card
 * through prepare and clear, and reports its first impression and every click to its AdListener.
 */
package com.pribetix.stark.nativeads;

import android.view.View;

import java.util.Map;

public final class NativeAd2 {
    private final NativeAdBase nativeAd;
    private AdListener adListener;
    private boolean impressed;

    public interface AdListener {
        void onAdShown();

        void onAdClicked();
    }

    NativeAd2(NativeAdBase nativeAd) {
        this.nativeAd = nativeAd;
        nativeAd.owner = this;
    }

    public NativeAdBase getNativeAd() {
        return nativeAd;
    }

    public AdNetwork getAdNetwork() {
        return nativeAd.getAdNetwork();
    }

    public Map<String, Object> getExtras() {
        return nativeAd.getExtras();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void prepare(View view, AdTargeting targeting) {
        nativeAd.bindView(NativeViewHolder.fromTargeting(view, targeting));
    }

    public void clear() {
        nativeAd.unbindView();
    }

    void onImpression() {
        if (!impressed) {
            impressed = true;
            if (adListener != null) {
                adListener.onAdShown();
            }
        }
    }

    void onClick() {
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }
}
