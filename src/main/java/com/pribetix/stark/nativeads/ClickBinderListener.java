/*
 * The click listener a ClickTracker binds to an offer card: a click is reported to the ad and the
 * offer is opened.
 */
package com.pribetix.stark.nativeads;

import android.view.View;

public final class ClickBinderListener implements View.OnClickListener {
    private final ClickTracker clickTracker;
    private final NativeAdBase ad;

    public ClickBinderListener(ClickTracker clickTracker, NativeAdBase ad) {
        this.clickTracker = clickTracker;
        this.ad = ad;
    }

    @Override
    public void onClick(View view) {
        ad.onClicked();
        clickTracker.openTarget(ad);
    }
}
