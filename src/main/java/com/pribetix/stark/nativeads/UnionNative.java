/*
 * Serves an ad from offers that the ZurichLib library provides, instead of a remote ad network.
 * loadNativeAd checks for the entry id, subtype and position keys and passes the whole localExtras
 * map to a UnionStaticNativeAd. preload runs synchronously: it asks ZurichLib for the current
 * offer profile, picks one item at random, copies its text, image URLs and tracking fields into
 * NativeAdBase, optionally prefetches images, and reports to the listener. No timeout is armed,
 * and cancel only drops the listener. bindView starts impression tracking and binds a ClickTracker
 * click listener to the root view.
 */
package com.pribetix.stark.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.pribetix.stark.util.ReflectionGuard;
import com.lanvavik.libzurich.AdvertisingItem;
import com.lanvavik.libzurich.AdvertisingProfile;
import com.lanvavik.libzurich.ZurichLib;
import com.lanvavik.libzurich.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionNative extends CustomNativeEvent {
    private static final String TAG = "CustomEventNative.UnionNative";
    private static final boolean DEBUG = false;

    private UnionStaticNativeAd unionStaticNativeAd;

    @Override
    protected UnionNative loadNativeAd(Context context, NativeEventListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // All three keys must be present; after that, the two prepare flags are unboxed and must
        // be present as well.
        if (localExtras.get("union_entry_id") != null
                && localExtras.get("union_subtype") != null && localExtras.get("union_position") != null) {

            boolean prepareImage = (Boolean) localExtras.get("ad_prepare_image");
            boolean prepareIcon = (Boolean) localExtras.get("ad_prepare_icon");

            // The ad keeps the same localExtras map and reads the three ids from it in preload.
            unionStaticNativeAd = new UnionStaticNativeAd(context, localExtras, listener, new ClickTracker(context));
            unionStaticNativeAd.prepareImage = prepareImage;
            unionStaticNativeAd.prepareIcon = prepareIcon;
            unionStaticNativeAd.preload();
        } else {
            listener.onNativeAdFailed(ErrorCode.UNSPECIFIED);
        }

        return this;
    }

    @Override
    protected void destroy() {
        if (unionStaticNativeAd != null) {
            unionStaticNativeAd.cancel();
        }
    }

    static final class UnionStaticNativeAd extends NativeAdBase {
        final Context context;
        final Map<String, Object> params;
        CustomNativeEvent.NativeEventListener listener;
        private final ClickTracker clickTracker;

        private ImpressionTracker impressionTracker;

        UnionStaticNativeAd(final Context context, final Map<String, Object> params, final NativeEventListener listener, ClickTracker clickTracker) {
            this.context = context.getApplicationContext();
            this.params = params;
            this.listener = listener;
            this.clickTracker = clickTracker;
        }

        void preload() {
            try {
                // The casts unbox Integer values. A missing value or a value of another type
                // throws, and the catch below reports it as UNSPECIFIED.
                int entryId = (int) params.get("union_entry_id");
                int subType = (int) params.get("union_subtype");
                int position = (int) params.get("union_position");

                // The profile is returned directly rather than through a callback, so the listener
                // can be called before loadNativeAd returns.
                AdvertisingProfile profile = ZurichLib.getInstance(context)
                        .getAndUpdateOffers(entryId, subType, position);
                // A null or expired profile, or one with no apps, falls through to the UNSPECIFIED
                // failure after this block, as does a null item.
                if (profile != null && !profile.isExpired() && profile.appList != null && !profile.appList.isEmpty()) {
                    Random random = new Random();
                    // Picks a uniform index in [0, size). With three apps, num is 0, 1 or 2, so
                    // repeated loads can show different offers.
                    int num = random.nextInt(profile.appList.size());
                    AdvertisingItem item = profile.appList.get(num);

                    if (item != null) {
                        network = AdNetwork.UNION_OFFER;
                        title = item.label;
                        body = item.description;

                        String extra = item.extra;
                        // The call-to-action text is read from key "1" of the item's extra JSON,
                        // with "" passed as the fallback. Empty or malformed JSON leaves
                        // callToAction unset; malformed JSON is only logged.
                        try {
                            if (!TextUtils.isEmpty(extra)) {
                                JSONObject object = new JSONObject(extra);
                                callToAction = JSONUtil.getString(object, "1", "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        imageUrl = item.bannerUrl;
                        iconUrl = item.iconUrl;
                        // The offer's package, action, URLs, id and profile times are stored as
                        // extras under union_ keys.
                        addExtra("union_package_name", item.packageName);
                        addExtra("union_action_type", String.valueOf(item.action));
                        addExtra("union_download_url", item.downloadUrl);
                        addExtra("union_impression_url", item.impressionUrl);
                        addExtra("union_adid", item.adId);
                        addExtra("union_click_url", item.clickUrl);
                        addExtra("union_timestamp", profile.timestamp);
                        addExtra("union_expire_time", profile.expireTime);

                        List<String> imageUrls = new ArrayList<>();
                        if (prepareImage && !TextUtils.isEmpty(imageUrl)) {
                            imageUrls.add(imageUrl);
                        }

                        if (prepareIcon && !TextUtils.isEmpty(iconUrl)) {
                            imageUrls.add(iconUrl);
                        }

                        if (imageUrls.size() > 0) {
                            ImageLoader.load(context, imageUrls, new ImageLoader.ImageLoadCallback() {
                                @Override
                                public final void onError(ErrorCode errorCode) {
                                    if (listener != null) {
                                        listener.onNativeAdFailed(errorCode);
                                    }
                                }

                                @Override
                                public final void onSuccess() {
                                    if (listener != null) {
                                        listener.onNativeAdLoaded(UnionStaticNativeAd.this);
                                    }
                                }
                            });

                        } else {
                            if (listener != null) {
                                listener.onNativeAdLoaded(UnionStaticNativeAd.this);
                            }
                        }
                        // Returning here skips the failure report below.
                        return;
                    }
                }

                if (listener != null) {
                    listener.onNativeAdFailed(ErrorCode.UNSPECIFIED);
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onNativeAdFailed(ErrorCode.UNSPECIFIED);
                }
            }
        }

        @Override
        public final void cancel() {
            // Only the listener is dropped; an image load already in progress still finishes but
            // reports nothing.
            listener = null;
        }

        @Override
        public final void bindView(NativeViewHolder viewHolder) {
            if (impressionTracker == null) {
                impressionTracker = new ImpressionTracker(viewHolder.rootView);
            }

            impressionTracker.track(viewHolder.imageView, this);

            // The click listener is bound on every call to bindView, while the impression tracker
            // is created only once.
            ClickTracker clickTracker = this.clickTracker;
            View rootView = viewHolder.rootView;
            // Don't attach click listeners on a null view!
            if (ReflectionGuard.Check.check(rootView, "Cannot set click listener on a null view") &&
                    ReflectionGuard.Check.check(this, "Cannot set click listener with a null ClickInterface")) {
                // Clicks on the root view go through this ad's ClickTracker, with the ad itself
                // given to the ClickBinderListener.
                final ClickBinderListener binderListener = new ClickBinderListener(clickTracker, this);
                clickTracker.bindClickListener(rootView, binderListener);
            }
        }

        @Override
        public final void onReady() {
            notifyImpression();
        }

        @Override
        public final void onClicked() {
            notifyClicked();
        }
    }
}
