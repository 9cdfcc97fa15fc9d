/*
 * Runs one request's networks in the order they were added: each adapter is created by class name
 * through AdInstantiator and loaded with its localExtras. A failure (or an adapter that can't be
 * created) moves on to the next network; the first fill is handed to the request's LoadListener
 * as a NativeAd2, and when every network failed the last error is handed on. destroy cancels the
 * load in flight; release also drops the listener.
 */
package com.pribetix.stark.nativeads;

import android.content.Context;

import com.pribetix.stark.nativeads.factory.AdInstantiator;

import java.util.HashMap;
import java.util.List;

public final class AdContainer {
    private final Context context;
    private final NativeAdRequest request;
    private AdConfig.LoadListener listener;
    private CustomNativeEvent currentEvent;
    private int nextIndex;
    private ErrorCode lastError = ErrorCode.UNSPECIFIED;

    private final CustomNativeEvent.NativeEventListener eventListener =
            new CustomNativeEvent.NativeEventListener() {
                @Override
                public void onNativeAdLoaded(NativeAdBase nativeAd) {
                    // The filled ad outlives its adapter's load, so destroy no longer reaches it.
                    currentEvent = null;
                    if (listener != null) {
                        listener.onAdLoaded(new NativeAd2(nativeAd));
                    }
                }

                @Override
                public void onNativeAdFailed(ErrorCode errorCode) {
                    lastError = errorCode;
                    destroy();
                    loadNext();
                }
            };

    AdContainer(Context context, NativeAdRequest request) {
        this.context = context;
        this.request = request;
        this.listener = request.builder.loader;
    }

    public void load() {
        nextIndex = 0;
        loadNext();
    }

    private void loadNext() {
        List<AdRequestParams> requests = request.builder.requests;
        if (nextIndex >= requests.size()) {
            if (listener != null) {
                listener.onAdFailed(lastError);
            }
            return;
        }
        AdRequestParams params = requests.get(nextIndex++);
        CustomNativeEvent event;
        try {
            event = AdInstantiator.create(params.network.className);
        } catch (Exception e) {
            lastError = ErrorCode.UNSPECIFIED;
            loadNext();
            return;
        }
        currentEvent = event;
        event.loadNativeAd(context, eventListener, params.localExtras, new HashMap<String, String>());
    }

    public void destroy() {
        if (currentEvent != null) {
            currentEvent.destroy();
            currentEvent = null;
        }
    }

    public void release() {
        destroy();
        listener = null;
    }

    public static final class Builder {
        private final Context context;
        private final NativeAdRequest.NativeAdRequestBuilder requestBuilder;

        public Builder(Context context, String unitId, AdTargeting targeting) {
            this.context = context;
            requestBuilder = new NativeAdRequest.NativeAdRequestBuilder(unitId);
            requestBuilder.targeting = targeting;
        }

        public Builder addFacebook(String placementId, long timeoutMs) {
            AdRequestParams params = new AdRequestParams(AdNetwork.FACEBOOK_NATIVE);
            params.put("fb_placement_id", placementId);
            params.put("facebook_timeout_duration", timeoutMs);
            requestBuilder.addRequest(params);
            return this;
        }

        public Builder addAdmob(String unitId, long timeoutMs) {
            AdRequestParams params = new AdRequestParams(AdNetwork.ADMOB_NATIVE);
            params.put("admob_unit_id", unitId);
            params.put("admob_timeout_duration", timeoutMs);
            requestBuilder.addRequest(params);
            return this;
        }

        public Builder setListener(AdConfig.LoadListener listener) {
            requestBuilder.loader = listener;
            return this;
        }

        public Builder setRequestOptions(RequestOptions options) {
            requestBuilder.requestOptions = options;
            return this;
        }

        public AdContainer build() {
            return new AdContainer(context, requestBuilder.build());
        }
    }
}
