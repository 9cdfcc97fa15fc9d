/*
 * Reports an ad's impression once its tracked view is at least half on screen: views are handed
 * to a VisibilityTracker on the card's root view, and the first pass that finds one visible calls
 * its ad's onReady and stops tracking it.
 */
package com.pribetix.stark.nativeads;

import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class ImpressionTracker implements VisibilityTracker.VisibilityListener {
    private static final int MIN_VISIBLE_PERCENT = 50;

    private final View rootView;
    private final VisibilityTracker visibilityTracker;
    private final Map<View, NativeAdBase> trackedAds = new WeakHashMap<>();

    ImpressionTracker(View rootView) {
        this.rootView = rootView;
        visibilityTracker = new VisibilityTracker(rootView);
        visibilityTracker.listener = this;
    }

    void track(View view, NativeAdBase ad) {
        trackedAds.put(view, ad);
        VisibilityTracker.TrackedView trackedView = new VisibilityTracker.TrackedView();
        trackedView.view = rootView;
        trackedView.visibleThreshold = MIN_VISIBLE_PERCENT;
        trackedView.hiddenThreshold = MIN_VISIBLE_PERCENT;
        trackedView.timestamp = System.currentTimeMillis();
        visibilityTracker.trackedViews.put(view, trackedView);
        visibilityTracker.scheduleCheck();
    }

    @Override
    public void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews) {
        for (View view : visibleViews) {
            NativeAdBase ad = trackedAds.remove(view);
            visibilityTracker.untrack(view);
            if (ad != null) {
                ad.onReady();
            }
        }
    }
}
