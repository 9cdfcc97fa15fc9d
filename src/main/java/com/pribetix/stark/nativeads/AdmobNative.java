/*
 * Loads one AdMob native ad, either a content ad or an app-install ad, and copies its assets into
 * the shared NativeAdBase fields so callers can handle it like ads from other networks.
 * loadNativeAd reads the unit id, the timeout and the image-prefetch flags from localExtras and
 * hands them to an AdmobStaticNativeAd, which issues the request and arms a timeout on a Handler.
 * Whichever comes first (a success callback, a failure callback or the timeout) clears the Handler
 * and reports to the NativeEventListener. The timeout and cancel set a shared cancelled flag so
 * that later SDK callbacks are ignored. Once loaded, bindView wraps the caller's views in the
 * matching AdMob ad view and starts impression tracking.
 */
package com.pribetix.stark.nativeads;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the one AdmobStaticNativeAd it started so that destroy can cancel it.
 */
public class AdmobNative extends CustomNativeEvent {
    private AdmobStaticNativeAd starkStaticNativeAd;

    @Override
    protected AdmobNative loadNativeAd(Context context, NativeEventListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // A missing unit id fails at once with UNSPECIFIED. When the id is present, the timeout
        // and both prepare flags must be present too, because the casts unbox them directly.
        if (localExtras.get("admob_unit_id") != null) {
            String adUintId = (String) localExtras.get("admob_unit_id");
            long timeoutMillis = (Long) localExtras.get("admob_timeout_duration");
            boolean prepareImage = (Boolean) localExtras.get("ad_prepare_image");
            boolean prepareIcon = (Boolean) localExtras.get("ad_prepare_icon");

            starkStaticNativeAd = new AdmobStaticNativeAd(context, adUintId, timeoutMillis, listener);
            // The flags are set before preload because the load callbacks read them to decide
            // which images to prefetch.
            starkStaticNativeAd.prepareImage = prepareImage;
            starkStaticNativeAd.prepareIcon = prepareIcon;
            starkStaticNativeAd.preload();
        } else {
            listener.onNativeAdFailed(ErrorCode.UNSPECIFIED);
        }

        // Returns itself whether or not a load began; success or failure reaches the caller only
        // through the listener.
        return this;
    }

    @Override
    protected void destroy() {
        // The field stays null when the unit id was missing, because no load was started.
        if (starkStaticNativeAd != null) {
            starkStaticNativeAd.cancel();
        }
    }

    static final class AdmobStaticNativeAd extends NativeAdBase {
        final Context context;
        final String unitId;
        CustomNativeEvent.NativeEventListener listener;
        /**
         * This is only a default; the constructor always overwrites it with the caller's value.
         */
        long timeoutMillis = 10000;
        /**
         * Bound to the Looper of the thread that builds this object. It runs the timeout, and
         * every terminal callback clears its pending messages so the timeout cannot fire after a
         * result.
         */
        Handler handler = new Handler();
        /**
         * Set to true by the timeout or by cancel. The content, app-install and failure callbacks
         * return early while it is true, so no second outcome follows a timeout.
         */
        boolean cancelled;
        /**
         * Holds whichever ad type loaded; bindView chooses the view class by testing this object's
         * type.
         */
        NativeAd nativeAd;
        private ImpressionTracker impressionTracker;

        AdmobStaticNativeAd(Context context,
                String unitId,
                long timeoutMillis,
                NativeEventListener listener) {
            // Keeps the application context, so this object does not hold a reference to an
            // Activity.
            this.context = context.getApplicationContext();
            this.unitId = unitId;
            this.timeoutMillis = timeoutMillis;
            this.listener = listener;
        }

