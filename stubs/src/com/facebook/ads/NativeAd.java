/*
 * Stand-in for the Facebook Audience Network 4.x SDK's NativeAd, which can't be had here. loadAd
 * is answered later on the main thread with a plain ad made from the request (its placement id),
 * numbered so that each load serves a new ad; a view registered for interaction reports its clicks
 * to the ad listener.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {
    /** How long the stand-in network takes to answer a load. */
    private static final long ANSWER_DELAY_MS = 100;
    private static int served;

    private final String placementId;
    private AdListener adListener;
    private ImpressionListener impressionListener;
    private boolean loaded;
    private int number;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setImpressionListener(ImpressionListener impressionListener) {
        this.impressionListener = impressionListener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                number = ++served;
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        }, ANSWER_DELAY_MS);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return "Audience Network ad";
    }

    public String getAdBody() {
        return "Sample ad " + number + " for placement " + placementId;
    }

    public String getAdCallToAction() {
        return "Learn More";
    }

    public String getAdSocialContext() {
        return "";
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    @Override
    public void destroy() {
        unregisterView();
        loaded = false;
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;
        private final double scale;

        public Rating(double value, double scale) {
            this.value = value;
            this.scale = scale;
        }

        public double getValue() {
            return value;
        }

        public double getScale() {
            return scale;
        }
    }
}
