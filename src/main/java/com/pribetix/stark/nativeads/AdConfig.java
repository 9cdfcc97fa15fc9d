/*
 * Ad request configuration types. LoadListener hears how a whole request ended: the first ad that
 * any of its networks filled, or the error of the last one when all failed.
 */
package com.pribetix.stark.nativeads;

public final class AdConfig {

    public interface LoadListener {
        void onAdLoaded(NativeAd2 ad);

        void onAdFailed(ErrorCode error);
    }
}
