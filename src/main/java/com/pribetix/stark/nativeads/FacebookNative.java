/*
 * Loads one Facebook native ad through the com.facebook.ads SDK and exposes it as a NativeAdBase.
 * loadNativeAd needs a placement id and a true key_have_gaid flag; it then builds a
 * FacebookStaticNativeAd that acts as the SDK's ad listener and impression listener. preload
 * registers those listeners, starts the load and arms a timeout. onAdLoaded, onError or the
 * timeout each clear the Handler and report once to the NativeEventListener. bindView registers
 * the root view with the SDK, and unbindView and cancel undo that registration and release the ad.
 */
package com.pribetix.stark.nativeads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FacebookNative extends CustomNativeEvent {
    private static final String TAG = "CustomEventNative.FacebookNative";
    private static final boolean DEBUG = false;


    private FacebookStaticNativeAd mFacebookStaticNativeAd = null;

    @Override
    protected FacebookNative loadNativeAd(Context context, NativeEventListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // The GAID flag is unboxed before the placement check, so it must be present in
        // localExtras. A missing placement id, or hasGaid false, fails at once with UNSPECIFIED.
        boolean hasGaid = (Boolean)localExtras.get("key_have_gaid");
        if (localExtras.get("fb_placement_id") != null && hasGaid) {
            String placementId = (String) localExtras.get("fb_placement_id");
            long timeoutMillis = (Long) localExtras.get("facebook_timeout_duration");
            NativeAd nativeAd = new NativeAd(context, placementId);
            mFacebookStaticNativeAd = new FacebookStaticNativeAd(context, nativeAd, timeoutMillis, listener);
            mFacebookStaticNativeAd.prepareImage = (Boolean) localExtras.get("ad_prepare_image");
            mFacebookStaticNativeAd.prepareIcon = (Boolean) localExtras.get("ad_prepare_icon");
            mFacebookStaticNativeAd.preload();
        } else {
            listener.onNativeAdFailed(ErrorCode.UNSPECIFIED);
        }

        return this;
    }

    @Override
    protected void destroy() {
        if (mFacebookStaticNativeAd != null) {
            mFacebookStaticNativeAd.cancel();
            // Nulling the field makes a second destroy do nothing.
            mFacebookStaticNativeAd = null;
        }
    }

    static final class FacebookStaticNativeAd extends NativeAdBase implements AdListener, ImpressionListener {
        private final Context context;
        NativeAd nativeAd;
        Handler handler = new Handler();
        /**
         * This is only a default; the constructor always replaces it.
         */
        long timeoutMillis = 10000;
        NativeEventListener listener;
        private ImpressionTracker impressionTracker;

        FacebookStaticNativeAd(Context context,
                NativeAd nativeAd,
                long timeoutMillis,
                NativeEventListener listener) {
            this.context = context.getApplicationContext();
            this.nativeAd = nativeAd;
            this.timeoutMillis = timeoutMillis;
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Only counts as success when the callback is for the ad this object created and the
            // SDK reports it loaded; anything else is reported as NETWORK_INVALID_STATE.
            if (nativeAd != null && nativeAd.equals(ad) && nativeAd.isAdLoaded()) {
                network = AdNetwork.FACEBOOK_NATIVE;
                title = nativeAd.getAdTitle();
                body = nativeAd.getAdBody();
                NativeAd.Image image = nativeAd.getAdCoverImage();
                imageUrl = image == null ? null : image.getUrl();
                NativeAd.Image icon = nativeAd.getAdIcon();
                iconUrl = icon == null ? null : icon.getUrl();
                callToAction = nativeAd.getAdCallToAction();
                NativeAd.Rating rating = nativeAd.getAdStarRating();
                // Rescales the rating to a five-point scale: a value of 8 on a scale of 10 gives 5
                // * 8 / 10 = 4.0. When there is no rating, the value is null.
                Double value = rating == null ? null : 5 * rating.getValue() / rating.getScale();
                this.setStarRating(value);
                this.addExtra("socialContextForAd", nativeAd.getAdSocialContext());

                List<String> imageUrls = new ArrayList<>();
                // TextUtils.isEmpty skips null or empty URLs, so a missing cover image or icon is
                // never prefetched.
                if (prepareImage && !TextUtils.isEmpty(imageUrl)) {
                    imageUrls.add(imageUrl);
                }

                if (prepareIcon && !TextUtils.isEmpty(iconUrl)) {
                    imageUrls.add(iconUrl);
                }

                if (imageUrls.size() > 0) {
                    // Success waits for the download to finish, so the timeout still applies; a
                    // download error fails the load.
                    ImageLoader.load(context, imageUrls, new ImageLoader.ImageLoadCallback() {
                        @Override
                        public final void onError(ErrorCode errorCode) {
                            handler.removeCallbacksAndMessages(null);
                            if (FacebookStaticNativeAd.this.listener!= null) {
                                FacebookStaticNativeAd.this.listener.onNativeAdFailed(errorCode);
                            }
                        }

                        @Override
                        public final void onSuccess() {
                            handler.removeCallbacksAndMessages(null);
                            if (FacebookStaticNativeAd.this.listener!= null) {
                                FacebookStaticNativeAd.this.listener.onNativeAdLoaded(FacebookStaticNativeAd.this);
                            }
                        }
                    });
                } else {
                    handler.removeCallbacksAndMessages(null);
                    if (listener != null) {
                        listener.onNativeAdLoaded(this);
                    }
                }
            } else {
                handler.removeCallbacksAndMessages(null);
                if (listener != null) {
                    listener.onNativeAdFailed(ErrorCode.NETWORK_INVALID_STATE);
                }
            }

        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // The timeout is cleared first, whatever the error.
            handler.removeCallbacksAndMessages(null);

            if (this.listener != null) {
                if (adError != null) {
                    // Only NO_FILL and INTERNAL_ERROR get specific codes; a null error or any
                    // other code falls through to UNSPECIFIED.
                    if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode()) {
                        listener.onNativeAdFailed(ErrorCode.NETWORK_NO_FILL);
                        return;
                    } else if (adError.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode()) {
                        listener.onNativeAdFailed(ErrorCode.NETWORK_INVALID_STATE);
                        return;
                    }
                }

                listener.onNativeAdFailed(ErrorCode.UNSPECIFIED);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            notifyClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            notifyImpression();
        }

        void preload() {
            // The listeners are attached before loadAd so that no SDK callback is missed.
            nativeAd.setAdListener(this);
            nativeAd.setImpressionListener(this);
            nativeAd.loadAd();

            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Detaching the SDK listeners stops a late onAdLoaded or onError from
                    // reporting after the timeout has already failed the load.
                    if (nativeAd != null) {
                        nativeAd.setAdListener(null);
                        nativeAd.setImpressionListener(null);
                    }

                    if (listener != null) {
                        listener.onNativeAdFailed(ErrorCode.NETWORK_TIMEOUT);
                        listener = null;
                    }
                }
            }, timeoutMillis);
        }

        @Override
        public final void onReady() {
            notifyImpression();
        }

        @Override
        public final void bindView(NativeViewHolder viewHolder) {
            if (nativeAd != null) {
                // The SDK watches the registered root view for clicks and impressions, while the
                // ImpressionTracker separately watches the image view.
                nativeAd.registerViewForInteraction(viewHolder.rootView);
            }

            if (impressionTracker == null) {
                impressionTracker = new ImpressionTracker(viewHolder.rootView);
            }

            impressionTracker.track(viewHolder.imageView, this);
        }

        @Override
        public final void unbindView() {
            if (nativeAd != null) {
                nativeAd.unregisterView();
            }
        }

        @Override
        public final void cancel() {
            // After the SDK ad is destroyed and the listener and timer are dropped, later
            // callbacks report nothing.
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }

            listener = null;
            handler.removeCallbacksAndMessages(null);
        }
    }
}
