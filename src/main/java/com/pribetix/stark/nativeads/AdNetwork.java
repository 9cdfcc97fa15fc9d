/*
 * The ad sources a request can name, each with the CustomNativeEvent class that AdContainer loads
 * for it through AdInstantiator.
 */
package com.pribetix.stark.nativeads;

public enum AdNetwork {
    FACEBOOK_NATIVE(FacebookNative.class.getName()),
    ADMOB_NATIVE(AdmobNative.class.getName()),
    UNION_OFFER(UnionNative.class.getName());

    public final String className;

    AdNetwork(String className) {
        this.className = className;
    }
}
