/*
 * Stand-in for Google Mobile Ads' ad views: setNativeAd makes the asset views handed in report
 * their clicks to the ad.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView extends FrameLayout {
    final List<View> assetViews = new ArrayList<>();

    NativeAdView(Context context) {
        super(context);
    }

    void addAssetView(View view) {
        if (view != null) {
            assetViews.add(view);
        }
    }

    public void setNativeAd(final NativeAd ad) {
        for (View view : assetViews) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.performClick();
                }
            });
        }
    }
}
