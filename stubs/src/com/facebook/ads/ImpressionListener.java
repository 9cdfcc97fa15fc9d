/*
 * Stand-in for the Facebook Audience Network 4.x SDK's ImpressionListener.
 */
package com.facebook.ads;

public interface ImpressionListener {
    void onLoggingImpression(Ad ad);
}
