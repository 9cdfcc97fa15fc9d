/*
 * One network adapter. AdContainer creates it by class name, starts its load with the request's
 * localExtras, and hears the single outcome through NativeEventListener; destroy cancels a load in
 * flight.
 */
package com.pribetix.stark.nativeads;

import android.content.Context;

import java.util.Map;

public abstract class CustomNativeEvent {

    protected abstract CustomNativeEvent loadNativeAd(Context context, NativeEventListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void destroy();

    public interface NativeEventListener {
        void onNativeAdLoaded(NativeAdBase nativeAd);

        void onNativeAdFailed(ErrorCode errorCode);
    }
}
