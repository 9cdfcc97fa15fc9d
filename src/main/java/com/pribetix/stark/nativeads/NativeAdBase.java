/*
 * The fields a network adapter copies from its loaded ad (network, texts, image URLs, rating and
 * extras), with the hooks to bind it to a card. Adapters report an impression or a click through
 * notifyImpression and notifyClicked, which reach the NativeAd2 that wraps the ad.
 */
package com.pribetix.stark.nativeads;

import java.util.HashMap;
import java.util.Map;

public abstract class NativeAdBase {
    protected AdNetwork network;
    protected String title;
    protected String body;
    protected String callToAction;
    protected String imageUrl;
    protected String iconUrl;
    protected boolean prepareImage;
    protected boolean prepareIcon;
    private Double starRating;
    private final Map<String, Object> extras = new HashMap<>();
    NativeAd2 owner;

    public final AdNetwork getAdNetwork() {
        return network;
    }

    public final String getTitle() {
        return title;
    }

    public final String getText() {
        return body;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final String getMainImageUrl() {
        return imageUrl;
    }

    public final String getIconImageUrl() {
        return iconUrl;
    }

    public final Double getStarRating() {
        return starRating;
    }

    public final void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    public final void addExtra(String key, Object value) {
        extras.put(key, value);
    }

    public final Map<String, Object> getExtras() {
        return extras;
    }

    protected final void notifyImpression() {
        if (owner != null) {
            owner.onImpression();
        }
    }

    protected final void notifyClicked() {
        if (owner != null) {
            owner.onClick();
        }
    }

    public void bindView(NativeViewHolder viewHolder) {
    }

    public void unbindView() {
    }

    public void cancel() {
    }

    public void onReady() {
    }

    public void onClicked() {
    }
}