        public final void preload() {
            AdLoader.Builder builder = new AdLoader.Builder(context, unitId);

            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public final void onContentAdLoaded(NativeContentAd nativeContentAd) {
                    // A delivery that arrives after a timeout or cancel is dropped here without
                    // reaching the listener.
                    if (cancelled) {
                        return;
                    }

                    if (null != nativeContentAd) {
                        nativeAd = nativeContentAd;

                        NativeAd.Image image;
                        NativeAd.Image icon;
                        List<NativeAd.Image> images;
                        List<String> imageUrls = new ArrayList<>();

                        network = AdNetwork.ADMOB_NATIVE;
                        // String.valueOf turns a null asset into the text "null" rather than
                        // leaving the field null; the same applies to body, callToAction and the
                        // advertiser extra.
                        title = String.valueOf(nativeContentAd.getHeadline());
                        body = String.valueOf(nativeContentAd.getBody());
                        callToAction = String.valueOf(nativeContentAd.getCallToAction());
                        addExtra("advertiserForAd", String.valueOf(nativeContentAd.getAdvertiser()));
                        images = nativeContentAd.getImages();
                        // Content ads expose a logo instead of an icon. The logo fills iconUrl
                        // and, in bindView, is attached to the holder's icon view.
                        icon = nativeContentAd.getLogo();

                        // Only the first image is used, and only when the image and its URI are
                        // both non-null; otherwise imageUrl is not set here.
                        if (images != null && images.size() > 0 && images.get(0) != null && images.get(0).getUri() != null) {
                            image = images.get(0);
                            imageUrl = image.getUri().toString();
                            // Only the requested assets are queued for prefetch. For example,
                            // prepareImage true and prepareIcon false gives a one-element list
                            // holding the image URL.
                            if (prepareImage) {
                                imageUrls.add(imageUrl);
                            }
                        }

                        if (icon != null && icon.getUri() != null) {
                            iconUrl = icon.getUri().toString();
                            if (prepareIcon) {
                                imageUrls.add(iconUrl);
                            }
                        }

                        if (imageUrls.size() > 0) {
                            // Success is reported only after ImageLoader finishes, so the pending
                            // timeout still covers the download. A download error becomes the
                            // failure of the whole load.
                            ImageLoader.load(context, imageUrls, new ImageLoader.ImageLoadCallback() {
                                @Override
                                public final void onError(ErrorCode errorCode) {
                                    // Clears the timeout before reporting, so the listener hears
                                    // exactly one outcome.
                                    handler.removeCallbacksAndMessages(null);
                                    if (listener != null) {
                                        listener.onNativeAdFailed(errorCode);
                                    }
                                }

                                @Override
                                public final void onSuccess() {
                                    handler.removeCallbacksAndMessages(null);
                                    if (listener != null) {
                                        listener.onNativeAdLoaded(AdmobStaticNativeAd.this);
                                    }
                                }
                            });
                        } else {
                            // Nothing needs prefetching, so success is reported at once.
                            handler.removeCallbacksAndMessages(null);
                            if (listener != null) {
                                listener.onNativeAdLoaded(AdmobStaticNativeAd.this);
                            }
                        }
                    } else {
                        handler.removeCallbacksAndMessages(null);
                        if (listener != null) {
                            // A null ad from the SDK is reported as NETWORK_INVALID_STATE.
                            listener.onNativeAdFailed(ErrorCode.NETWORK_INVALID_STATE);
                        }
                    }
                }
            });

            // Follows the same flow as the content-ad callback, but for app-install ads, which
            // also carry a star rating and a store name, and use an icon instead of a logo.
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public final void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                    if (cancelled) {
                        return;
                    }

