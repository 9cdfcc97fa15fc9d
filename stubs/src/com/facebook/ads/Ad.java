/*
 * Stand-in for the Facebook Audience Network 4.x SDK's Ad (com.facebook.ads.Ad): only what the
 * app calls.
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
