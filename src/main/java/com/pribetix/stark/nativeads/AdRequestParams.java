/*
 * One network's part of a request: the network to load and the localExtras its adapter reads.
 */
package com.pribetix.stark.nativeads;

import java.util.HashMap;
import java.util.Map;

public final class AdRequestParams {
    public final AdNetwork network;
    public final Map<String, Object> localExtras = new HashMap<>();
    public RequestOptions requestOptions;

    public AdRequestParams(AdNetwork network) {
        this.network = network;
    }

    public void put(String key, Object value) {
        localExtras.put(key, value);
    }
}