                    if (null != nativeAppInstallAd) {
                        nativeAd = nativeAppInstallAd;

                        NativeAd.Image image;
                        NativeAd.Image icon;
                        List<NativeAd.Image> images;
                        List<String> imageUrls = new ArrayList<>();

                        network = AdNetwork.ADMOB_NATIVE;
                        title = String.valueOf(nativeAppInstallAd.getHeadline());
                        body = String.valueOf(nativeAppInstallAd.getBody());
                        callToAction = String.valueOf(nativeAppInstallAd.getCallToAction());
                        // The SDK rating is passed through unscaled.
                        setStarRating(nativeAppInstallAd.getStarRating());
                        addExtra("storeForAd", String.valueOf(nativeAppInstallAd.getStore()));
                        images = nativeAppInstallAd.getImages();
                        icon = nativeAppInstallAd.getIcon();

                        if (images != null && images.size() > 0 && images.get(0) != null && images.get(0).getUri() != null) {
                            image = images.get(0);
                            imageUrl = image.getUri().toString();
                            if (prepareImage) {
                                imageUrls.add(imageUrl);
                            }
                        }

                        if (icon != null && icon.getUri() != null) {
                            iconUrl = icon.getUri().toString();
                            if (prepareIcon) {
                                imageUrls.add(iconUrl);
                            }
                        }

                        if (imageUrls.size() > 0) {
                            ImageLoader.load(context, imageUrls, new ImageLoader.ImageLoadCallback() {
                                @Override
                                public final void onError(ErrorCode errorCode) {
                                    handler.removeCallbacksAndMessages(null);
                                    if (listener != null) {
                                        listener.onNativeAdFailed(errorCode);
                                    }
                                }

                                @Override
                                public final void onSuccess() {
                                    handler.removeCallbacksAndMessages(null);
                                    if (listener != null) {
                                        listener.onNativeAdLoaded(AdmobStaticNativeAd.this);
                                    }
                                }
                            });
                        } else {
                            handler.removeCallbacksAndMessages(null);
                            if (listener != null) {
                                listener.onNativeAdLoaded(AdmobStaticNativeAd.this);
                            }
                        }
                    } else {
                        handler.removeCallbacksAndMessages(null);
                        if (listener != null) {
                            listener.onNativeAdFailed(ErrorCode.NETWORK_INVALID_STATE);
                        }
                    }
                }
            });

            builder.withAdListener(new AdListener() {

                public final void onAdClosed() {

                }

                // Ignored after a timeout or cancel. Otherwise the SDK's integer code is mapped to
                // an ErrorCode; for example, 3 becomes NETWORK_NO_FILL and 2 becomes
                // CONNECTION_ERROR. Any other code stays UNSPECIFIED.
                public final void onAdFailedToLoad(final int errorCode) {
                    if (cancelled) {
                        return;
                    }

                    handler.removeCallbacksAndMessages(null);

                    ErrorCode error = ErrorCode.UNSPECIFIED;
                    if (listener != null) {
                        switch (errorCode) {
                            case 3:
                                error = ErrorCode.NETWORK_NO_FILL;
                                break;
                            case 1:
                                error = ErrorCode.NETWORK_INVALID_REQUEST;
                                break;
                            case 0:
                                error = ErrorCode.NETWORK_INVALID_STATE;
                                break;
                            case 2:
                                error = ErrorCode.CONNECTION_ERROR;
                                break;
                        }

                        listener.onNativeAdFailed(error);
                    }
                }

                public final void onAdLeftApplication() {

                }

                // A load is no impression; the ImpressionTracker reports it through onReady.
                public final void onAdLoaded() {
                }

                // Opening the ad is reported as a click.
                public final void onAdOpened() {
                    notifyClicked();
                }
            });

            NativeAdOptions.Builder optionsBuilder = new NativeAdOptions.Builder();
            // Makes the SDK return image assets as URIs, which the callbacks read through getUri
            // to fill imageUrl and iconUrl and to build the prefetch list.
            optionsBuilder.setReturnUrlsForImageAssets(true);
            builder.withNativeAdOptions(optionsBuilder.build());

            // Sends the request with an empty PublisherAdRequest; results arrive through the
            // listeners registered above.
            builder.build().loadAd(new PublisherAdRequest.Builder().build());

            // The flag is reset and the timer armed only after loadAd is called. Old messages are
            // removed first, so a repeated preload leaves only one timeout pending.
            cancelled = false;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // On timeout, marks the load cancelled, reports NETWORK_TIMEOUT once and drops
                    // the listener, so any later result reaches no one.
                    cancelled = true;
                    if (listener != null) {
                        listener.onNativeAdFailed(ErrorCode.NETWORK_TIMEOUT);
                        listener = null;
                    }
                }
            }, timeoutMillis);
        }

        @Override
        public final void cancel() {
            // Drops the listener and the pending timeout; SDK callbacks that still arrive see the
            // cancelled flag and return.
            cancelled = true;
            listener = null;
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public final void bindView(NativeViewHolder viewHolder) {
            // Any Exception thrown while binding is caught and ignored, so a failure here never
            // propagates to the caller.
            try {
                // Content ads bind the holder's icon view as their logo; any other ad, including a
                // null one, takes the app-install branch.
                if (nativeAd instanceof NativeContentAd) {
                    NativeContentAdView adView = new NativeContentAdView(context);
                    adView.setHeadlineView(viewHolder.headlineView);
                    adView.setBodyView(viewHolder.bodyView);
                    adView.setCallToActionView(viewHolder.callToActionView);
                    adView.setLogoView(viewHolder.iconView);
                    adView.setImageView(viewHolder.imageView);
                    adView.setNativeAd(nativeAd);

                    // containerView is assigned to a ViewGroup without a cast, so this test only
                    // rules out null. The AdMob view then replaces all of the container's
                    // children.
                    if (viewHolder.containerView instanceof ViewGroup) {
                        ViewGroup containerView = viewHolder.containerView;
                        containerView.removeAllViews();
                        containerView.addView(adView);
                    }
                } else {
                    NativeAppInstallAdView appInstallAdView = new NativeAppInstallAdView(context);
                    appInstallAdView.setHeadlineView(viewHolder.headlineView);
                    appInstallAdView.setBodyView(viewHolder.bodyView);
                    appInstallAdView.setCallToActionView(viewHolder.callToActionView);
                    appInstallAdView.setIconView(viewHolder.iconView);
                    appInstallAdView.setImageView(viewHolder.imageView);
                    appInstallAdView.setNativeAd(nativeAd);

                    if (viewHolder.containerView instanceof ViewGroup) {
                        ViewGroup containerView = viewHolder.containerView;
                        containerView.removeAllViews();
                        containerView.addView(appInstallAdView);
                    }
                }

                // A single tracker is created on the first bind and reused on later binds.
                if (impressionTracker == null) {
                    impressionTracker = new ImpressionTracker(viewHolder.rootView);
                }

                impressionTracker.track(viewHolder.imageView, this);
            } catch (Exception e) {
            }
        }

        @Override
        public final void onReady() {
            notifyImpression();
        }
    }
}
