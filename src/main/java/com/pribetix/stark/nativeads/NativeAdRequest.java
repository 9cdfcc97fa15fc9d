/*
 * Holds the unit id, targeting, options and per-network request params for one native ad request,
 * which is assembled through NativeAdRequestBuilder.
 */
package com.pribetix.stark.nativeads;

import java.util.ArrayList;
import java.util.List;

public final class NativeAdRequest {
    NativeAdRequestBuilder builder;

    private NativeAdRequest(NativeAdRequestBuilder builder) {
        this.builder = builder;
    }

    public static final class NativeAdRequestBuilder {
        public String unitId;
        public AdTargeting targeting;
        public RequestOptions requestOptions;
        public AdConfig.LoadListener loader;
        public List<AdRequestParams> requests;

        public NativeAdRequestBuilder(String unitId) {
            this.unitId = unitId;
            // Starts with default RequestOptions and an empty request list, so build has something
            // to copy unless the caller sets the options to null.
            this.requestOptions = new RequestOptions.RequestOptionsBuilder().build();
            this.requests = new ArrayList<>();
        }

        public final NativeAdRequestBuilder addRequest(AdRequestParams request) {
            this.requests.add(request);
            return this;
        }

        public final NativeAdRequest build() {
            // build copies the shared options into every AdRequestParams and stores the
            // prepare-image, prepare-icon and GAID flags under the keys the native events read
            // from localExtras. With null options or no requests, nothing is copied.
            if (requestOptions != null && !requests.isEmpty()) {
                for (int i = 0, size = requests.size(); i < size; ++i) {
                    AdRequestParams request = requests.get(i);
                    request.requestOptions = requestOptions;
                    request.put("ad_prepare_image", requestOptions.flags.prepareImage);
                    request.put("ad_prepare_icon", requestOptions.flags.prepareIcon);
                    request.put("key_have_gaid", requestOptions.flags.hasGaid);
                }
            }

            return new NativeAdRequest(this);
        }
    }
}
